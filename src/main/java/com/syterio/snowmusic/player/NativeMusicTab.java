/*
 * Hosts three tabs, each an embedded activity, and switches them with three custom buttons rather
 * than the tab indicators. init creates the tabs and wires the buttons. The click listener slides
 * the outgoing view away, changes tab, slides the incoming view in, then restyles all three
 * buttons. LAST_TAB picks the slide direction and selectedView ignores repeat clicks. The back key
 * and breakBtn both ask the parent, which must be a MyTabHost, to return to activity 0.
 */
package com.syterio.snowmusic.player;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.syterio.snowmusic.entity.AnimaAccess;

public class NativeMusicTab extends TabActivity{
	
	private TabHost mTabHost;
	//这里是对选项卡的声明
	private Button  musicBtn,playerBtn,specialBtn;
	private ImageButton breakBtn;											//回退
	private Intent mIntent1,mIntent2,mIntent3;								//声明3个意图
	private View selectedView;
	private AnimaAccess mAnimaAccess;
	/**
	 * The tab indexes, matching the order in which init adds the tabs.
	 */
	private final int TAB_1 = 0,TAB_2 = 1,TAB_3 = 2;						
	private int LAST_TAB = TAB_1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.native_music_tab);
		init();
		// Created after init but before any click can arrive, since the click handlers are its
		// only users.
		mAnimaAccess = new AnimaAccess(this);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/** 初始化选项卡并设置点击事件 */
	private void init() {
		mTabHost = getTabHost()	;	
		musicBtn = (Button)findViewById(R.id.firstBtn);
		playerBtn = (Button)findViewById(R.id.secondBtn);
		specialBtn = (Button)findViewById(R.id.thirdBtn);
		breakBtn = (ImageButton)findViewById(R.id.breakBtn);
		musicBtn.setOnClickListener(onClickListener);
		playerBtn.setOnClickListener(onClickListener);
		specialBtn.setOnClickListener(onClickListener);
		breakBtn.setOnClickListener(onClickListener);
		// Starts as the first button because the first tab added is the one shown, so tapping it
		// at start does nothing.
		selectedView = musicBtn;
		
		//各选项卡要跳转的页面
		mIntent1 = new Intent(this, NativeMusicActivity.class);
		mIntent2 = new Intent(this, NativePlayerActivity.class);
		mIntent3 = new Intent(this, NativeSpecialActivity.class);
		
		//这里面的值是我们向所启用页面传送的值 
		mIntent1.putExtra("mIntent1",true); 
		mIntent2.putExtra("mIntent2",true);
		mIntent3.putExtra("mIntent3",true);
		
		//第一个参数是名称第2个是每个按钮的ID，第三个是前面定义的意图对象，便于跳转。
		setTabIndicator("", 1, mIntent1);
		setTabIndicator("", 2, mIntent2);
		setTabIndicator("", 3, mIntent3);
		musicBtn.setTextColor(getResources().getColor(R.color.white));//默认选中项的字体颜色
		
		
	}
	
	/**
	 * 选项卡按钮点击：带滑动动画切换页面，并更新按钮背景和字体颜色
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Clicking the already selected button does nothing.
			if(selectedView!=v){
				final int animTime = 300;
				switch (v.getId()) {
				case R.id.firstBtn:
					// Order matters: getCurrentView returns the old view before setCurrentTab and
					// the new one after, so each view gets its own animation.
					mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(0, 1, 0, 0, animTime, false));
					mTabHost.setCurrentTab(TAB_1);
					mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(-1, 0, 0, 0, animTime, false));
					musicBtn.setBackgroundResource(R.drawable.online_menu_bg);
					playerBtn.setBackgroundResource(R.drawable.btn_bg_1);
					specialBtn.setBackgroundResource(R.drawable.btn_bg_1);
					musicBtn.setTextColor(getResources().getColor(R.color.white));
					playerBtn.setTextColor(getResources().getColor(R.color.black));
					specialBtn.setTextColor(getResources().getColor(R.color.black));
					LAST_TAB = TAB_1;
					break;
				case R.id.secondBtn:
					//根据上一个选项卡决定滑动方向
					if(LAST_TAB > TAB_2){
						mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(0, 1, 0, 0, animTime, false));
						mTabHost.setCurrentTab(TAB_2);
						mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(-1, 0, 0, 0, animTime, false));
					}else{
						mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(0, -1, 0, 0, animTime, false));
						mTabHost.setCurrentTab(TAB_2);
						mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(1, 0, 0, 0, animTime, false));
					}
					playerBtn.setBackgroundResource(R.drawable.online_menu_bg);
					musicBtn.setBackgroundResource(R.drawable.btn_bg_1);
					specialBtn.setBackgroundResource(R.drawable.btn_bg_1);
					musicBtn.setTextColor(getResources().getColor(R.color.black));
					playerBtn.setTextColor(getResources().getColor(R.color.white));
					specialBtn.setTextColor(getResources().getColor(R.color.black));
					LAST_TAB = TAB_2;
					break;
				case R.id.thirdBtn:
					
					mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(0, -1, 0, 0, animTime, false));
					mTabHost.setCurrentTab(TAB_3);
					mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(1, 0, 0, 0, animTime, false));
					
					specialBtn.setBackgroundResource(R.drawable.online_menu_bg);
					musicBtn.setBackgroundResource(R.drawable.btn_bg_1);
					playerBtn.setBackgroundResource(R.drawable.btn_bg_1);
					musicBtn.setTextColor(getResources().getColor(R.color.black));
					playerBtn.setTextColor(getResources().getColor(R.color.black));
					specialBtn.setTextColor(getResources().getColor(R.color.white));
					LAST_TAB = TAB_3;
					break;
					//返回主页面值
				case R.id.breakBtn:
					((MyTabHost)getParent()).returnToActivity(0);
					// Returns before selectedView is set, so the back button never counts as the
					// selected tab.
					return ;
				}
				selectedView = v;
			}
		}
	};
	
	/**
	 * 创建选项卡，设置指示布局和内容意图
	 */
	private void setTabIndicator(String titleString, int id, Intent intent) {
		// Each indicator is a fresh tab_style view inflated with the TabHost's context.
		View view = 
				LayoutInflater.from(mTabHost.getContext())
				.inflate(R.layout.tab_style, null);
		String idString = String.valueOf(id);
		TabSpec localTabSpec = 
				mTabHost.newTabSpec(idString).setIndicator(view).setContent
				(intent);
				mTabHost.addTab(localTabSpec);
				}
	
	/**
	 * 按键监听事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and sent to the parent tab host; every other key gets the default
		// handling.
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: //返回键
			((MyTabHost)getParent()).returnToActivity(0);
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
}
