// Stand-in for ShareSDK's Sina Weibo platform (a sign-in and share service no package registry
// serves): only its name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
