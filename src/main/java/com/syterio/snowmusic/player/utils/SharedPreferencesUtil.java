/*
 * Stores the screen width and height as ints in the private "cache" preferences file. The setters
 * write with commit and return its result, and the getters return 0 when nothing has been stored
 * yet.
 */
package com.syterio.snowmusic.player.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

	private final String PREFERENCE_NAME = "cache";

	private SharedPreferences mSharedPreferences;

	public SharedPreferencesUtil(Context context) {
		mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,
				android.content.Context.MODE_PRIVATE);
	}

	public boolean setPhoneWidth(int width) {
		return mSharedPreferences.edit().putInt("phone_width", width).commit();
	}

	public int getPhoneWidth() {
		return mSharedPreferences.getInt("phone_width", 0);
	}

	public boolean setPhoneHeight(int height) {
		return mSharedPreferences.edit().putInt("phone_height", height)
				.commit();
	}

	public int getPhoneHeight() {
		return mSharedPreferences.getInt("phone_height", 0);
	}
}
