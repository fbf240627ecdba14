/*
 * Runs an info screen with a back button, a copyable text field and two link lines. The back
 * button closes the activity and swaps its background drawable between press and release. Tapping
 * the copyable field puts its displayed text on the clipboard and shows a short toast. The two
 * link lines get HTML anchors appended and a LinkMovementMethod so that a tap on an anchor opens
 * it.
 */
package com.torvario.outstanding;

import android.app.Activity;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class OurInfoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.our_info_layout);

		Button backBtn = (Button) findViewById(R.id.infoBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		backBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.backbtn2);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.backbtn1);
					break;
				default:
					break;
				}

				// Returning false leaves the event unconsumed, so the click listener still gets it
				// and finish() runs.
				return false;
			}
		});

		TextView ourWechat = (TextView) findViewById(R.id.infoOurWechat);
		ourWechat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The android.text ClipboardManager is used here, so setText copies plain text.
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				TextView ourWechat = (TextView) findViewById(R.id.infoOurWechat);
				clipboardManager.setText(ourWechat.getText());

				Toast.makeText(OurInfoActivity.this,
						getResources().getText(R.string.text_copied),
						Toast.LENGTH_SHORT).show();
			}
		});

		TextView ourWWWTextView = (TextView) findViewById(R.id.infoOurSite);
		// setText first, then append, so the anchor follows the prefix text.
		ourWWWTextView.setText("详情请关注");
		ourWWWTextView.append(Html
				.fromHtml("<a href=\"http://www.sample-site.example\">秀身大师官网</a> "));
		// Without a movement method the anchor is only styled text and a tap does nothing.
		ourWWWTextView.setMovementMethod(LinkMovementMethod.getInstance());

		TextView ourWeiboTextView = (TextView) findViewById(R.id.infoWeiboSite);
		// Appended after the text that the layout supplies.
		ourWeiboTextView.append(Html
				.fromHtml("<a href=\"http://weibo.com/u/1234567890\">秀身大师</a> "));
		ourWeiboTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
