/*
 * Runs the sign-up screen: it asks a server for a verification code for a phone number, checks the
 * form, and then submits the registration. Both buttons start the same runnable on a new thread,
 * and the mode string tells it which request to make. Results come back in fields and a what-code
 * that is posted to the handler on the main thread, which shows the outcome. On success the number
 * and password are returned to the caller with result code 1. A timestamp in the default
 * SharedPreferences limits how often a code can be requested.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syterio.snowmusic.player.http.ServerAccess;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * @Info This class is for you to register.
 */
public class RegisterActivity extends Activity {
	
	//UI references.
	private Button getCheckingBtn;//获取验证码
	private Button registerBtn;//注册
	private Button breakBtn;
	private EditText numberEdt;//手机号
	private EditText authCode;
	private EditText passwordEdt;
	private EditText verifyPasswordEdt;
	
	//类内状态参数
	private String authOrRegister="";
	
	//Http数据访问对象
	private ServerAccess serverAccess;
	
	//验证码和注册结果
	private String code,code_type;
	
	//成功提交后返回值
	private String mNumber="",mPassWord="";
	
	//线程
	private Thread accThread;
	
	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		setContentView(R.layout.register);
		init();
	}
	
	/**
	 *初始化各控件
	 */
	private void init() {
		// Created with this activity as its context; its network calls are made only from the
		// worker thread in the runnable.
		serverAccess = new ServerAccess(RegisterActivity.this);
		breakBtn = (Button) findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);
		numberEdt = (EditText) this.findViewById(R.id.numberEdt);
		getCheckingBtn = (Button) this.findViewById(R.id.getCheckingBtn);
		getCheckingBtn.setOnClickListener(onClickListener);
		passwordEdt = (EditText) this.findViewById(R.id.passwordEdt); 
		verifyPasswordEdt = (EditText) this.findViewById(R.id.verifyPasswordEdt);
		registerBtn = (Button) this.findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(onClickListener);
		authCode = (EditText) findViewById(R.id.authCode);
	}
	
	/**
	 * 按键事件监听
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.registerBtn:
				// Checks run in this order and stop at the first failure: password length,
				// matching confirmation, empty code, then the code against the one last fetched.
				// If no code has been fetched yet, code is null, equals returns false, and the
				// "incorrect code" toast is shown.
				if (passwordEdt.getText().toString().length() < 6) {
					Toast.makeText(RegisterActivity.this, "密码不能少于6位数!", Toast.LENGTH_SHORT).show();
				}else if (!verifyPasswordEdt.getText().toString().equals(passwordEdt.getText().toString())){
					Toast.makeText(RegisterActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
				}else if(authCode.getText().toString().equals("")) {
					Toast.makeText(RegisterActivity.this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
				}else if (!authCode.getText().toString().equals(code)) {
					Toast.makeText(RegisterActivity.this, "验证码不正确!", Toast.LENGTH_SHORT).show();
				}else {
					// The mode must be set before the thread starts, because the runnable reads it
					// to choose the register branch.
					authOrRegister = "register";
					accThread = new Thread(runnable);
					accThread.start();
				}
				break;
			case R.id.getCheckingBtn:
				// The mode is set before the number check, so it becomes "auth" even when the
				// number is empty and no thread starts.
				authOrRegister = "auth";
				if (numberEdt.getText().toString().equals("")) {
					Toast.makeText(RegisterActivity.this, "请先输入手机号码!", Toast.LENGTH_LONG).show();
				}else {
					if (canSendCode()) {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String nowTime = formatter.format(new Date());
						// The time is saved before the request is sent, so the cooldown starts
						// even if the send later fails.
						writePreference(RegisterActivity.this, "get_code", nowTime);
						Toast.makeText(RegisterActivity.this, "正在发送!", Toast.LENGTH_LONG).show();
						accThread = new Thread(runnable);
						accThread.start();
					}else {
						Toast.makeText(RegisterActivity.this, "离上次发送未超过2分钟!", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.breakBtn:
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 返回键退出
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.no_move, R.anim.right_out);
			break;
		default:
			break;
		}
		// After finish and the animation, the key still goes to the default handling.
		return super.onKeyDown(keyCode,event);
	}
	
	/**
	 * Handler传值方法
	 * @param what
	 */
	private void sendMessage(int what) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	/**
	 * What-codes for the handler: UPDATE_DATA after a code fetch, UPDATE_ONE after registration,
	 * LOAD_FAIL after any exception in the worker.
	 */
	private final int UPDATE_DATA = 0,UPDATE_ONE = 1,LOAD_FAIL = 2;
	/**
	 * Created during construction on the main thread, so handleMessage runs there; that is why the
	 * toasts and finish happen here and not in the runnable.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case UPDATE_ONE:
				// "0" means failure, "1" success and "2" an existing user; any other value shows
				// nothing.
				if (code_type.equals("0")) Toast.makeText(RegisterActivity.this, "注册失败，请重试!", Toast.LENGTH_SHORT).show();
				if (code_type.equals("1")) {
					Toast.makeText(RegisterActivity.this, "注册成功!", Toast.LENGTH_SHORT).show();
					//定义一个返回值,返回给调此页面
					Intent intent = new Intent();
					//把注册成功的账号和密码返回给调此页面
					intent.putExtra("number", mNumber);
					intent.putExtra("password", mPassWord);
					// Result code 1 with the number and password extras lets the calling screen
					// fill in the new account.
					RegisterActivity.this.setResult(1, intent);
					finish();
				}
				if (code_type.equals("2")) Toast.makeText(RegisterActivity.this, "该用户已存在!", Toast.LENGTH_SHORT).show();
				break;
			// A fetched code only updates the field, so nothing changes on screen.
			case UPDATE_DATA:
				break;
			case LOAD_FAIL:
				Toast.makeText(RegisterActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 另开一线程
	 */
	protected Runnable runnable =new Runnable() {
		@Override
		public void run() {
			try {
				// The auth branch clears the mode, so one run never also enters the register
				// branch.
				if (authOrRegister.equals("auth")) {
					code = serverAccess.getChecking(numberEdt.getText().toString());
					authOrRegister = "";
					sendMessage(UPDATE_DATA);
				}
				if (authOrRegister.equals("register")) {
					// The inputs are copied into the fields here because the handler puts these
					// same values into the result intent.
					mNumber = numberEdt.getText().toString();
					mPassWord = passwordEdt.getText().toString();
					// The server checks the typed code against the one it sent to this number.
					code_type = serverAccess.register(mNumber,mPassWord,authCode.getText().toString());
					authOrRegister = "";
					sendMessage(UPDATE_ONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure in either request shows the network toast, and the mode is left
				// unchanged.
				sendMessage(LOAD_FAIL);
			}
		}
	};
	
	/**
	 * 设置发送时间间隔
	 * @return
	 */
	private boolean canSendCode() {
		// Both times are formatted to the minute and parsed back, so seconds are dropped before
		// the difference is taken.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String nowTime = formatter.format(new Date());
		// "0" is the default when no request has ever been made, and it always allows a send.
		String lastTime = readPreference(RegisterActivity.this, "get_code", "0");
		long nm = 1000*60;
		long minute = 0;
		boolean canGet = false;
		try {
			if (!lastTime.equals("0")) {
				Date lastDate = formatter.parse(lastTime);
				Date nowDate = formatter.parse(nowTime);
				long diff = nowDate.getTime() - lastDate.getTime();
				// Integer division gives whole minutes: saved 10:00 and now 10:02 give 120000 ms,
				// which is 2 minutes, and that is refused; at 10:03 the result is 3, which is
				// allowed.
				minute = diff/nm;
			}
			if (lastTime.equals("0")) canGet = true;
			if (minute > 2) canGet = true;
		} catch (ParseException e) {
			// If the saved value cannot be parsed, canGet stays false and sending stays blocked.
			e.printStackTrace();
		}
		return canGet;
	}
	
	/**
	 * 读取SharedPreferences
	 * @param context
	 * @param key
	 * @param def
	 * @return
	 */
	public static String readPreference(Context context,String key,String def) {
		//用getPreferences只能在activity中调用
		//调用getDefaultSharedPreferences这个方法，把当前的上下文环境传递进去
		SharedPreferences spf=PreferenceManager.getDefaultSharedPreferences(context);
		//调用getString()方法
		String value = spf.getString(key, def);
		return value;
	}
	
	/**
	 * 写入SharedPreferences
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void writePreference(Context context,String key,String value) {
		SharedPreferences spf=PreferenceManager.getDefaultSharedPreferences(context);
		//存入数据
		SharedPreferences.Editor edit=spf.edit();
		edit.putString(key, value);
		// commit writes synchronously, so canSendCode sees the new time on the next click.
		edit.commit();//提交修改
	}
}
