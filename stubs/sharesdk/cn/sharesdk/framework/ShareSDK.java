/*
 * Stand-in for the ShareSDK social-share library, which no registry here serves. It holds only
 * what EndAndShareActivity calls; the share itself goes to Android's own share intent.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
		// Nothing to set up: no platform keys or servers are used here.
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}
}
