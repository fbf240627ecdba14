/*
 * Stand-in for ShareSDK's one-key share screen. show() lists Wechat, QZone and Email in a plain
 * dialog; a pick runs the customize callback and hands the title, the text and the image to
 * Android's share intent, started for a result. Sign-in, links and notifications are not rebuilt.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {
	private static final String[] NAMES = { Wechat.NAME, QZone.NAME, Email.NAME };

	private ShareContentCustomizeCallback customizeCallback = null;
	private PlatformActionListener callback = null;
	private String title = null;
	private String text = null;
	private String imagePath = null;

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The link is dropped in this stub, unlike ShareSDK's OnekeyShare, which passes the title link
	 * on to the chosen platform.
	 */
	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setNotification(int icon, String title) {
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void show(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(NAMES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(context, new Platform(NAMES[which]));
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (callback != null)
							callback.onCancel(new Platform(null), 0);
					}
				})
				.show();
	}

	private void share(Context context, Platform platform) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.title = title;
		params.text = text;
		params.imagePath = imagePath;
		if (customizeCallback != null)
			customizeCallback.onShare(platform, params);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
		intent.putExtra(Intent.EXTRA_TEXT, params.text);
		if (params.imagePath != null) {
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.imagePath)));
		} else {
			intent.setType("text/plain");
		}
		((Activity) context).startActivityForResult(intent, 1);
		// ShareSDK shares through the platform's own API and reports completion when that ends.
		// This stub sends Android's ACTION_SEND and calls onComplete as soon as the intent is
		// started.
		if (callback != null)
			callback.onComplete(platform, 0, null);
	}
}
