// Stand-in for ShareSDK's Tencent Weibo platform (a sign-in and share service no package
// registry serves): only its name.
package cn.sharesdk.tencent.weibo;

public class TencentWeibo {
	public static final String NAME = "TencentWeibo";
}
