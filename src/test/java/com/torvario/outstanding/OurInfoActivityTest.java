/*
 * Checks OurInfoActivity: tapping the Wechat id copies its text and shows the copied toast, the
 * site and Weibo fields carry link spans, and the back button finishes.
 */
package com.torvario.outstanding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OurInfoActivityTest {

	@Test
	public void copiesTheWechatIdShowsLinksAndGoesBack() {
		OurInfoActivity activity = Robolectric.buildActivity(OurInfoActivity.class).setup().get();

		TextView wechat = (TextView) activity.findViewById(R.id.infoOurWechat);
		wechat.performClick();
		// The clipboard service is cast to the older android.text.ClipboardManager, which the
		// current class extends, to read plain text.
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(wechat.getText().toString(), clipboard.getText().toString());
		assertEquals(activity.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());

		TextView site = (TextView) activity.findViewById(R.id.infoOurSite);
		TextView weibo = (TextView) activity.findViewById(R.id.infoWeiboSite);
		// getUrls lists the text's URLSpan objects, so each field must hold a link span whose
		// first URL is exactly this one.
		assertEquals("http://www.sample-site.example", site.getUrls()[0].getURL());
		assertEquals("http://weibo.com/u/1234567890", weibo.getUrls()[0].getURL());

		activity.findViewById(R.id.infoBackBtn).performClick();
		assertTrue(activity.isFinishing());
	}
}
