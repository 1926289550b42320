package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.talnora.android.followme.LaunchScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the stub server, then LaunchScreen as the launcher would,
 * lets the first sync finish and prints the screen the app reached: its activity, title and the
 * page or list it shows. Not a test: it asserts nothing, and its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LaunchScreen.class);
		Activity splash = Robolectric.buildActivity(LaunchScreen.class, launcher).setup().get();
		for (int i = 0; i < 600 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent next = shadowOf(splash).getNextStartedActivity();
		if (next == null) {
			System.out.println("The app stayed on its launch screen.");
			return;
		}
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
		print(screen.getWindow().getDecorView(), out);
		System.out.println(out);
	}

	/** Appends the texts, pages and list rows that view shows. */
	private static void print(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null ? shadowOf((WebView) view).getLastLoadDataWithBaseURL().data : "Page: " + shadowOf((WebView) view).getLastLoadedUrl();
			out.append(html.replaceAll("(?s)<(script|style|head).*?</\\1>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append('\n');
		} else if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.append("- ");
				print(list.getAdapter().getView(i, null, list), out);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), out);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
	}
}
