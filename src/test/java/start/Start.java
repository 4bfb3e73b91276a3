/*
 * Runs the app's start within one test. It starts a RelayServer in a temporary folder, points the
 * app's preferences at it and opens ProjectListActivity. After letting the app work for about two
 * seconds, it lays out the screen at 480 by 800, prints its visible texts and saves it as a PNG.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanolix.app.activities.Application;
import com.quanolix.app.activities.ProjectListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import relay.RelayServer;

/** The app's start (README): the stand-in relay server, the Application and the launcher screen under Robolectric. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		File folder = Files.createTempDirectory("relay").toFile();
		// getPort() below supplies the port the server listens on, and its password must match the
		// one put into the preferences.
		RelayServer server = new RelayServer(folder, 0, "secret");
		server.start();
		// Written before the activity is built, so its start sees host, port, password and unit
		// id.
		Application.getInstance().getPreferences().edit().putString("hostname", "127.0.0.1")
				.putInt("port", server.getPort()).putString("password", "secret").putString("unit_id", "U1").apply();

		ShadowSystemClock.advanceBy(Duration.ofSeconds(20)); // past RelayClient's connect guard after boot
		ProjectListActivity activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		// Real 100 ms sleeps give other threads time, while each idle runs what they posted to the
		// main looper; 20 rounds make about 2 s.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		// The window is measured and laid out by hand at 480 by 800 so that draw has sizes to use.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Written under target, resolved to an absolute path for the message below.
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png + "; relay stand-in on port " + server.getPort());
		server.stop();
	}

	private static void printTexts(View view) {
		// Invisible or gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
