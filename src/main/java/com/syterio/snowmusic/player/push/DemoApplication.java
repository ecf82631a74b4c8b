/*
 * Application subclass built on FrontiaApplication; its onCreate only delegates to super.
 */
package com.syterio.snowmusic.player.push;

import com.baidu.frontia.FrontiaApplication;

public class DemoApplication extends FrontiaApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
