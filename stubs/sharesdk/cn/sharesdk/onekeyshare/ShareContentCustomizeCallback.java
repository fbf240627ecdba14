/*
 * Stand-in for ShareSDK's ShareContentCustomizeCallback: may change what one platform gets.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
