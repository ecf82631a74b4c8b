/*
 * Shows the no_wifi_layout screen and has no other behaviour of its own.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.os.Bundle;

public class NotNetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_wifi_layout);
	}

}
