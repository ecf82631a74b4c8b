/*
 * Confirmation screen for logging out. Both buttons close it, and only yesBtn first runs loginOut.
 * loginOut resets the static account fields in ServerAccess, empties the User and Conllect rows
 * through DatabaseUtil, and removes the five saved keys from the default preferences.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.http.ServerAccess;

/**
 * 退出账号: clears what LoginActivity stored for the account, in ServerAccess, the User and
 * Conllect tables and the preferences, so every screen shows the logged-out state again.
 */
public class LoginOutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_out);
		findViewById(R.id.yesBtn).setOnClickListener(onClickListener);
		findViewById(R.id.noBtn).setOnClickListener(onClickListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.yesBtn) {
				loginOut();
			}
			// Runs for both buttons, after loginOut when yes was tapped, so declining only closes
			// the screen.
			finish();
		}
	};

	private void loginOut() {
		// These are static fields, so the reset shows at once in every screen of this process that
		// reads them.
		ServerAccess.code = "";
		ServerAccess.uid = 0;
		ServerAccess.loginType = 0;
		ServerAccess.number = "";
		ServerAccess.nickname = "";

		DatabaseUtil databaseUtil = new DatabaseUtil(this);
		databaseUtil.clearUser();
		databaseUtil.clearConllect();

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		edit.remove("code");
		edit.remove("number");
		edit.remove("oos");
		edit.remove("nickname");
		edit.remove("uid");
		// commit writes synchronously, so the keys are gone before finish returns to the previous
		// screen.
		edit.commit();
	}
}
