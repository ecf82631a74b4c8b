package com.syterio.snowmusic.host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.CatalogueServer;

/**
 * Base of the app's tests: the device as the start prepares it (storage, media store, decoder,
 * proxy) and the replacement server with fresh state. Tests start the app with AppHost.startApp().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.RealTabHost.class, RealTabs.RealTabSpec.class, RealTabs.RealTabActivity.class,
		RealTabs.RealActivityGroup.class, RealTabs.RealParent.class, RealTabs.NoSandboxActivities.class })
public abstract class AppTest {
	@Before
	public void prepareHost() throws Exception {
		AppHost.startServer();
		CatalogueServer.reset();
		AppHost.prepareDevice();
	}
}
