// Stand-in for Baidu push's PushManager (no package registry serves it): it only records
// whether push work was started.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static boolean working = false;

	public static void startWork(Context context, int loginType, String apiKey) {
		working = true;
	}

	public static void stopWork(Context context) {
		working = false;
	}
}
