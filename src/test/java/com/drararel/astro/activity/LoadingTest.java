/*
 * Tests the start screen, which on a first run shows a four-page guide and on later runs shows the
 * version and then moves to the tab host. Which of the two runs depends on the flag in the scrren
 * preferences. fling calls onFling directly, while tap and doubleTap send touch events to the
 * guide layout and then advance the main looper so delayed gesture callbacks run. opensTabs reads
 * and consumes the next started activity, so each start can be seen only once.
 */
package com.drararel.astro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drararel.astro.R;
import com.drararel.astro.TestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadingTest {

	/**
	 * The velocity sign follows the direction: 300 to 20 is a 280-pixel move left with -2000, and
	 * 100 to 20 is an 80-pixel move the tests expect to be ignored.
	 */
	static void fling(Loading l, int from, int to) {
		l.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 200, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to, 200, 0), to - from < 0 ? -2000 : 2000, 0);
	}

	static void tap(Loading l) {
		View v = l.findViewById(R.id.linearLayout1);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
		// Half a second lets the single-tap confirmation, which a gesture detector holds back
		// until no second tap can follow, be delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static void doubleTap(Loading l) {
		View v = l.findViewById(R.id.linearLayout1);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
		// The second down comes 100 ms after the first lift, inside the double-tap window.
		v.dispatchTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(150, 200, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Only a finishing Loading reaches getNextStartedActivity, which removes the intent it
	 * returns, so a later call sees only a newer start.
	 */
	static boolean opensTabs(Loading l) {
		// Loading starts the tabs before it finishes, so a finishing Loading has started them.
		return l.isFinishing() && shadowOf(l).getNextStartedActivity().getComponent().getClassName()
				.equals(TabHostActivity.class.getName());
	}

	/** First run shows the four guide pages; flings move them; flinging past the last opens the tabs. */
	@Test
	public void firstRunGuide() {
		Loading l = Robolectric.buildActivity(Loading.class).setup().get();
		ViewFlipper flipper = l.findViewById(R.id.viewFlipper);
		assertEquals(4, flipper.getChildCount());
		assertTrue(flipper.isShown());
		assertFalse(l.findViewById(R.id.versionName).isShown());
		// The first run writes the flag that later runs read.
		assertTrue(l.getSharedPreferences("scrren", Context.MODE_PRIVATE).getBoolean("flag", false));
		fling(l, 300, 20);
		assertEquals(1, flipper.getDisplayedChild());
		fling(l, 20, 300);
		assertEquals(0, flipper.getDisplayedChild());
		for (int i = 1; i <= 3; i++) {
			fling(l, 300, 20);
			assertEquals(i, flipper.getDisplayedChild());
		}
		// At the last page, index 3, the tabs are not open yet; one more left fling opens them.
		assertFalse(opensTabs(l));
		fling(l, 300, 20);
		assertTrue(opensTabs(l));
	}

	/** Rules: short flings and taps before the last page do nothing; no page before the first; a tap on the last page opens the tabs, a double tap opens them once. */
	@Test
	public void guideRules() {
		Loading l = Robolectric.buildActivity(Loading.class).setup().get();
		ViewFlipper flipper = l.findViewById(R.id.viewFlipper);
		// An 80-pixel fling is too short to turn the page.
		fling(l, 100, 20);
		assertEquals(0, flipper.getDisplayedChild());
		// Right flings on the first page leave it there.
		fling(l, 20, 300);
		fling(l, 20, 300);
		fling(l, 300, 20);
		assertEquals(1, flipper.getDisplayedChild());
		// A tap on a page before the last does nothing.
		tap(l);
		assertFalse(opensTabs(l));
		fling(l, 300, 20);
		fling(l, 300, 20);
		tap(l);
		assertTrue(opensTabs(l));
		// Clearing the preferences brings the guide back for a second Loading.
		l.getSharedPreferences("scrren", Context.MODE_PRIVATE).edit().clear().commit();
		Loading twice = Robolectric.buildActivity(Loading.class).setup().get();
		for (int i = 0; i < 3; i++) {
			fling(twice, 300, 20);
		}
		doubleTap(twice);
		assertTrue(opensTabs(twice));
		// The double tap on the last page starts the tabs only once: no second intent is queued.
		assertNull(shadowOf(twice).getNextStartedActivity());
	}

	/** A later run shows the version, then opens the tabs after two seconds. */
	@Test
	public void laterRunShowsVersionThenTabs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("scrren", Context.MODE_PRIVATE).edit().putBoolean("flag", true).commit();
		long t0 = System.currentTimeMillis();
		Loading l = Robolectric.buildActivity(Loading.class).setup().get();
		TextView version = l.findViewById(R.id.versionName);
		assertTrue(version.isShown());
		assertFalse(l.findViewById(R.id.viewFlipper).isShown());
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, version.getText());
		boolean[] opened = new boolean[1];
		// waitFor runs in real time, and the check after it requires at least two seconds of
		// wall-clock time to pass before the tabs open.
		TestSupport.waitFor("the tabs", () -> opened[0] = opensTabs(l));
		assertTrue(System.currentTimeMillis() - t0 >= 2000);
	}
}
