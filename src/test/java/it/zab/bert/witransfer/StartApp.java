/*
 * Launches the app as the launcher would and saves a PNG of what its first screen draws.
 * SystemHost stands in for the system over the chosen storage folder. The launcher activity is
 * looked up from the manifest, run through its lifecycle, and the service intents it started are
 * delivered before its decor view is drawn into a bitmap. The looper is idled both before and
 * after delivery, so that work posted by the activity and by the services has run by the time the
 * screen is drawn.
 */
package it.zab.bert.witransfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start command (see README), not a test: it plays the system's part and launches the
 * manifest's launcher activity through its lifecycle, with the device's external storage set to
 * the folder given as -Dstorage, then writes a PNG of the screen to -Dscreen (or target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		// A relative -Dstorage resolves against the working directory; making it absolute keeps
		// the printed path complete.
		File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
		storage.mkdirs();
		SystemHost host = new SystemHost(storage);
		Context context = host.app;
		// The manifest's launcher activity gives this intent, and its component names the class
		// that is loaded next.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher =
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(getMainLooper()).idle();
		// Services that the activity started only run their onStartCommand here, since nothing
		// else hands them the intents.
		host.deliver();
		shadowOf(getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// The qualifiers give a 360 by 640 dp screen at xhdpi, which is twice mdpi, so a decor
		// view that fills the window is 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(launcher.getSimpleName() + " started on " + storage + "; screen written to " + png);
	}
}
