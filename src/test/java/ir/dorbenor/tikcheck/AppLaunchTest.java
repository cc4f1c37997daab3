/*
 * Resolves the app's launch intent and checks that it names LoginActivity, then builds that
 * activity and checks that the sign-in button exists. It then renders the whole window into a
 * 1080x1920 bitmap. ApiHelper reads the base-URL property on each call, so the property is set
 * before the activity starts.
 */
package ir.dorbenor.tikcheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ir.dorbenor.tikcheck.stub.BackendStub;
import ir.dorbenor.tikcheck.utils.ApiHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Starts the app in its host here: the manifest's launcher activity, against the backend stand-in (or the server
 * that -Dtikcheck.api.base_url names), and saves its screen as target/app-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunchTest
{
	@Test
	public void launcherShowsSignInScreen() throws Exception
	{
		// BackendStub starts only when no address is given; the number it returns becomes the
		// port, and the address ends in a slash as Retrofit base URLs require.
		if (System.getProperty(ApiHelper.BASE_URL_PROPERTY) == null)
			System.setProperty(ApiHelper.BASE_URL_PROPERTY, "http://127.0.0.1:" + BackendStub.start(0) + "/");
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull(launch);
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertNotNull(activity.findViewById(R.id.login_signInButton));
		View root = activity.getWindow().getDecorView().getRootView();
		// Measuring and laying out by hand at the bitmap's exact size gives the capture a fixed
		// size that does not depend on the emulated screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// This lets the write succeed when target does not exist yet; its result is ignored.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/app-screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BackendStub.stop();
	}
}
