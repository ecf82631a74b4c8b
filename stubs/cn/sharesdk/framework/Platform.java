// Stand-in for ShareSDK's Platform (a sign-in and share service no package registry serves):
// showUser answers at once with a stand-in account.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	private static final int ACTION_USER_INFOR = 8;

	private PlatformActionListener listener;

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void showUser(String account) {
		HashMap<String, Object> user = new HashMap<String, Object>();
		user.put("id", "10001");
		user.put("name", "SnowUser");
		user.put("nick", "SnowUser");
		user.put("openid", "10001");
		listener.onComplete(this, ACTION_USER_INFOR, user);
	}

	public static class ShareParams {
	}
}
