package com.syterio.snowmusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syterio.snowmusic.host.AppHost;
import com.syterio.snowmusic.host.AppTest;

import org.junit.Test;

public class StartTest extends AppTest {
	@Test
	public void launcherReachesMyMusicTab() throws Exception {
		Activity main = AppHost.startApp();
		AppHost.settle();
		assertTrue(main instanceof MyTabHost);
		assertTrue(((MyTabHost) main).getTabHost().getCurrentView() != null);
		Activity tab = ((MyTabHost) main).getLocalActivityManager().getCurrentActivity();
		assertEquals(NativeMusicManageActivity.class, tab.getClass());
	}
}
