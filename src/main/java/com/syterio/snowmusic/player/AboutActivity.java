/*
 * Shows the about layout, and its back button closes the screen.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 关于
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		findViewById(R.id.breakBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called after finish, so R.anim.no_move applies to the screen returned to and
				// R.anim.right_out to this one.
				overridePendingTransition(R.anim.no_move, R.anim.right_out);
			}
		});
	}
}
