/*
 * Sleep-timer dialog. Each duration button saves the chosen minutes as a string under
 * "set_stop_time" and the current time, to the minute, under "set_time" in the default
 * SharedPreferences, then closes. The cancel button writes empty strings to both keys. The timer
 * itself is not run here; this screen only writes the two keys.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * @Info This class is for you to set a stop time.
 */
public class SetStopTimeActivity extends Activity {

	private Button set_out_Btn_one,set_out_Btn_two;
	private Button set_out_Btn_three,set_out_Btn_six,set_out_Btn_nine;
	private Button set_out_Btn_out;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//关闭标题栏。
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_stop_time);
		
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		set_out_Btn_one = (Button) findViewById(R.id.set_out_Btn_one);
		set_out_Btn_two = (Button) findViewById(R.id.set_out_Btn_two);
		set_out_Btn_three = (Button) findViewById(R.id.set_out_Btn_three);
		set_out_Btn_six = (Button) findViewById(R.id.set_out_Btn_six);
		set_out_Btn_nine = (Button) findViewById(R.id.set_out_Btn_nine);
		set_out_Btn_out = (Button) findViewById(R.id.set_out_Btn_out);
		set_out_Btn_one.setOnClickListener(onClickListener);
		set_out_Btn_two.setOnClickListener(onClickListener);
		set_out_Btn_three.setOnClickListener(onClickListener);
		set_out_Btn_six.setOnClickListener(onClickListener);
		set_out_Btn_nine.setOnClickListener(onClickListener);
		set_out_Btn_out.setOnClickListener(onClickListener);
	}
	
	/**
	 * 按键监听
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch(arg0.getId()) {
			case R.id.set_out_Btn_one:
				// The format is "yyyy-MM-dd HH:mm", so seconds are dropped; a reader must parse it
				// with the same pattern.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String nowTime = formatter.format(new Date());
				SharedPreferences spf=PreferenceManager.getDefaultSharedPreferences(SetStopTimeActivity.this);
				SharedPreferences.Editor edit=spf.edit();
				// The minutes are stored as text, not as a number, so readers must parse the
				// value.
				edit.putString("set_stop_time", "10");
				edit.putString("set_time", nowTime);
				// commit writes before finish, so the values are in storage when this screen
				// closes.
				edit.commit();
				Toast.makeText(SetStopTimeActivity.this, "播放器10分钟后停止!", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case R.id.set_out_Btn_two:
				SimpleDateFormat formatter_2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String nowTime_2 = formatter_2.format(new Date());
				SharedPreferences spf_2=PreferenceManager.getDefaultSharedPreferences(SetStopTimeActivity.this);
				SharedPreferences.Editor edit_2=spf_2.edit();
				// Same steps as the 10-minute case, with 20 minutes.
				edit_2.putString("set_stop_time", "20");
				edit_2.putString("set_time", nowTime_2);
				edit_2.commit();
				Toast.makeText(SetStopTimeActivity.this, "播放器20分钟后停止!", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case R.id.set_out_Btn_three:
				SimpleDateFormat formatter_3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String nowTime_3 = formatter_3.format(new Date());
				SharedPreferences spf_3=PreferenceManager.getDefaultSharedPreferences(SetStopTimeActivity.this);
				SharedPreferences.Editor edit_3=spf_3.edit();
				// Same steps, with 30 minutes.
				edit_3.putString("set_stop_time", "30");
				edit_3.putString("set_time", nowTime_3);
				edit_3.commit();
				Toast.makeText(SetStopTimeActivity.this, "播放器30分钟后停止!", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case R.id.set_out_Btn_six:
				SimpleDateFormat formatter_6 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String nowTime_6 = formatter_6.format(new Date());
				SharedPreferences spf_6=PreferenceManager.getDefaultSharedPreferences(SetStopTimeActivity.this);
				SharedPreferences.Editor edit_6=spf_6.edit();
				// Same steps, with 60 minutes.
				edit_6.putString("set_stop_time", "60");
				edit_6.putString("set_time", nowTime_6);
				edit_6.commit();
				Toast.makeText(SetStopTimeActivity.this, "播放器60分钟后停止!", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case R.id.set_out_Btn_nine:
				SimpleDateFormat formatter_9 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String nowTime_9 = formatter_9.format(new Date());
				SharedPreferences spf_9=PreferenceManager.getDefaultSharedPreferences(SetStopTimeActivity.this);
				SharedPreferences.Editor edit_9=spf_9.edit();
				// Same steps, with 90 minutes.
				edit_9.putString("set_stop_time", "90");
				edit_9.putString("set_time", nowTime_9);
				edit_9.commit();
				Toast.makeText(SetStopTimeActivity.this, "播放器90分钟后停止!", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case R.id.set_out_Btn_out:
				SharedPreferences spf_out=PreferenceManager.getDefaultSharedPreferences(SetStopTimeActivity.this);
				SharedPreferences.Editor edit_out=spf_out.edit();
				// Cancel writes empty strings instead of removing the keys, so readers must treat
				// an empty value as "no timer".
				edit_out.putString("set_stop_time", "");
				edit_out.putString("set_time", "");
				edit_out.commit();
				Toast.makeText(SetStopTimeActivity.this, "取消定时!", Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		}
	};
	
}
