package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jalvirix.wscam.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host (README: mvn test -Dtest=AppStart): starts the DVR
 * stand-in and saves it as a device, starts the launcher activity from the manifest's launcher
 * intent, lets the splash pass, and prints what the next screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		try (DvrStandIn dvr = new DvrStandIn("4B01C2D3", "admin", "admin", 4, true)) {
			MyApp app = (MyApp) RuntimeEnvironment.getApplication();
			app.saveDevice("127.0.0.1", "admin", "admin", String.valueOf(dvr.port()), "P", false,
					"localhost", false, "127.0.0.1", false, 1, 1, 1, 0);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity splash = Robolectric.buildActivity(
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
					.setup().get();
			System.out.println("Started " + splash.getLocalClassName() + " from the launcher intent");
			Intent next = null;
			for (int waited = 0; next == null && waited < 10000; waited += 100) {
				Thread.sleep(100);
				next = shadowOf(splash).getNextStartedActivity();
			}
			Activity screen = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Splash finished: " + splash.isFinishing() + "; now showing "
					+ screen.getLocalClassName() + " (" + screen.getTitle() + "):");
			ListView list = (ListView) screen.findViewById(com.jalvirix.wscam.R.id.listView1);
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  " + list.getItemAtPosition(i));
			}
		}
	}
}
