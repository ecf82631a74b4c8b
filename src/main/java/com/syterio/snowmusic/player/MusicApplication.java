/*
 * Application subclass whose onCreate adds nothing beyond the framework's own startup.
 */
package com.syterio.snowmusic.player;

import android.app.Application;

public class MusicApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
