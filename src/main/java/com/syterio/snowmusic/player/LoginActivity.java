/*
 * Login screen offering account-and-password login, registration, password recovery and weibo
 * login through ShareSDK. Account login runs the runnable on a new thread, which calls
 * ServerAccess.login and reports back by sending a message to handler; weibo login registers a
 * platform listener whose onComplete fills the static ServerAccess fields and sends SHARE_DATA.
 * handleMessage, on the main thread, stops the loading mask, saves the user (to the database for
 * account login, to shared preferences for weibo login), starts a background download of the
 * user's favourites and closes the screen. The map, number, password and code fields are shared
 * between the worker thread and the handler.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.player.http.GlobalValue;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.LoadMask;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginActivity extends Activity {

	/**
	 * Message codes read by handler: UPDATE_DATA after a server reply, SHARE_DATA after a weibo
	 * login, LOAD_FAIL when the login call threw.
	 */
	private final int UPDATE_DATA = 0;
	private final int SHARE_DATA = 1;// 微博登录返回数据
	private final int LOAD_FAIL = 2;
	protected Handler handler;
	private Button loginBtn;
	private TextView unknowTxt;
	private View loginTX ;
	private View loginSINA ;
	private Button breakBtn;
	private Button registerBtn;
	private EditText numberEdt;
	private EditText passwordEdt;

	/**
	 * Server reply from the last account login; handleMessage and writeUserToDatabase read its
	 * code, nickname and UserID entries.
	 */
	private HashMap<String, Object> map;
	private ServerAccess serverAccess;

	private String number;
	private String password;
	private String code;
	private SharedPreferences spf;
	/**
	 * Nickname saved by the previous login, read once in init and compared with the new one to
	 * decide whether the local favourites belong to another user.
	 */
	private String nickName;// 用户昵称
	private Thread accThread;
	private LoadMask mLoadMask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		// GlobalValue gets the login URL before init creates the ServerAccess that uses it.
		initGlobalValue();
		init();
		// ShareSDK is started here and stopped in onDestroy; both weibo buttons depend on it being
		// running.
		ShareSDK.initSDK(this);
		mLoadMask = new LoadMask(this);
	}

	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	private void init() {
		serverAccess = new ServerAccess(this);

		breakBtn = (Button) findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);

		registerBtn = (Button) findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(onClickListener);

		unknowTxt = (TextView) findViewById(R.id.unknowTxt);
		unknowTxt.setOnClickListener(onClickListener);

		loginTX = findViewById(R.id.login_tx);
		loginSINA = findViewById(R.id.login_sina);
		
		numberEdt = (EditText) findViewById(R.id.number);
		passwordEdt = (EditText) findViewById(R.id.password);

		loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(onClickListener);
		
		loginTX.setOnClickListener(onClickListener);
		loginSINA.setOnClickListener(onClickListener);

		spf = PreferenceManager.getDefaultSharedPreferences(this);
		nickName = spf.getString("nickname", "");

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a result with code 1 that carries data starts a login, using its number and
		// password extras exactly as the login button does.
		if (data != null && resultCode == 1) {
			number = data.getExtras()
					.getString("number");
			password = data.getExtras().getString(
					"password");

			mLoadMask.startLoad("正在登录中...");
			accThread = new Thread(runnable);
			accThread.start();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void shareLogin(String platFormName) {
		Platform weibo = ShareSDK.getPlatform(this, platFormName);
		weibo.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				Toast.makeText(LoginActivity.this, "登陆失败, 请检查!" , Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				// Weibo logins reuse the static session fields with loginType 1; the platform's
				// name serves as both number and nickname, and its id entry is parsed as an int
				// for uid.
				ServerAccess.code = "1";
				ServerAccess.loginType = 1;
				ServerAccess.number = arg2.get("name").toString();
				ServerAccess.nickname = arg2.get("name").toString();
				ServerAccess.uid = Integer.parseInt(arg2.get("id")
						.toString());

				Message message = new Message();
				message.what = SHARE_DATA;
				// The listener does no UI work itself; it hands off to handler, whose SHARE_DATA
				// branch finishes the login.
				handler.sendMessage(message);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				// Cancelling only hides the loading mask and leaves the static session fields as
				// they were.
				mLoadMask.stopLoad();
			}
			
		});
		weibo.showUser(null);
	}
	
	/**
	 * Tencent variant of the method above; it uses the nick entry for number and nickname and
	 * derives uid from openid.
	 */
	private void shareLogin() {
		Platform weibo = ShareSDK.getPlatform(this, TencentWeibo.NAME);
		weibo.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				Toast.makeText(LoginActivity.this, "登陆失败, 请检查!" , Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
				ServerAccess.code = "1";
				ServerAccess.loginType = 1;
				ServerAccess.number = arg2.get("nick").toString();
				ServerAccess.nickname = arg2.get("nick").toString();
				
				String strIdString = arg2.get("openid").toString();
				// For a 12-character openid the substring runs from index 3 to 11, eight
				// characters that skip the final one, read as a base-16 long; an openid of 8
				// characters or fewer falls back to parsing the id entry as a long.
				if(strIdString.length() > 8) {
					// 取openid末尾前的8位十六进制字符作为uid
					String uidHex = strIdString.substring(strIdString.length() - 9, strIdString.length() - 1);
					long uid = Long.valueOf(uidHex, 16);
					ServerAccess.uid = uid;
				}
				else {
					ServerAccess.uid = Long.parseLong(arg2.get("id").toString());
				}

				Message message = new Message();
				message.what = SHARE_DATA;
				handler.sendMessage(message);
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				mLoadMask.stopLoad();
			}
			
		});
		weibo.showUser(null);
	}

	private void initGlobalValue() {
		GlobalValue.initSDAddr();
		GlobalValue.addUrl("login",
				"http://api.player.example/mobile_api/login.php");// 登陆
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.breakBtn:
				LoginActivity.this.finish();
				LoginActivity.this.overridePendingTransition(R.anim.no_move,
						R.anim.right_out);
				break;

			case R.id.registerBtn:
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				// Started for a result so that a returned result reaches onActivityResult.
				LoginActivity.this.startActivityForResult(intent, 0);
				LoginActivity.this.overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
				break;

			case R.id.unknowTxt:
				Intent intent2 = new Intent(LoginActivity.this,
						UnknowPasswordActivity.class);
				LoginActivity.this.startActivity(intent2);
				LoginActivity.this.overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
				break;
				
			case R.id.loginBtn:
				number = numberEdt.getText().toString();
				password = passwordEdt.getText().toString();
				// Empty fields are rejected before any network work; otherwise the mask is shown
				// and a fresh thread runs runnable, whose result arrives in handler.
				if (number.equals("")) {
					Toast.makeText(LoginActivity.this, "账号不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (password.equals("")) {
					Toast.makeText(LoginActivity.this, "密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					mLoadMask.startLoad("正在登录中...");

					accThread = new Thread(runnable);
					accThread.start();
				}
				break;

			case R.id.login_tx:

				// Any exception thrown while starting the Tencent login is caught and ignored.
				try {

					mLoadMask.startLoad("腾讯微博登录中...");

					shareLogin();
				} catch (Exception e) {

				}

				break;

			case R.id.login_sina:

				// Any exception thrown while starting the Sina login is caught and ignored.
				try {

					mLoadMask.startLoad("新浪微博登录中...");

					shareLogin(SinaWeibo.NAME);
				} catch (Exception e) {

				}

				break;

			default:
				break;
			}
		}
	};

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			LoginActivity.this.finish();
			LoginActivity.this.overridePendingTransition(R.anim.no_move,
					R.anim.right_out);

			break;

		default:
			break;

		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * Runs off the main thread and only fills map and code before signalling, leaving all UI and
	 * storage work to handler. Any exception, including a reply without a code entry, becomes
	 * LOAD_FAIL.
	 */
	protected Runnable runnable = new Runnable() {
		public void run() {
			try {
				map = serverAccess.login(number, password);

				code = map.get("code").toString();
				sendMessage(UPDATE_DATA);
			} catch (Exception e) {
				e.printStackTrace();
				sendMessage(LOAD_FAIL);
			}
		}
	};

	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}

	{
		// Created in an instance initializer, so the handler exists before onCreate and is bound
		// to the main thread that constructs the activity, which lets handleMessage touch views.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// The mask is hidden first for every message, including ones with no branch below.
				mLoadMask.stopLoad();

				switch (msg.what) {
				case UPDATE_DATA:
					// Code 0 means a rejected login and 1 a successful one; any other value only
					// hides the mask.
					if (code.equals("0")) {
						Toast.makeText(LoginActivity.this, "账号或密码错误",
								Toast.LENGTH_SHORT).show();
					}
					if (code.equals("1")) {
						ServerAccess.code = "1";
						ServerAccess.number = number;
						ServerAccess.loginType = 0;
						// The session fields are filled before writeUserToDatabase and
						// writeConllect, which read ServerAccess.loginType and ServerAccess.uid.
						ServerAccess.nickname = map.get("nickname").toString();
						ServerAccess.uid = Integer.parseInt(map.get("UserID")
								.toString());

						Toast.makeText(LoginActivity.this, "登陆成功",
								Toast.LENGTH_SHORT).show();

						writeUserToDatabase();
						writeConllect(ServerAccess.uid);

						// A flow extra sends the user on to FlowActivity after login; when the
						// intent has no extras the lookup throws, the exception is caught and flow
						// stays empty.
						String flow = "";
						try {
							flow = LoginActivity.this.getIntent().getExtras()
									.getString("flow");
						} catch (Exception e) {
						}
						if (!flow.equals("")) {
							Intent intent = new Intent(LoginActivity.this,
									FlowActivity.class);
							LoginActivity.this.startActivity(intent);
						}
						LoginActivity.this.finish();
						LoginActivity.this.overridePendingTransition(
								R.anim.no_move, R.anim.right_out);
					}

					break;
				case SHARE_DATA:

					Toast.makeText(LoginActivity.this, "登陆成功",
							Toast.LENGTH_SHORT).show();
					// Weibo users go to shared preferences rather than the database, and their
					// favourites are then fetched the same way as for account logins.
					writeUserToPreferences();
					
					writeConllect(ServerAccess.uid);
					LoginActivity.this.finish();
					LoginActivity.this.overridePendingTransition(
							R.anim.no_move, R.anim.right_out);
					break;
				case LOAD_FAIL:
					Toast.makeText(LoginActivity.this, "请检查网络!",
							Toast.LENGTH_LONG).show();
					break;

				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
	}	

	// 账号登录数据写入数据库
	private void writeUserToDatabase() {
		// When the new nickname differs from the stored one, every saved favourite is deleted
		// first; the user table is then cleared and refilled with one row, so only the latest
		// account is kept. Any failure, such as a missing map entry, is ignored.
		try {
			if (!nickName.equals(map.get("nickname").toString())) {
				DatabaseUtil databaseUtil = new DatabaseUtil(LoginActivity.this);
				databaseUtil.delectAllConllect();
			}

			DatabaseUtil databaseUtil = new DatabaseUtil(LoginActivity.this);
			databaseUtil.clearUser();
			databaseUtil.insertUser("1", number, ServerAccess.loginType+"",
					map.get("nickname").toString(), map.get("UserID").toString());
		} catch (Exception e) {
		}
	}

	// 微博登录数据写入sharedPreferences
	private void writeUserToPreferences() {
		// Same nickname check as for account logins, here against the nickname the weibo listener
		// stored.
		if (!nickName.equals(ServerAccess.nickname)) {
			DatabaseUtil databaseUtil = new DatabaseUtil(LoginActivity.this);
			databaseUtil.delectAllConllect();
		}

		SharedPreferences spf = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = spf.edit();
		edit.putString("code", ServerAccess.code);
		edit.putString("number", ServerAccess.number);
		// loginType is stored under the key oos as a string, so weibo logins save "1".
		edit.putString("oos", ServerAccess.loginType + "");
		edit.putString("nickname", ServerAccess.nickname);
		edit.putString("uid", ServerAccess.uid + "");
		// commit writes synchronously, so the values are on disk before the screen finishes.
		edit.commit();
	}

	// 收藏数据写入
	private void writeConllect(final long uid) {
		new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {

				try {
					// Passes the uid, -1 as the second argument, and asks only for the index
					// field.
					ArrayList<HashMap<String, Object>> arrayList = serverAccess.getConllect(uid, -1,
							new String[] { "index" });

					// The local table is replaced only when the server returns at least one entry,
					// so an empty or failed reply keeps the existing favourites; each index is
					// parsed as an int and stored with the uid.
					if (arrayList != null && arrayList.size() > 0) {
						DatabaseUtil db = new DatabaseUtil(LoginActivity.this);
						db.clearConllect();

						int count = arrayList.size();
						for (int i = 0; i < count; i++) {
							{
								db.insertConllect(Integer.parseInt(arrayList
										.get(i).get("index").toString()), uid);
							}
						}
					}
				} catch (Exception e) {
				}
				return null;
			}

		}.execute(0);
	}

}
