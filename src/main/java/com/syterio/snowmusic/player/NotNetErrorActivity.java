/*
 * Shows the notnet_layout screen as a static page with no logic of its own.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.os.Bundle;

public class NotNetErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notnet_layout);
	}
}
