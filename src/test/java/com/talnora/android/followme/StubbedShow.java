package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/**
 * What every test shares: the stub server, fresh app state before each test (the app keeps its
 * database handles in statics, which outlive a Robolectric test), and ways to wait for work that
 * runs off the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedShow {

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void reset() throws Exception {
		StubServer.reset();
		FMDatabase.resetDatabase();
		if (UserDatabase.database != null) {
			UserDatabase.database.close();
			UserDatabase.database = null;
		}
	}

	/** Runs the main looper until done (20 s at most). */
	static void idleUntil(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Downloads the seed show as the app's first sync does. */
	static void sync() throws Exception {
		final boolean[] done = { false };
		SyncEngine.sync(RuntimeEnvironment.getApplication(), () -> done[0] = true, false);
		idleUntil(() -> done[0]);
	}

	static LaunchScreen launch(String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LaunchScreen.class);
		for (String extra : extras) {
			i.putExtra(extra, true);
		}
		return Robolectric.buildActivity(LaunchScreen.class, i).setup().get();
	}

	/** Starts a screen with the given intent, as the screen before it would. */
	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** The screen that activity started next, started for real. */
	static Activity next(Activity activity) throws Exception {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent i = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/** The first dialog other than the sync's progress dialog. */
	static AlertDialog dialog() throws Exception {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void changeShow(String key, Object value) throws Exception {
		JSONObject show = new JSONObject(StubServer.show);
		show.put(key, value);
		StubServer.show = show.toString();
	}
}
