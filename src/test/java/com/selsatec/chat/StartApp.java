/*
 * Starts the app under Robolectric as a user would (launcher activity from the manifest, the
 * Application included) against the chat server named by -Dchat.server.host/http.port/im.port
 * (defaults: this machine, 8080/7901), follows it to the screen it reaches and saves a screenshot
 * of each screen under target/screenshots/. With -Dchat.start.uid and -Dchat.start.psw it also
 * logs in through the login screen and shows the main screen. Run: mvn test -Dtest=StartApp
 */
package com.selsatec.chat;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.selsatec.chat.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Shadows.shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
		Activity splash = AppDriver.launch();
		AppDriver.idle(500);
		screenshot(splash, "1-launch");
		Activity login = AppDriver.followNext(splash, 15000);
		AppDriver.idle(500);
		screenshot(login, "2-" + login.getClass().getSimpleName());
		String uid = System.getProperty("chat.start.uid"), psw = System.getProperty("chat.start.psw");
		if (uid != null && psw != null)
		{
			((EditText) login.findViewById(R.id.login_form_uidEdit)).setText(uid);
			((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText(psw);
			login.findViewById(R.id.login_form_submigBtn).performClick();
			Activity main = AppDriver.followNext(login, 20000);
			AppDriver.idle(2000);
			screenshot(main, "3-" + main.getClass().getSimpleName());
		}
	}

	private static void screenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png")))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + new File(dir, name + ".png").getAbsolutePath());
	}
}
