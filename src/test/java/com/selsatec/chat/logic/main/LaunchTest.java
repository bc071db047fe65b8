package com.selsatec.chat.logic.main;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;

import com.selsatec.chat.testing.AppDriver;
import com.selsatec.chat.testing.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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
		Shadows.shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
		Activity splash = AppDriver.launch();
		Activity next = AppDriver.followNext(splash, 10000);
		assertTrue(next instanceof LoginActivity);
	}
}
