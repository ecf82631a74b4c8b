// Stand-in for ShareSDK's one-key share (a share service no package registry serves): show
// shares at once, hands the share to the customize callback and keeps the text in lastText.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

public class OnekeyShare {

	public static String lastText;

	private String text;
	private ShareContentCustomizeCallback callback;

	public void setNotification(int icon, String title) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setSilent(boolean silent) {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		callback.onShare(ShareSDK.getPlatform(context, SinaWeibo.NAME), new Platform.ShareParams());
		lastText = text;
	}
}
