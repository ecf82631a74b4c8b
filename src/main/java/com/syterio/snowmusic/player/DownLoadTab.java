/*
 * Shows a two-tab screen for finished and in-progress downloads, with a pair of custom buttons
 * instead of the tab widget's own indicators. onCreate builds the tabs and wires the buttons; each
 * click on the other button refreshes both count labels, slides the old tab view out and the new
 * one in, and swaps the highlight colours. The header back button and the hardware back key both
 * hand control to the parent MyTabHost through returnToActivity(0). The two buttons are also
 * published through static fields that share the instance fields' objects.
 */
package com.syterio.snowmusic.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.syterio.snowmusic.db.DatabaseUtil;
import com.syterio.snowmusic.entity.AnimaAccess;
import com.syterio.snowmusic.player.http.GlobalValue;

/**
 * 下载
 * @ClassName:DownLoadTab
 */
public class DownLoadTab   extends MyTabHost  {

    /**
     * Holds the button whose tab is showing; it starts as downLoadOver because tab 0 is the first
     * tab added.
     */
    private View selectedView;
    private TabHost mTabHost;
    private Intent mIntent1 ,mIntent2;
    private Button downLoadOver,downLoadIng;
    /**
     * Set in init to the same buttons as the instance fields; being static, they point at the
     * buttons of the most recently created instance.
     */
    public static Button DownLoadOver,DownLoadIng;
    private  ImageButton  breakBtn;
    /**
     * Tab indexes follow the order of addTab calls in init: mIntent1 becomes tab 0 and mIntent2
     * tab 1.
     */
    private final int TAB_1=0,TAB_2=1;
    private AnimaAccess mAnimaAccess;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.download_tab);
		init();
		// Created after init, so it is still null while init runs; only the click handler uses it,
		// and clicks arrive later.
		mAnimaAccess = new AnimaAccess(DownLoadTab.this);
    }
    
    private void init() {
		mTabHost = this.getTabHost();
		downLoadOver = (Button)findViewById(R.id.firstBtn);
		downLoadIng = (Button)findViewById(R.id.secondBtn);
		breakBtn = (ImageButton)findViewById(R.id.head_break);
		downLoadOver.setOnClickListener(onClickListener);				
		downLoadIng.setOnClickListener(onClickListener);
		breakBtn.setOnClickListener(onClickListener);
		selectedView = downLoadOver;
		
		mIntent1 = new Intent(DownLoadTab.this, DownLoadOverActivity.class);
		mIntent2 = new Intent(DownLoadTab.this, DownLoadIng2Activity.class);
		mIntent1.putExtra("mIntent1", true);
		mIntent2.putExtra("mIntent2", true);
		
		// The tags "1" and "2" only name the tabs; switching uses the indexes 0 and 1 from TAB_1
		// and TAB_2.
		setTabIndicator("", 1, mIntent1);
		setTabIndicator("", 2, mIntent2);	
		
		DownLoadOver= downLoadOver;
		DownLoadIng = downLoadIng;
		updateDownMsg();
		downLoadOver.setTextColor(getResources().getColor(R.color.white));
		
			
	}
    
    /**
     * Builds labels such as "下载中(3)" from the live download manager's size and "已下载(5)" from the
     * database count. Both texts are built before either is set, so if either lookup throws, both
     * labels keep their old text.
     */
    private void updateDownMsg(){
    	DatabaseUtil databaseUtil = new DatabaseUtil(this);
    	try {
    		String strDownding = "下载中("+GlobalValue.g_DownloadManager.getSize()+")";    
    		String strDownOver = "已下载("+databaseUtil.getDownloadSize()+")";
    		downLoadIng.setText(strDownding);
    		downLoadOver.setText(strDownOver);
		} catch (Exception e) {}
    }
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A click on the button that is already selected does nothing. The back button returns
			// before selectedView is updated, so it never becomes the selected view.
			if(selectedView != v){
				// Counts are re-read on every switch, so the labels track downloads that started
				// or finished meanwhile.
				updateDownMsg();
				//改变ListView显示,对卡片进行响应
				int animTime = 300;
				switch (v.getId()) {
				case R.id.firstBtn:
					downLoadOver.setBackgroundResource(R.drawable.online_menu_bg);
					downLoadIng.setBackgroundResource(R.drawable.btn_bg_1);
					// The outgoing view is animated before setCurrentTab, and getCurrentView is
					// called again afterwards to animate the incoming view; the second tab's case
					// uses the mirrored argument pairs.
					mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(0, 1, 0, 0, animTime, false));
					mTabHost.setCurrentTab(TAB_1);
					mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(-1, 0, 0, 0, animTime, false));
					downLoadOver.setTextColor(getResources().getColor(R.color.white));
					downLoadIng.setTextColor(getResources().getColor(R.color.black));
									
					break;
				case R.id.secondBtn:
					downLoadIng.setBackgroundResource(R.drawable.online_menu_bg);
					downLoadOver.setBackgroundResource(R.drawable.btn_bg_1);
					mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(0, -1, 0, 0, animTime, false));
					mTabHost.setCurrentTab(TAB_2);
					mTabHost.getCurrentView().startAnimation(mAnimaAccess.moveAnimationSelf(1, 0, 0, 0, animTime, false));
					downLoadOver.setTextColor(getResources().getColor(R.color.black));
					downLoadIng.setTextColor(getResources().getColor(R.color.white));
					break;
				case R.id.head_break:
					((MyTabHost)getParent()).returnToActivity(0);
					return;
				default:
					break;
				}
				selectedView = v;
			}
		}
	};
    
    //返回键响应
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true after handing control to the parent; every other key
		// keeps the default handling.
		boolean nReturnValue = false; 
		switch(keyCode){
		
		case KeyEvent.KEYCODE_BACK:
				((MyTabHost)getParent()).returnToActivity(0);
				nReturnValue = true; 
			break;
		default:
			nReturnValue = super.onKeyDown(keyCode, event);
			break;
		}
		return nReturnValue;
	}
    
	//设置显示
	private void setTabIndicator(String titleString, int nId, Intent intent) {
		View view = LayoutInflater.from(mTabHost.getContext()).inflate(R.layout.tab_style, null);
		// The numeric id becomes the tab's string tag.
		String idString = String.valueOf(nId);
		TabHost.TabSpec localTabSpec = mTabHost.newTabSpec(idString).setIndicator(view).setContent(intent);
		mTabHost.addTab(localTabSpec);
	}
}
