/*
 * Resets an account password in two steps. The code button needs a phone number and a send allowed
 * by canSendCode, saves the current minute to the default shared preferences, and runs the shared
 * runnable on a new thread in "auth" mode, which stores the server's reply in code. The register
 * button checks the password length, the confirmation and the typed code against code, then runs
 * the runnable in "register" mode. The background thread reports back through message codes that
 * handler turns into toasts on the UI thread.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syterio.snowmusic.player.http.ServerAccess;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UnknowPasswordActivity extends Activity{
	private Button breakBtn;
	private EditText numberEdt;
	private Button getCheckingBtn;
	private EditText authCode;
	private EditText passwordEdt;
	private EditText verifyPasswordEdt;
	private Button registerBtn;
	private ServerAccess serverAccess;
	private Thread accThread;
    /**
     * Codes the runnable posts to handler; UPDATE_DATA has no case there, so a finished code
     * request shows nothing more.
     */
    private final int UPDATE_DATA = 0x0000;
    private final int UPDATE_ONE =  0x0001;
    private final int LOAD_FAIL = 0x0002;
    /**
     * Stays null until a code request returns, so the register check rejects any typed code before
     * then.
     */
    private String code;
    private String code_type;
    /**
     * Picks the runnable's branch; it is set just before each thread starts and cleared once that
     * branch has its reply.
     */
    private String authOrRegister = "";
    private View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.breakBtn:
				finish();
				break;
			case R.id.registerBtn:
				// Checks run in this order and stop at the first failure; a new thread starts only
				// when all of them pass.
				if (passwordEdt.getText().toString().length() < 6)
				{
					Toast.makeText(UnknowPasswordActivity.this, "密码不能少于6位数!", Toast.LENGTH_SHORT).show();
				}else if (!verifyPasswordEdt.getText().toString().equals(passwordEdt.getText().toString()))
				{
					Toast.makeText(UnknowPasswordActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
				}else if (authCode.getText().toString().equals(""))
				{
					Toast.makeText(UnknowPasswordActivity.this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
				}else if (!authCode.getText().toString().equals(code))
				{
					Toast.makeText(UnknowPasswordActivity.this, "验证码不正确!", Toast.LENGTH_SHORT).show();
				}else {
					authOrRegister = "register";
					accThread = new Thread(runnable);
					accThread.start();
				}
				break;
			case R.id.getCheckingBtn:
				if (!numberEdt.getText().toString().equals(""))
				{
					if (canSendCode()){
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				        String nowTime = formatter.format(new Date());  
						// Saved before the request is sent, so even a failed send starts the wait
						// that canSendCode enforces.
						writePreference(UnknowPasswordActivity.this,"get_code",nowTime);
						authOrRegister = "auth";
						Toast.makeText(UnknowPasswordActivity.this, "正在发送!", Toast.LENGTH_LONG).show();
						accThread = new Thread(runnable);
						accThread.start();
					}else
					{
						Toast.makeText(UnknowPasswordActivity.this, "离上次发送未超过2分钟!", Toast.LENGTH_LONG).show();	
					}
				}else {
					Toast.makeText(UnknowPasswordActivity.this, "请先输入手机码号!", Toast.LENGTH_LONG).show();
				}
				
				break;
			default:
				break;
			}
		}
	};
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState); 
		this.setContentView(R.layout.unknow_password);
		init();
    }
	private void init() {
		serverAccess = new ServerAccess(this);
		breakBtn = (Button)findViewById(R.id.breakBtn);
		breakBtn.setOnClickListener(onClickListener);
		numberEdt = (EditText)findViewById(R.id.numberEdt);
		getCheckingBtn = (Button)findViewById(R.id.getCheckingBtn);
		getCheckingBtn.setOnClickListener(onClickListener);
		
		passwordEdt = (EditText)findViewById(R.id.passwordEdt);
		verifyPasswordEdt = (EditText)findViewById(R.id.verifyPasswordEdt);
		
		registerBtn = (Button)findViewById(R.id.registerBtn);
		registerBtn.setOnClickListener(onClickListener);
		authCode = (EditText)findViewById(R.id.authCode);
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may show toasts and call finish; a code_type other than "0", "1" or "2" shows nothing.
	 */
	protected Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case UPDATE_ONE:
				if (code_type.equals("0"))
				{
					Toast.makeText(UnknowPasswordActivity.this, "修改失败，请重试!", Toast.LENGTH_SHORT).show(); 
				}
				if (code_type.equals("1"))
				{
					Toast.makeText(UnknowPasswordActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
					finish();
				}
				if (code_type.equals("2"))
				{
					Toast.makeText(UnknowPasswordActivity.this, "没有该账号，请重试!", Toast.LENGTH_SHORT).show();
				}
				break;
			case LOAD_FAIL:
				Toast.makeText(UnknowPasswordActivity.this, "请检查网络!", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private void sendMessage(int what)
	{
		Message msg = new Message();
		msg.what = what;
		handler.sendMessage(msg);
	}
	/**
	 * Allows a send when no time has been saved, or when more than two whole minutes lie between
	 * the saved minute and now. Both times are formatted to the minute and parsed back, so seconds
	 * are dropped: saved 10:00 and now 10:02 gives 2 and is refused, while 10:03 gives 3 and is
	 * allowed. A saved value that fails to parse returns false.
	 */
	private boolean canSendCode()
	{
		boolean canGet = false;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String nowTime = formatter.format(new Date());

		long d1 = 0;  
		long d2 = 0;
		long minute = 60*1000;  
		long ndifferent = 0;
		
		String lastTime = readPreference(this, "get_code", "0");
		
		try {
			if (!lastTime.equals("0") ){
		        d1 = formatter.parse(nowTime).getTime();
		        d2 = formatter.parse(lastTime).getTime();
				long diff = d1-d2; 
				ndifferent = diff/minute;
			}
			if (lastTime.equals("0")){
				canGet = true;
			}
			else if (ndifferent > 2)  
			{
				canGet = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return canGet;
	}
	/**
	 * A new thread runs this for each click, reading the EditTexts and shared fields directly; an
	 * exception from either server call becomes LOAD_FAIL.
	 */
	protected Runnable runnable=new Runnable(){
	      @Override
	      public void run() {  
	    		  
	    		try {
					if(authOrRegister.equals("auth"))
					{
						code = serverAccess.getChecking(numberEdt.getText().toString());
						authOrRegister = "";
						sendMessage(UPDATE_DATA);  
					}
					if(authOrRegister.equals("register"))
					{
						// The server checks the typed code against the one it sent to this number.
						code_type = serverAccess.revampPassword(numberEdt.getText().toString(),passwordEdt.getText().toString(),authCode.getText().toString());
						authOrRegister = "";
						sendMessage(UPDATE_ONE);  
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					sendMessage(LOAD_FAIL);
				} 
	    		  
	      }
	};
	/**
	 * Helpers over the app's default shared preferences; writePreference uses commit, which stores
	 * the value before returning.
	 */
	public static String readPreference(Context context,String key,String defaut)
	{
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		String myPreference = spf.getString(key, defaut);
		return myPreference;
	}
	public static void writePreference(Context context,String key,String myText)
	{
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = spf.edit();
		edit.putString(key,myText);
		edit.commit();
	}
}
