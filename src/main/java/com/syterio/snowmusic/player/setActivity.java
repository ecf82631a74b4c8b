/*
 * Builds the settings screen: init() finds the views, copies four stored preference flags into
 * slide switches and writes each change back, shows the remaining sleep-timer minutes, and routes
 * every tap through one shared click listener. onCreate also starts a background thread that
 * fetches a list of recommended apps. That thread posts UPDATE_DATA to the handler, which fills up
 * to four bottom icon slots on the UI thread. An AsyncTask compares the server's version with
 * GlobalValue.VERSION and reveals a "new version" label. mAppList, mAppMap and mMap are written by
 * background work and read later on the UI thread, and login state comes from static fields on
 * ServerAccess.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelio.lazyloaderdemo.cache.ImageLoader;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.SlideSwitch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class setActivity extends Activity{

	private RelativeLayout headView;
	private TextView headText,musicStopTimeTxt;
	private ImageButton breakBtn;
	private RelativeLayout loginLay,setStopLay,aboutLay,checkLay,markLay,flowLay;
	/**
	 * Holds the first row of app info fetched by getAppMarkFirst; it is kept apart from mAppMap,
	 * which the tap-triggered check fills.
	 */
	HashMap<String, Object> mMap;
	private TextView mVersionNumber;
	private SharedPreferences spf;
	private SlideSwitch wifiSwitch,messageSendSwitch,playdownSwitch,updateSwitch;
	private TextView loginTxt,userNameTxt;
	private RelativeLayout ideaLay;
	private ImageView setBottomImg1,setBottomImg2,setBottomImg3,setBottomImg4;
	private TextView setBottomTxt1,setBottomTxt2,setBottomTxt3,setBottomTxt4;
	private ServerAccess serverAccess;//访问服务器类
	/**
	 * Null until the fetch thread assigns it; the handler and the bottom-slot taps index into it
	 * by position 0 to 3.
	 */
	private ArrayList<HashMap<String, Object>> mAppList;
	private ImageLoader mImageLoader;//图片加载器
	private Thread accThread;
	/**
	 * The message code the handler acts on; sendMessage posts it once the app list has arrived.
	 */
	private final int UPDATE_DATA = 0x00;
	private HashMap<String, Object> mAppMap;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, so this line has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_layout);
		// init must run before the thread starts, because the runnable calls serverAccess and the
		// handler writes to views, and init creates both.
		init();	
		
		// Registers the app_list URL in GlobalValue before the fetch thread starts.
		initGlobalValue();
		accThread=new Thread(runnable);
		accThread.start();
		
		// Type 0 only shows the new-version label; it never opens a dialog or the store.
		getAppMarkFirst(0);
	}
	
	
	
	@Override
	protected void onResume() {
		// Resets the login labels whenever the screen returns with no positive uid, so a session
		// cleared on another screen shows as logged out.
		if(ServerAccess.uid <= 0 && loginTxt != null){
			loginTxt.setText("登录");
			userNameTxt.setText("");
		}
		super.onResume();
	}



	private void init(){
		// spf has to be assigned here, because setLastStopTime a few lines down reads from it.
		spf = PreferenceManager.getDefaultSharedPreferences(this);
		serverAccess = new ServerAccess(this);
		mImageLoader=new ImageLoader(this);
		
		headView = (RelativeLayout)findViewById(R.id.headLay);
		headText = (TextView)headView.findViewById(R.id.head_text);
		breakBtn = (ImageButton)headView.findViewById(R.id.breakBtn);
		musicStopTimeTxt = (TextView)findViewById(R.id.musicStopTimeTxt);
		setLastStopTime();
		
		loginLay = (RelativeLayout)findViewById(R.id.loginLay);
		wifiSwitch = (SlideSwitch)findViewById(R.id.wifiSwitch);
		messageSendSwitch = (SlideSwitch)findViewById(R.id.messageSendSwitch);
		playdownSwitch = (SlideSwitch)findViewById(R.id.playdownSwitch);
		updateSwitch = (SlideSwitch)findViewById(R.id.updateSwitch);
		
		setStopLay = (RelativeLayout)findViewById(R.id.set_stop_lay);
		aboutLay = (RelativeLayout)findViewById(R.id.set_about_layout);
		checkLay = (RelativeLayout)findViewById(R.id.check_version);
		markLay = (RelativeLayout)findViewById(R.id.mark_lay);
		flowLay = (RelativeLayout)findViewById(R.id.check_flow);
		mVersionNumber = (TextView)findViewById(R.id.set_version_number);
		
		setBottomImg1 = (ImageView)findViewById(R.id.setBottomImg1);
		setBottomImg2 = (ImageView)findViewById(R.id.setBottomImg2);
		setBottomImg3 = (ImageView)findViewById(R.id.setBottomImg3);
		setBottomImg4 = (ImageView)findViewById(R.id.setBottomImg4);
		setBottomImg1.setOnClickListener(onClickListener);
		setBottomImg2.setOnClickListener(onClickListener);
		setBottomImg3.setOnClickListener(onClickListener);
		setBottomImg4.setOnClickListener(onClickListener);
		
		setBottomTxt1 = (TextView)findViewById(R.id.setBottomTxt1);
		setBottomTxt2 = (TextView)findViewById(R.id.setBottomTxt2);
		setBottomTxt3 = (TextView)findViewById(R.id.setBottomTxt3);
		setBottomTxt4 = (TextView)findViewById(R.id.setBottomTxt4);
		
		headText.setText("设置");
		breakBtn.setOnClickListener(onClickListener);
		setStopLay.setOnClickListener(onClickListener);
		aboutLay.setOnClickListener(onClickListener);
		checkLay.setOnClickListener(onClickListener);
		markLay.setOnClickListener(onClickListener);
		flowLay.setOnClickListener(onClickListener);
		// This label is fixed text and does not come from GlobalValue.VERSION, which the version
		// check compares against.
		mVersionNumber.setText("V1.2");
		// Defaults differ per key: wifi-only starts off ("no"); push, as the splash starts it, and
		// play-and-save and update prompts start on. The first two use "yes"/"no", the last two
		// "true"/"false"; the listeners below must write the same spelling.
		if(spf.getString("set_wifi", "no").equals("yes")){
			wifiSwitch.setStatus(true);
		}
		if(spf.getString("push", "yes").equals("yes")){
			messageSendSwitch.setStatus(true);
		}
		if(spf.getString("playinganddowlode", "true").equals("true")){
			playdownSwitch.setStatus(true);
		}
		if(spf.getString("update", "true").equals("true")){
			updateSwitch.setStatus(true);
		}
		// Status 0 means off and 1 means on. Each listener fetches the same default preference
		// store again and commits synchronously, so the value is saved before the callback
		// returns.
		wifiSwitch.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
			@Override
			public void onSwitchChanged(SlideSwitch obj, int status) {
				if(status == 0){
					spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("set_wifi","no");
					edit.commit();
				}
				if(status == 1){
					spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("set_wifi","yes");
					edit.commit();
				}
			}
		});
		// Only the stored flag changes here; the toast tells the user it takes effect on the next
		// launch.
		messageSendSwitch.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
			@Override
			public void onSwitchChanged(SlideSwitch obj, int status) {
				if(status == 0){
					spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("push","no");
					edit.commit();
					Toast.makeText(setActivity.this, "已关闭推送, 下次生效!", Toast.LENGTH_SHORT).show();
				}else if(status == 1){
					spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("push","yes");
					edit.commit();
					Toast.makeText(setActivity.this, "已开启推送, 下次生效!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Besides saving the flag, this also sets GlobalValue.bPlayDown in memory straight away.
		playdownSwitch.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
			@Override
			public void onSwitchChanged(SlideSwitch obj, int status) {
				if(status == 0){
					spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("playinganddowlode","false");
					edit.commit();
					GlobalValue.bPlayDown = false;
					Toast.makeText(setActivity.this, "已关闭边听边存, 下次生效!", Toast.LENGTH_SHORT).show();
				}else if(status == 1){
					spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("playinganddowlode","true");
					edit.commit();
					GlobalValue.bPlayDown = true;
					Toast.makeText(setActivity.this, "已开边听边存, 下次生效!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// This mirrors the flag into GlobalValue.bStartUpdate as well as saving it to preferences.
		updateSwitch.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {
			@Override
			public void onSwitchChanged(SlideSwitch obj, int status) {
				if(status == 0){
					spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("update","false");
					edit.commit();
					GlobalValue.bStartUpdate = false;
					Toast.makeText(setActivity.this, "已关闭更新提示, 下次生效!", Toast.LENGTH_SHORT).show();
				}else if(status == 1){
					spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
					SharedPreferences.Editor edit = spf.edit();
					edit.putString("update","true");
					edit.commit();
					GlobalValue.bStartUpdate = true;
					Toast.makeText(setActivity.this, "已开启更新提示, 下次生效!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		loginLay.setOnClickListener(onClickListener);
		ideaLay = (RelativeLayout)findViewById(R.id.ideaLay);
		ideaLay.setOnClickListener(onClickListener);
		loginTxt = (TextView)findViewById(R.id.loginTxt);
		userNameTxt = (TextView)findViewById(R.id.userNameTxt);
		
		// ServerAccess.code must be non-null here. The value "1" is treated as logged in, both for
		// the button text and for showing the nickname.
		String code = ServerAccess.code;
		
		String nickName = ServerAccess.nickname;
		if(code.equals("1") ) {
			loginTxt.setText("退出账号");
		}else{
			loginTxt.setText("登录");
		}
		
		if(code.equals("1") ) {
			userNameTxt.setText(nickName);
		}else{
			userNameTxt.setText("");
		}
	}
	/**
	 * Every tappable view on this screen shares this listener, and it dispatches on the view id.
	 */
	private View.OnClickListener onClickListener = new  View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
				case R.id.breakBtn:
				{
					setActivity.this.finish();
					overridePendingTransition(R.anim.no_move,R.anim.right_out);
					break;
				}
				case R.id.loginLay:
				{
					// When logged in, the logout screen opens on top of this one. When not logged
					// in, the login screen opens and this screen finishes.
					if( ServerAccess.code.equals("1") ){
						Intent intent = new Intent(setActivity.this, LoginOutActivity.class);
						startActivity(intent);
					} else {
						String value = PreferenceManager.getDefaultSharedPreferences(setActivity.this).getString("set_wifi", "no");
						boolean setWifi = ServerAccess.checkNetworkConnection(setActivity.this);
						// Login is blocked only when the wifi-only flag is "yes" and the network
						// check returns false. Every other combination goes on to LoginActivity.
						if(!setWifi && value.equals("yes")){
							Toast.makeText(setActivity.this, "请先开启wifi或关闭仅wifi联网", Toast.LENGTH_SHORT).show();
						}else{
							Intent intent = new Intent(setActivity.this, LoginActivity.class);
							startActivity(intent);
							setActivity.this.finish();
							overridePendingTransition(R.anim.right_in,R.anim.left_out);
						}							
					}
					break;
				}
				case R.id.ideaLay:
				{
					Intent intent = new Intent(setActivity.this, IdeaActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in,R.anim.left_out);
					break;
				}
				case R.id.set_about_layout:
				{
					Intent intent = new Intent(setActivity.this, AboutActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in,R.anim.left_out);
					break;
				}
				case R.id.set_stop_lay:
				{
					// Item indexes 0 to 4 map to 10, 20, 30, 60 and 90 minutes, and index 5 passes
					// 0, which turns the timer off. The negative button only closes the dialog.
					new AlertDialog.Builder(setActivity.this)
					.setTitle("选择定时时间")
					.setItems(new String[]{"10分钟","20分钟","30分钟","60分钟","90分钟","关闭定时"}, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							if(arg1 == 0){
								setStopTime(10);
							}
							if(arg1 == 1){
								setStopTime(20);
							}
							if(arg1 == 2){
								setStopTime(30);
							}
							if(arg1 == 3){
								setStopTime(60);
							}
							if(arg1 == 4){
								setStopTime(90);
							}
							if(arg1 == 5){
								setStopTime(0);
							}
						}
					})
					.setNegativeButton("确定", null)
					.show();
					break;
				}
				case R.id.check_version:
				{
					// Type 0 checks the version and asks before opening the store link; mark_lay
					// passes 1 instead, which opens the store link directly.
					getAppMark(0);
					break;
				}
				case R.id.check_flow:
				{
					// Logged-in users go straight to the flow screen; anyone else is sent to login
					// with the extra "flow" set to "1", and this screen finishes.
					if(ServerAccess.code.equals("1")){
						Intent intent = new Intent(setActivity.this, FlowActivity.class);
						startActivity(intent);
					}else{				
						Intent intent = new Intent(setActivity.this, LoginActivity.class);
						intent.putExtra("flow", "1");
						startActivity(intent);
						setActivity.this.finish();
						overridePendingTransition(R.anim.right_in,R.anim.left_out);
					}
					break;
				}
				case R.id.mark_lay:
				{
					getAppMark(1);					
					break;
				}
				case R.id.setBottomImg1:
				{
					// Each slot checks the list size first, so slot n opens only when the list
					// holds at least n entries.
					if(mAppList.size()==0){
						break;
					}
					Intent intent=new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(mAppList.get(0).get("url").toString());
					intent.setData(content_url);
					startActivity(intent);
					break;
				}
				case R.id.setBottomImg2:
				{
					if(mAppList.size()<=1){
						break;
					}
					Intent intent=new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(mAppList.get(1).get("url").toString());
					intent.setData(content_url);
					startActivity(intent);
					break;
				}
				case R.id.setBottomImg3:
				{
					if(mAppList.size()<=2){
						break;
					}
					Intent intent=new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(mAppList.get(2).get("url").toString());
					intent.setData(content_url);
					startActivity(intent);
					break;
				}
				case R.id.setBottomImg4:
				{
					if(mAppList.size()<=3){
						break;
					}
					Intent intent=new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(mAppList.get(3).get("url").toString());
					intent.setData(content_url);
					startActivity(intent);
					break;
				}
				default:
					break;
			}
		}
	};
	/**
	 * After finishing on back, the event is still handed to super.onKeyDown.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
	  	switch (keyCode)
	  	{
	  	// The closing animation matches the one used by breakBtn.
	  	case KeyEvent.KEYCODE_BACK:
	  		finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;
	  	}
	  	return super.onKeyDown(keyCode, event);
	  }
	/**
	 * Shows a toast, then fetches the app message on a background thread and stores its first row
	 * in mAppMap. publishProgress hands the work over to onProgressUpdate on the UI thread. If the
	 * fetch throws, the exception is swallowed and nothing follows the toast.
	 */
	private void getAppMark(final int type){
		Toast.makeText(this, "正在检查更新中...", Toast.LENGTH_SHORT).show();
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					String[] keys1={"version","content","appstore"};
					ArrayList<HashMap<String, Object>> array=serverAccess.getAppMsg(keys1);
					mAppMap = array.get(0);
					publishProgress(0);
				} catch (Exception e) {
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(final Integer... values) {
				if(type==0){
					String ver = mAppMap.get("version").toString();
					// This normalizes dotted versions for the float parse. It keeps the first
					// three characters and strips the dots from the rest, so "1.2.3" becomes
					// "1.23" and "1.2" stays as it is.
					if(ver.length() > 3){
						String last_3_ver =  ver.substring(3, ver.length());
						String last_3_ver_without_dot = last_3_ver.replaceAll("\\.", "");
						ver = ver.substring(0, 3) + last_3_ver_without_dot;
					}
					
					float version = Float.parseFloat(ver);
					float appversion = GlobalValue.VERSION;
					// The comparison is strict, so an equal version leads to the up-to-date toast.
					if(appversion < version){
						new AlertDialog.Builder(setActivity.this)
						.setTitle("发现新版本!")
						.setMessage(mAppMap.get("content").toString())
						.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    		
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	Uri uri = Uri.parse(mAppMap.get("appstore").toString());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
					}else{
						Toast.makeText(setActivity.this, "当前已是最新版本!", Toast.LENGTH_SHORT).show();
					}
				}else{
					Uri uri = Uri.parse(mAppMap.get("appstore").toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
				}
				super.onProgressUpdate(values);
			}
		}.execute(0);
	}
	/**
	 * Saves the chosen minutes and the current time, to the minute, as the timer's start, then
	 * refreshes the label at once. A value of 0 marks the timer as off.
	 */
	private void setStopTime(int time){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 		//取得系统当前时间
		String  nowTime =  formatter.format(new Date()); 
		
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(setActivity.this);
		SharedPreferences.Editor edit = spf.edit();
		edit.putString("set_stop_time", Integer.toString(time));
		edit.putString("set_time", nowTime);
		edit.commit();
		setLastStopTime();
		if(time == 0){
			Toast.makeText(setActivity.this, "关闭定时", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(setActivity.this, "播放器"+time+"分钟后停止!", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 设置上次定时关闭时间
	 */
	private void setLastStopTime(){
		// Remaining minutes are the stored minutes minus the whole minutes elapsed since set_time.
		// For example, 30 minutes set at 10:00 and checked at 10:12 gives 30 − 12 = 18. If
		// set_time is empty, the parse fails and min stays 0.
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 		//取得系统当前时间
		String  nowTime =  sd.format(new Date()); 
		String setTime = spf.getString("set_time", "");  //获取上次定时时间
		String setStopTime = spf.getString("set_stop_time", ""); //获取定时时间分钟
		long nm = 1000 * 60;// 一分钟的毫秒数 
		long min = 0;
		try {
			long diff = sd.parse(nowTime).getTime() - sd.parse(setTime).getTime();
			min = diff / nm; 	 // 计算差多少分钟 
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The empty-string test has to come first. It short-circuits before Long.parseLong reaches
		// an empty set_stop_time, and a result of zero or less clears the label.
		if(!setTime.equals("") && Long.parseLong(setStopTime) - min > 0){
			musicStopTimeTxt.setText( (Long.parseLong(setStopTime) - min) + "分钟后停止");
		}else{
			musicStopTimeTxt.setText("");
		}
		
	}
	
	/*
	 * 将要用到的url数据保存到全局类中
	 */
	private void initGlobalValue(){
		// Calls initSDAddr, then registers the recommended-app URL under the key "app_list".
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("app_list", "http://www.app-host.example/mobile_api/app_list.php");
		
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread. It
	 * fills one slot per list entry, up to four, loading icon_url and using ic_launcher until the
	 * icon arrives.
	 */
	protected Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_DATA:
					int size=mAppList.size();
					if(size>0){
						mImageLoader.DisplayImage(mAppList.get(0).get("icon_url").toString(),setBottomImg1, false, R.drawable.ic_launcher);
						setBottomTxt1.setText(mAppList.get(0).get("name").toString());
					}
					if(size>1){
						mImageLoader.DisplayImage(mAppList.get(1).get("icon_url").toString(),setBottomImg2, false, R.drawable.ic_launcher);
						setBottomTxt2.setText(mAppList.get(1).get("name").toString());
					}
					if(size>2){
						mImageLoader.DisplayImage(mAppList.get(2).get("icon_url").toString(),setBottomImg3, false, R.drawable.ic_launcher);
						setBottomTxt3.setText(mAppList.get(2).get("name").toString());
					}
					if(size>3){
						mImageLoader.DisplayImage(mAppList.get(3).get("icon_url").toString(),setBottomImg4, false, R.drawable.ic_launcher);
						setBottomTxt4.setText(mAppList.get(3).get("name").toString());
					}
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/*
	 * 后台线程中获取推荐应用列表
	 */
	protected Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			try {
				// These are the fields requested for each recommended-app row.
				String[] keys={"id","name","url","icon_url","code"};
				mAppList=new ArrayList<HashMap<String,Object>>();
				mAppList=serverAccess.getAppList(keys);
				// The message is posted only after the fetch succeeds. On an exception the bottom
				// slots keep their layout defaults.
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Wraps the code in a new Message and queues it on handler, which moves the result from the
	 * fetch thread to the UI thread.
	 */
	private void sendMessage(int what){
		Message msg=new Message();
		msg.what=what;
		handler.sendMessage(msg);
	}
	
	
	/**
	 * 检查是否有新版本, 有则显示新版本标记
	 * @param type
	 */
	private void getAppMarkFirst(final int type){
		// Creates a new ServerAccess, then fetches the same three keys as getAppMark but writes
		// the row to mMap. This class calls it only with type 0, so only the label branch runs.
		serverAccess = new ServerAccess(this);
		
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					String[] keys1={"version","content","appstore"};
					ArrayList<HashMap<String, Object>> array=serverAccess.getAppMsg(keys1);
					mMap = array.get(0);
					publishProgress(0);
				} catch (Exception e) {
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(final Integer... values) {
				if(type==0){
					String ver = mMap.get("version").toString();
					if(ver.length() > 3){
						String last_3_ver =  ver.substring(3, ver.length());
						String last_3_ver_without_dot = last_3_ver.replaceAll("\\.", "");
						ver = ver.substring(0, 3) + last_3_ver_without_dot;
					}
					float version = Float.parseFloat(ver);
					float appversion = GlobalValue.VERSION;
					// A newer server version, after the same normalization as getAppMark, makes
					// the new_version view visible; otherwise it is left as it is.
					if(appversion < version){
						TextView nativeNew = (TextView)findViewById(R.id.new_version);
						nativeNew.setVisibility(View.VISIBLE);
					}
				}else{
					Uri uri = Uri.parse(mAppMap.get("appstore").toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
				}
				super.onProgressUpdate(values);
			}
		}.execute(0);
	}
}
