/*
 * Starts the app under Robolectric as a user would (launcher activity from the manifest, the
 * Application included) against the chat server named by -Dchat.server.host/http.port/im.port
 * (defaults: this machine, 8080/7901), follows it to the screen it reaches and saves a screenshot
 * of each screen under target/screenshots/. With -Dchat.start.uid and -Dchat.start.psw it also
 * logs in through the login screen and shows the main screen. Run: mvn test -Dtest=StartApp
 */
package com.selsatec.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selsatec.chat.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity login = AppDriver.openApp();
		AppDriver.idle(500);
		screenshot(login, "1-" + login.getClass().getSimpleName());
		String uid = System.getProperty("chat.start.uid"), psw = System.getProperty("chat.start.psw");
		if (uid != null && psw != null)
		{
			Activity main = AppDriver.logIn(login, uid, psw);
			AppDriver.idle(2000);
			screenshot(main, "2-" + main.getClass().getSimpleName());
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
