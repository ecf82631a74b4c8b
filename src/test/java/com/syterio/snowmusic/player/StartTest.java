package com.syterio.snowmusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;

import com.syterio.snowmusic.host.AppHost;
import com.syterio.snowmusic.host.RealTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class,
		RealTabs.RealActivityGroup.class, RealTabs.NoSandboxActivities.class })
public class StartTest {
	@Test
	public void launcherReachesMyMusicTab() throws Exception {
		AppHost.startServer();
		AppHost.prepareDevice();
		Activity main = AppHost.startApp();
		AppHost.settle();
		assertTrue(main instanceof MyTabHost);
		TabHost tabs = ((MyTabHost) main).getTabHost();
		assertTrue(tabs.getCurrentView() != null);
		Activity tab = ((MyTabHost) main).getLocalActivityManager().getCurrentActivity();
		assertEquals(NativeMusicManageActivity.class, tab.getClass());
	}
}
