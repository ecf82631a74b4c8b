/*
 * Dialog-style screen that either creates a new song menu or renames an existing one, chosen by
 * the static NativeMusicManageActivity.menu_name. It is in rename mode when menu_name is
 * non-empty, and then init prefills the field with that name. menu_name must be non-null, since
 * equals is called on it. Confirming checks the typed name against every stored menu name, then
 * updates or inserts rows through DatabaseUtil and sets GlobalValue.bNewGroup before finishing.
 * Only rename returns a result intent, and rename clears menu_name so the next launch starts in
 * create mode.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;

import java.util.HashMap;
import java.util.List;

public class NewSongMenuActivity extends Activity{
	
	private EditText newMenuTxt;
	private Button newMenuYes;
	private Button newMenuNo;
	private ProgressDialog pd;
	private TextView newMenuNameText;
	private OnClickListener onClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.new_menu_yes:
				String menumName = newMenuTxt.getText().toString();
				// Rename mode. Every existing name counts as a duplicate, so keeping the current
				// name shows the duplicate toast; an empty name falls to the empty-name toast below.
				if (!NativeMusicManageActivity.menu_name
						.equals("") && !menumName.equals("")) {
					// The duplicate scan compares the typed name with each stored "name" and
					// returns on the first match, before anything is written.
					DatabaseUtil databaseUtil = new DatabaseUtil(
							NewSongMenuActivity.this);
					List<HashMap<String, Object>> mapList = databaseUtil.queryMusicMenu();
					for (int i = 0; i < mapList.size(); i++) {
						if (mapList.get(i).get("name").equals(menumName)) {
							Toast.makeText(NewSongMenuActivity.this,
									" 歌单名不能重复", Toast.LENGTH_SHORT)
									.show();
							return;
						}
					}
					// The new name comes first and the old one second. The result carries both,
					// for example "name"="Rock" and "newName"="Rock2".
					databaseUtil.updateMusicMenu(menumName,
							NativeMusicManageActivity.menu_name);
					Intent intent = new Intent();
					intent.putExtra(
							"name",
							NativeMusicManageActivity.menu_name);
					intent.putExtra("newName", menumName);
				// Clearing menu_name before finishing keeps the next launch from staying in rename
				// mode.
				NativeMusicManageActivity.menu_name = "";
					GlobalValue.bNewGroup = true;
					setResult(RESULT_OK, intent);
					NewSongMenuActivity.this.finish();

				} else if (!menumName.equals("")) {
					DatabaseUtil databaseUtil = new DatabaseUtil(
							NewSongMenuActivity.this);
					List<HashMap<String, Object>> mapList = databaseUtil.queryMusicMenu();
					for (int i = 0; i < mapList.size(); i++) {
						if (mapList.get(i).get("name").equals(menumName)) {
							Toast.makeText(NewSongMenuActivity.this,
									" 歌单名不能重复", Toast.LENGTH_SHORT)
									.show();
							return;
						}
					}
					// When a song is pending, an empty placeholder row creates the menu. A second
					// row then holds that song's title, artist, duration, size, url and album from
					// ServerAccess.musicMap. Duration and size must parse as long, or
					// Long.parseLong throws before the toast.
					if (ServerAccess.AddOneMusicToMenu) {
						databaseUtil.insertMenu(menumName, "", "", 0l,
								0l, "", "");//插入成功之后再插入一条歌曲
						databaseUtil.insertMenu(menumName, 
								ServerAccess.musicMap.get("title").toString(),
								ServerAccess.musicMap.get("Artist").toString(),
								Long.parseLong(ServerAccess.musicMap
										.get("duration").toString()),
								Long.parseLong(ServerAccess.musicMap
										.get("size").toString()),
								ServerAccess.musicMap.get("url").toString(),
								ServerAccess.musicMap.get("album").toString());
						Toast.makeText(NewSongMenuActivity.this, " 添加成功", Toast.LENGTH_SHORT).show();
					} else {
						// Without a pending song the menu exists only as its empty placeholder
						// row.
						databaseUtil.insertMenu(menumName, "", "", 0l,
								0l, "", "");
					}
					// Create mode finishes without setResult, so the caller sees only the
					// bNewGroup flag.
					GlobalValue.bNewGroup = true;
					NewSongMenuActivity.this.finish();
				} else if (menumName.equals("")) {
					Toast.makeText(NewSongMenuActivity.this,
							" 歌单名不能为空", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.new_menu_no:
				// Cancel discards the typed name and slides the screen out to the right.
				NewSongMenuActivity.this.finish();
				NewSongMenuActivity.this.overridePendingTransition(R.anim.no_move,R.anim.right_out);
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_song_menu_lay);
		init();
	}

	private void init() {
		newMenuTxt = (EditText) findViewById(R.id.new_menu_txt);
		newMenuYes = (Button) findViewById(R.id.new_menu_yes);
		newMenuNo = (Button) findViewById(R.id.new_menu_no);
		newMenuNameText = (TextView) findViewById(R.id.nameText);
		newMenuNo.setOnClickListener(onClickListener);
		newMenuYes.setOnClickListener(onClickListener);
		// An empty menu_name leaves the default title and an empty field for create mode.
		if (!NativeMusicManageActivity.menu_name.equals("")) {
			newMenuNameText.setText("重命名");
			newMenuTxt.setText(NativeMusicManageActivity.menu_name);
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the screen with the same animation as the cancel button before the
			// default key handling runs.
			NewSongMenuActivity.this.finish();
			NewSongMenuActivity.this.overridePendingTransition(R.anim.no_move,R.anim.right_out);
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
