package com.drararel.astro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Shared by the tests and StartApp: the app's background threads post their results to the main
 * looper, which the tests run until what they wait for has happened.
 */
public final class TestSupport {

	/** Runs the main looper until cond holds; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Robolectric's TabHost keeps the tab specs but starts no tab activity: this starts the current
	 * tab's activity from the intent the tab was given and shows it in the tab content, as
	 * LocalActivityManager does on a phone.
	 */
	public static Activity openTab(TabActivity host) throws ClassNotFoundException {
		Intent intent = shadowOf(shadowOf(host.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Activity tab = start(intent).create().start().postCreate(null).resume().get();
		ViewGroup content = host.findViewById(android.R.id.tabcontent);
		content.removeAllViews();
		content.addView(tab.getWindow().getDecorView());
		return tab;
	}

	/** The activity an intent names, ready to be built. */
	public static org.robolectric.android.controller.ActivityController<? extends Activity> start(Intent intent)
			throws ClassNotFoundException {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent);
	}

	/** External storage reads "removed" under Robolectric until this. */
	public static void mountSd() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Every network the phone has reads disconnected. */
	public static void offline() {
		Context context = RuntimeEnvironment.getApplication();
		for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getAllNetworkInfo()) {
			shadowOf(info).setConnectionStatus(false);
		}
	}

	/** The texts a user sees under root, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}
}
