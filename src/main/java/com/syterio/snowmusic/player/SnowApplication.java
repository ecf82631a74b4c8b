/*
 * Application subclass that adds nothing of its own to FrontiaApplication's startup.
 */
package com.syterio.snowmusic.player;

import com.baidu.frontia.FrontiaApplication;

/**
 * 应用全局对象
 */
public class SnowApplication extends FrontiaApplication {
	
	@Override  
	public void onCreate() {  
	    super.onCreate();  
	    
	}  
	
}
