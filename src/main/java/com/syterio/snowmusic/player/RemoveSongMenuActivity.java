/*
 * Confirmation dialog for deleting a song list. It takes the list name from a static field on
 * NativeMusicManageActivity and deletes that list from the database. It then returns the name to
 * its caller with result code 2.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.syterio.snowmusic.db.DatabaseUtil;

public class RemoveSongMenuActivity extends Activity {

	private Button yesBtn,noBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remove_song_menu);
		
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		yesBtn = (Button) findViewById(R.id.remove_menu_yes);
		noBtn = (Button) findViewById(R.id.remove_menu_no);
		yesBtn.setOnClickListener(onClickListener);
		noBtn.setOnClickListener(onClickListener);
	}
	
	/**
	 * 按键事件监听
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch(arg0.getId()) {
			case R.id.remove_menu_yes:
				DatabaseUtil databaseUtil = new DatabaseUtil(RemoveSongMenuActivity.this);
				String name = NativeMusicManageActivity.menu_name;
				// The static name is copied and cleared before the delete, so a later opening of
				// this dialog does not reuse it.
				NativeMusicManageActivity.menu_name = "";
				databaseUtil.deleteMusicMenu(name);//删除选中歌单
				Toast.makeText(RemoveSongMenuActivity.this, "删除成功",Toast.LENGTH_SHORT).show();
				//创建返回值
				Intent intent = new Intent();
				//存入返回值
				intent.putExtra("breakName", name);
				//设置返回状态，作为调用返回值判断条件
				RemoveSongMenuActivity.this.setResult(2, intent);//返回结果码为2
				// The caller can tell a deletion from a cancel by result code 2 and the
				// "breakName" extra.
				finish();
				break;
			case R.id.remove_menu_no:
				// Cancel sets no result, so the caller gets the default canceled result.
				finish();
				break;
			default:
				break;
			}
		}
	};
	
}
