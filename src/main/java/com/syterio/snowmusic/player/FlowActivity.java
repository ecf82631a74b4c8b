/*
 * Lets a logged-in user check, order or cancel a mobile data bundle for their phone number.
 * onCreate takes the number from ServerAccess.number and checks its prefix against a fixed list.
 * It then starts a status query. Network replies are flattened into mMap by getJsonValues and
 * posted to handler (queries) or buyhandler (orders and cancellations), which update the tips text
 * and the main button. The static mState decides what the main button does next. After an order
 * that is accepted or already pending, waitSearch counts down and runs the query again.
 */
package com.syterio.snowmusic.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syterio.snowmusic.player.http.ServerAccess;
import com.syterio.snowmusic.player.utils.LoadMask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class FlowActivity extends Activity {
	private ImageButton mBackButton;
	private TextView mTipsView;
	private Button mBtnSeach;
	private Button mBtnSearchOn;
	private EditText mCodeText;
	private LoadMask mLoadMask;
	private TextView mVcodeView;
	private TextView mPhoneLabel;
	private EditText mPhoneText;
	private TextView mTitleView;
	
	private HashMap<String, Object> mMap;
	private String mPhone;
	
	/**
	 * Static, so it is shared by every instance and survives activity recreation in the same
	 * process; onCreate resets it to 10. The values used are 0, 1 and 2 (search or request codes),
	 * 10 (submit an order) and 20 (submit a cancellation).
	 */
	private static int mState = 0;
	/**
	 * Holds -1 until a verification-code request succeeds; tdFlow compares the typed code against
	 * it.
	 */
	private int mVcode = -1;
	/**
	 * When true, buyFlow orders without a code and tdFlow skips the code check.
	 */
	private boolean bSelf = false;
	private boolean bSearch = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow);
		
		mLoadMask = new LoadMask(this);
		initControl();

		// Starting in state 10 makes the first press of the main button submit an order straight
		// away, with no verification code.
		mState = 10;
		
		mPhone = ServerAccess.number;
		// Only 11-digit numbers go on; any other length shows a toast and closes the screen.
		if(mPhone.length()==11)
		{
			// Only the first three digits are tested, for example "186" from an 11-digit number
			// that starts with 186.
			if (isUnicom(mPhone.substring(0, 3))) {
				mPhoneLabel.setText(mPhone);
				mPhoneText.setText(mPhone);
				mBtnSeach.setText("立即开通");
				mLoadMask.startLoad("  正在查询流量包订购是否成功，请稍后...");
				search(mPhone);				
			}
			else
			{
				mTipsView.setText("该项功能仅限于联通用户使用！");
				mBtnSeach.setClickable(false);
				mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.enable_btn));
			}			
		}
		else
		{
			Toast.makeText(this,
					  "请用手机账号登录!", Toast.LENGTH_SHORT)
					  .show();
			finish();
		}
	}
	  
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Compares num by exact string equality against eight three-character prefixes and stops at
	 * the first match. "156" returns true, and "139" or a four-character string returns false.
	 */
	private boolean isUnicom(String num) {
		boolean bRet = false;
		ArrayList<String> array = new ArrayList<String>();
		array.add("130");
		array.add("131");
		array.add("132");
		array.add("155");
		array.add("156");
		array.add("185");
		array.add("186");
		array.add("145");
		for (int i = 0; i < array.size(); i++) {
			if (num.equals(array.get(i))) {
				bRet = true;
				break;
			}
		}		
		return bRet;
	}
	
	private void initControl() {
		mBtnSeach = (Button) findViewById(R.id.btn_search);
		mPhoneText = (EditText)findViewById(R.id.edit_phone);
		mCodeText = (EditText)findViewById(R.id.edit_code);
		mTipsView = (TextView)findViewById(R.id.tips);
		mVcodeView = (TextView)findViewById(R.id.vcode_text);
		mBackButton = (ImageButton) findViewById(R.id.breakBtn);
		mBtnSearchOn = (Button) findViewById(R.id.btn_search1);
		mPhoneLabel = (TextView) findViewById(R.id.phone);
		mTitleView = (TextView)findViewById(R.id.head_text);
		
	    mBtnSearchOn.setOnClickListener(onClick);
		mBtnSeach.setOnClickListener(onClick);
		mBackButton.setOnClickListener(onClick);

		mVcodeView.setVisibility(View.GONE);
		mCodeText.setVisibility(View.GONE);
		
		mTitleView.setText("中国雪域藏族音乐-流量包");
	}
	
	/**
	 * The background task only starts the asynchronous request. The real result arrives later in
	 * onSuccess, which posts what=1 with mMap filled, or what=0, to handler.
	 */
	private void search(final String phone)
	{
		mLoadMask.startLoad("正在查询中, 请稍后...");
		new AsyncTask<Integer, Integer, Integer>() 
	    {
	      @Override
	      protected Integer doInBackground(Integer... params) 
	      {
	    	  try{
		    	ServerAccess sa = new ServerAccess(FlowActivity.this);
		    	sa.searchFlow(phone, new AsyncHttpResponseHandler() {
		    	    @Override
		    	    public void onSuccess(String response) 
		    	    {
		    	      System.out.println(response);
		    	      try {
						HashMap<String, Object> map = getJsonValues(response);
						if(map != null)
						{
							// mMap is shared with flowBuy's callback, so whichever reply arrives
							// last is the one the handler reads.
							mMap = map;
	    	    			Message message = new Message();
	    	    			message.what = 1;
	    	    			handler.sendMessage(message);
						}
						else
						{
							Message message = new Message();
							message.what = 0;
							handler.sendMessage(message);							
						}
					} catch (Exception e) {
						// If parsing throws, the exception is only printed and no message is
						// posted to handler.
						e.printStackTrace();
					}
		    	      
		    	    }
		    	    @Override
		    	    public void onStart() {
		    	        super.onStart();
		    	        System.out.println("onStart");
		    	    }
		    	    @Override
		    	    public void onFinish() {
		    	        super.onFinish();
		    	        System.out.println("onFinish");
		    	    }		    	    
		    	});   	    	  
	    	  }catch(Exception e){}
	        return null;
	      }
	    }.execute(0);
	}
	
	private View.OnClickListener onClick = new View.OnClickListener()
	{ 
		@Override 
		public void onClick(View v) 
		{ 
			// The main button (btn_search) acts according to mState; btn_search1 queries the
			// number typed in the field.
			switch(v.getId())
			{
			case R.id.btn_search:
				bSearch = false;
				// The main button always works on the logged-in number in mPhone, not on the text
				// field.
				String phone = mPhone;
				if(phone.length() != 11)
					mTipsView.setText("请输入正确的手机号码");
				else{
					if(mState == 0)
					{
						if(!mPhone.equals(phone))
						{
							bSelf = false;
							mPhone = phone;
						}
						
						mLoadMask.startLoad("正在查询中, 请稍后!");
						search(phone);
					}
					else if(mState == 1)
					{
						mLoadMask.startLoad("正在发送验证码, 请稍后!");
						getVcodeKT(phone);
						mTipsView.setText("请注意查收开通验证码!");
						mPhone = phone;
						
						mVcodeView.setVisibility(View.VISIBLE);
						mCodeText.setVisibility(View.VISIBLE);
						mBtnSeach.setText("立即开通");
					}
					else if(mState == 2)
					{
						// If bSelf is false, this requests a cancellation code, and getVcodeTD
						// then moves mState to 20. If bSelf is true, tdFlow submits the
						// cancellation at once.
						if(!bSelf)
						{
							mLoadMask.startLoad("正在发送验证码, 请稍后!");
							getVcodeTD(phone);
							mTipsView.setText("请注意查收退订验证码!");
							mPhone = phone;
							
							mVcodeView.setVisibility(View.VISIBLE);
							mCodeText.setVisibility(View.VISIBLE);
							mCodeText.setText("");
							mBtnSeach.setText("退订");
						}
						else
						{
							tdFlow();
						}
					}
					else if(mState == 10)
					{
						mVcodeView.setVisibility(View.GONE);
						mCodeText.setVisibility(View.GONE);								
						mLoadMask.startLoad("正在提交开通, 请稍后!");
						// reqType "1" is an order. The literal "123" is passed as both phoneId and
						// channelId.
						flowBuy(phone, "1", "123", "123");
					}
					else if(mState == 20)
					{
						mLoadMask.startLoad("正在退订中, 请稍后!");
						// reqType "2" is a cancellation, sent for the logged-in number.
						flowBuy(mPhone, "2", "123", "123");
					}
				}												
				break;
			case R.id.breakBtn:
				finish();
				break;
			// This case has no break, so control falls into default, which only breaks.
			case R.id.btn_search1://点击打开流量包手机号码
			{
				bSearch = true;
				// Unlike the main button, this reads the number from the edit field and leaves
				// mPhone unchanged.
				phone = mPhoneText.getText().toString();
				if(phone.length() != 11)
					mTipsView.setText("请输入正确的手机号码");
				else{
					mLoadMask.startLoad("正在查询中, 请稍后!");
					search(phone);
				}
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * If bSelf is true, it orders only when the typed number matches mPhone. Otherwise it requests
	 * a subscribe code and shows the code field, cleared.
	 */
	private void buyFlow()
	{
		if(bSelf)
		{
			String phone = mPhoneText.getText().toString();
			if(!phone.equals(mPhone))//检查客户输入的手机号码是否一致
			{
				mTipsView.setText("手机号码不一致！");
			}
			else
			{
				mLoadMask.startLoad("正在订购中, 请稍后!");
				flowBuy(mPhone, "1", "123", "123");					
			}
		}
		else
		{
			mLoadMask.startLoad("正在发送验证码, 请稍后!");
			getVcodeKT(mPhone);
			mTipsView.setText("请注意查收订购验证码!");
			mVcodeView.setVisibility(View.VISIBLE);
			mCodeText.setVisibility(View.VISIBLE);
			mCodeText.setText("");
		}					
	}
	
	/**
	 * When a code is needed, the text must be six characters and parse to mVcode or to 888888. For
	 * example, "012345" parses to 12345, so it passes only if mVcode is 12345. Six non-digit
	 * characters make parseInt throw.
	 */
	private void tdFlow()
	{
		if(!bSelf)
		{
			String vcode = mCodeText.getText().toString();
			if(vcode.length() != 6)
			{
				mTipsView.setText("请输入正确得验证码！");
				return;
			}
			
			int code = Integer.parseInt(vcode);
			if(code != mVcode && code != 888888)
			{
				mTipsView.setText("请输入正确得验证码！");
				return;				
			}

			mVcodeView.setVisibility(View.GONE);
			mCodeText.setVisibility(View.GONE);
		}
		
		// Even after a valid code, the cancellation goes out only if the typed number is 11 digits
		// and equals mPhone.
		String phone = mPhoneText.getText().toString();
		if(phone.length() != 11)
		{
			mTipsView.setText("请输入正确的手机号码");
		}
		else if(!phone.equals(mPhone))
		{
			mTipsView.setText("手机号码不一致！");
		}
		else
		{
			mLoadMask.startLoad("正在申请退订, 请稍后!");
			flowBuy(phone, "2", "123", "123");	
		}
	}
	
	/**
	 * Works like search but calls ServerAccess.buyFlow with a fixed "3" as its second argument.
	 * Its replies go to buyhandler instead of handler.
	 */
	private void flowBuy(final String phone, final String reqType, final String phoneId, final String channelId)
	{
		new AsyncTask<Integer, Integer, Integer>() 
	    {
	      @Override
	      protected Integer doInBackground(Integer... params) 
	      {
	    	  try{
			    	ServerAccess sa = new ServerAccess(FlowActivity.this);
			    	sa.buyFlow(phone, "3", reqType, phoneId, channelId, new AsyncHttpResponseHandler() {
			    	    @Override
			    	    public void onSuccess(String response) 
			    	    {
			    	      System.out.println(response);
			    	      try {
							HashMap<String, Object> map = getJsonValues(response);
							if(map != null)
							{
								mMap = map;
		    	    			Message message = new Message();
		    	    			message.what = 1;
		    	    			buyhandler.sendMessage(message);
							}
							else
							{
								Message message = new Message();
								message.what = 0;
								buyhandler.sendMessage(message);							
							}
						} catch (Exception e) {
							e.printStackTrace();
						}			    	      
			    	    }
			    	    @Override
			    	    public void onStart() {
			    	        super.onStart();
			    	        System.out.println("onStart");
			    	    }
			    	    @Override
			    	    public void onFinish() {
			    	        super.onFinish();
			    	        System.out.println("onFinish");
			    	    }		    	    
			    	});			 
	    	  }catch(Exception e){}	
	        return null;
	      }
	    }.execute(0);		
	}
	
	private void getVcodeKT(final String phone)
	{
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					ServerAccess sa = new ServerAccess(FlowActivity.this);
					// Unlike searchFlow, getVcodeKT returns the response string directly, so this
					// call blocks the background thread until the reply arrives.
					String reString = sa.getVcodeKT(phone);			
					HashMap<String, Object> map = getJsonValues(reString);
					mState = 10;
					// If the reply has no "code" key, map.get gives null and toString throws. The
					// catch block then still sets the state and publishes 0.
					mVcode = Integer.parseInt(map.get("code").toString());
					// publishProgress is what moves control back to the UI thread.
					// onProgressUpdate then stops the load mask whatever the outcome.
					publishProgress(1);
				} catch (Exception e) {
					e.printStackTrace();
					mState = 10;
					publishProgress(0);
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				mLoadMask.stopLoad();
				switch (values[0]) {
				default:
					break;
				}
				super.onProgressUpdate(values);
			}
			
		}.execute(0);
	}
	
	private void getVcodeTD(final String phone)
	{
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					ServerAccess sa = new ServerAccess(FlowActivity.this);
					String reString = sa.getVcodeTD(phone);			
					HashMap<String, Object> map = getJsonValues(reString);
					// Same as getVcodeKT except that both success and failure move mState to 20,
					// so the next press submits a cancellation.
					mState = 20;
					mVcode = Integer.parseInt(map.get("code").toString());
					publishProgress(1);
				} catch (Exception e) {
					e.printStackTrace();
					mState = 20;
					publishProgress(0);
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				mLoadMask.stopLoad();
				switch (values[0]) {
				default:
					break;
				}
				super.onProgressUpdate(values);
			}
			
		}.execute(0);
	}
	
	/**
	 * Flattens only the top-level keys, and every value is stored as its toString text.
	 * {"response":0,"type":1,"status":2} becomes "0", "1" and "2", and nested objects stay as JSON
	 * text. Invalid JSON throws, and the result is never null.
	 */
	public HashMap<String, Object> getJsonValues(
			String jsonString) throws Exception {
		JSONObject jsonObject = new JSONObject(jsonString);
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<?> it = jsonObject.keys();
		while (it.hasNext()) {
			String ikey = it.next().toString();
			String value = jsonObject.get(ikey).toString();
			map.put(ikey, value);
		}
		return map;
	}
	
	/**
	 * It is created during activity construction, so handleMessage runs on the UI thread. That
	 * lets it change views that the network callbacks cannot touch.
	 */
	private Handler handler = new Handler()
	{ 
		@Override
		public void handleMessage(Message msg) 
		{ 
			mLoadMask.stopLoad();
			// A what=0 message only stops the load mask.
			if(msg.what == 1)
			{
				// Each of response, type and status must be present and numeric, or parseInt or
				// toString throws here.
				int nRet = Integer.parseInt(mMap.get("response").toString());
				int nType = Integer.parseInt(mMap.get("type").toString());
				int nStatus = Integer.parseInt(mMap.get("status").toString());
				
				mVcodeView.setVisibility(View.GONE);
				mCodeText.setVisibility(View.GONE);
				// A response of 0 means the query worked. Type 1 reports an order and any other
				// type a cancellation. Status 0 and 1 are pending and disable the button. Status 2
				// on an order means it is active and switches mState to 20.
				if(nRet == 0)//查询成功
				{
					if(nType == 1)
					{
						if(nStatus == 0)
						{
							mTipsView.setText("该手机正在等待订购受理中,\n 请稍后进入查看订购结果。");
							mBtnSeach.setClickable(false);
							mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.enable_btn));
						}
						else if(nStatus == 1)
						{
							mTipsView.setText("该手机正在订购受理中, \n 请稍后进入查看订购结果。");
							mBtnSeach.setClickable(false);
							mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.enable_btn));
						}
						else if(nStatus == 2)
						{
							mState = 20;
							mBtnSeach.setText("我要退订");
							mTipsView.setText("您已开通流量包功能，\n可点击以下按钮退订");
	    					mBtnSeach.setClickable(true);
	    					mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
	    							R.drawable.login_btn_bg));
						}
						else if(nStatus == 3)//暂时未开通
						{
							mTipsView.setText("您目前未成功订购流量包!");
	    					mBtnSeach.setClickable(true);
	    					mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
	    							R.drawable.login_btn_bg));
						}
					}
					else
					{
						if(nStatus == 0)
						{
							mTipsView.setText("该手机正在等待退订受理中, \n请稍后进入查看订购结果。");
							mBtnSeach.setClickable(false);
							mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.enable_btn));
						}
						else if(nStatus == 1)
						{
							mTipsView.setText("该手机正在退订受理中, \n请稍后进入查看订购结果。");
							mBtnSeach.setClickable(false);
							mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.enable_btn));
						}
						else if(nStatus == 2)
						{
							mTipsView.setText("该手机退订成功!");
	    					mBtnSeach.setClickable(true);
	    					mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
	    							R.drawable.login_btn_bg));
						}
					}
				}
			}

			super.handleMessage(msg);
		} 
	};
	
    /**
     * Returns TelephonyManager's line-1 number. This can be null or empty depending on the SIM,
     * and needs the phone-state permission.
     */
    public String getNativePhoneNumber()
    {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        String nativePhoneNumber = telephonyManager.getLine1Number();	
        return nativePhoneNumber;
    }
    
	public void waitSearch()
	{
		new AsyncTask<Integer, Integer, Integer>() { 
			@Override
			protected Integer doInBackground(Integer... params) {
				try {
					// Publishes i from 0 to 10, once a second, so the tips show 10 down to 0
					// seconds. At i == 10, about eleven seconds after the start, onProgressUpdate
					// runs search(mPhone).
					for(int i=0;i<11;i++)
					{
						Thread.sleep(1000); //间隔1秒
						publishProgress(i);
					}
				} catch (Exception e) 
				{
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values )
			{
				String tips = String.format("正在提交业务,请稍后-%d秒", (10-values[0]));
				mTipsView.setText(tips);
				
				if(values[0] == 10)
				{
					search(mPhone);
				}
				
				super.onProgressUpdate(values);						
			}
		}.execute(0);
	
	}
	
	/**
	 * On what=1 it resets the screen to order mode (mState 10) and writes "flow"="yes" to the
	 * default preferences, whatever the result code is.
	 */
	private Handler buyhandler = new Handler()
	{ 
		@Override
		public void handleMessage(Message msg) 
		{ 
			mLoadMask.stopLoad();
			if(msg.what == 1)
			{
				int nRet = Integer.parseInt(mMap.get("response").toString());
				String tip = "";
				mState = 10;
				mVcodeView.setVisibility(View.GONE);
				mCodeText.setVisibility(View.GONE);
				mCodeText.setText("");
				mBtnSeach.setText("立即开通");
				
				SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(FlowActivity.this);
				SharedPreferences.Editor edit = spf.edit();
				edit.putString("flow", "yes");
				edit.commit(); //保存SharedPreferences中的值
						
				// A result of 0 (accepted) or 2 (already in progress) disables the button and
				// starts the countdown to a new query. Any other value re-enables the button so
				// the user can try again.
				if(nRet == 0)
				{
					mBtnSeach.setClickable(false);
					mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.enable_btn));
					waitSearch();
				}
				else if(nRet == 2)
				{
					tip = "已在受理中!";
					mTipsView.setText(tip);
					mBtnSeach.setClickable(false);
					mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.enable_btn));
					waitSearch();
				}
				else
				{
					tip = "受理失败!";
					mTipsView.setText(tip);
					mBtnSeach.setClickable(true);
					mBtnSeach.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.login_btn_bg));
				}
			}

			super.handleMessage(msg);
		} 
	}; 	
	
}
