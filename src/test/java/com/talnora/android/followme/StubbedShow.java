package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.talnora.android.followme.tristar_aua11.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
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
 * database handles in statics, which outlive a Robolectric test), screens stopped after each test
 * (so their timers can't post work into later tests), and ways to wait for work that runs off the
 * main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedShow {
	static final String FILES = "http://m.mobile-guide.example/aua11/files/";

	/** The screens this test started and hasn't stopped. */
	final Set<Activity> started = new HashSet<>();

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
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) {
				started.add(activity);
			}

			public void onActivityStopped(Activity activity) {
				started.remove(activity);
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** Stops the screens still started, so that their own onStop cancels their timers. */
	@After
	public void stopScreens() {
		for (Activity screen : new ArrayList<>(started)) {
			new Instrumentation().callActivityOnStop(screen);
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

	/** The dialog on screen, other than the sync's progress dialog. */
	static AlertDialog dialog() throws Exception {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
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

	/** The dashboard, as LaunchScreen opens it after the first sync. */
	static Activity dashboard() throws Exception {
		return next(launch("no_delay"));
	}

	/** Follows an app link from a screen, as its page or button does, and starts the screen it opens. */
	static Activity open(Activity from, String link) throws Exception {
		FMUriLauncher.launchUri(from, Uri.parse(link));
		return next(from);
	}

	/** Row pos of a list screen, laid out. */
	static View view(ListActivity list, int pos) {
		ListView lv = list.getListView();
		shadowOf(lv).populateItems();
		return lv.getChildAt(pos);
	}

	/** Clicks row pos of a list screen and starts the screen it opens. */
	static Activity row(ListActivity list, int pos) throws Exception {
		ListView lv = list.getListView();
		lv.performItemClick(view(list, pos), pos, lv.getItemIdAtPosition(pos));
		return next(list);
	}

	/** Presses button index of the screen's action bar (right buttons from 0, as ActionBar numbers them). */
	static void press(Activity screen, int index) {
		ViewGroup bar = (ViewGroup) screen.findViewById(R.id.action_bar);
		ViewGroup right = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
		right.getChildAt(right.getChildCount() - 1 - index).performClick();
	}

	/** The screen's web view (R.id.webview, as HTMLView and the map screens lay it out). */
	static WebView webView(Activity page) {
		return (WebView) page.findViewById(R.id.webview);
	}

	/** The HTML the screen's web view was given. */
	static String html(Activity page) {
		return shadowOf(webView(page)).getLastLoadDataWithBaseURL().data;
	}

	/** A tap on a link of the page, as the WebView hands it to the screen's client. */
	static void tap(Activity page, String url) {
		shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
	}
}
