/*
 * Keeps process-wide static state that other classes read and write directly: a name-to-URL map, a
 * map of storage folders built from the external storage root, on/off flags, the cache folder path
 * and the shared DownloadManager and PlayDownload instances. Paths are built by prefixing
 * getSDcardPath to a relative folder such as CacheFile. initSDAddr must run before getSDAddr, and
 * addUrl before getUrl.
 */
package com.syterio.snowmusic.player.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class GlobalValue {

	public static final int USER_ID = 1;
	public static final int PAGE = 0;
	public static final String IMAGE_PATH_NEWS = "ImagePathNews";
	
	
	public static final float VERSION = 1.2f;
	public static Bundle BundleValues;
	private static HashMap<String, String> mUrlMap;
	public static HashMap<String, String> mSDAddrMap;
	public static Context mParentContext;
	public static String CacheFile = "/SnowMusic/Cache";
	public static boolean bNewGroup = false;
	public static boolean bCollect = true;
	public static boolean bCheckUpdate = true;
	public static boolean bStartUpdate = true;
	public static boolean bPlayDown = true;
	public static Context musicPlayActivity = null;
	public static DownloadManager g_DownloadManager;
	/**
	 * DownloadManager's addDownload and startDownload call this without a null check, so it must
	 * be assigned before either of them runs.
	 */
	public static PlayDownload  g_PlayDownload;
	static {
		mParentContext = null;
	}

	/**
	 * The map is created on first use; adding a name that is already present replaces its earlier
	 * URL.
	 */
	public static void addUrl(String name, String url) {
		if (mUrlMap == null)
			mUrlMap = new HashMap<String, String>();
		mUrlMap.put(name, url);
	}

	public static String getUrl(String name) {

		// Throws NullPointerException when addUrl was never called or the name was never added,
		// because the map or the looked-up value is then null.
		return mUrlMap.get(name).toString();
	}

	public static void initSDAddr() {

		String SDPathString = getSDcardPath();

		// A new map is built on each call, so folders recorded by an earlier call are dropped.
		mSDAddrMap = new HashMap<String, String>();

		mSDAddrMap.put(IMAGE_PATH_NEWS, SDPathString + "/SGHome/Image/news/");

		createDir(mSDAddrMap.get(IMAGE_PATH_NEWS));
	}

	public static String getSDAddr(String name) {
		return mSDAddrMap.get(name);
	}
	/**
	 * Returns the external storage root only while its state equals MEDIA_MOUNTED; otherwise it
	 * returns an empty string.
	 */
	public static String getSDcardPath(){
		String pathString = "";
		boolean bHave = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (bHave) {
			pathString = Environment.getExternalStorageDirectory().toString();
		}
		return pathString;
	}

	public static void createDir(String PathString) {
		File f = new File(PathString);

		if (!f.exists()) {
			f.mkdirs();

		}
	}

	/**
	 * The name is a 14-digit timestamp followed by str and suffix, so two calls in the same second
	 * with the same arguments return the same name.
	 */
	public String getCacheName(String str, String suffix) {
		// A new formatter is made on each call, so concurrent callers never share one formatter's
		// state.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		String name = formatter.format(curDate);
		return name + str + suffix;
	}
}
