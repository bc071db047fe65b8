package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertTrue;

import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@BeforeClass
	public static void server()
	{
		TestServer.ensureStarted();
	}

	@Test
	public void launcherOpensLoginWithoutSavedAccount()
	{
		assertTrue(AppDriver.openApp() instanceof LoginActivity);
	}
}
