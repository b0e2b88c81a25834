/*
 * Robolectric tests for the bottom tab bar and the new-post badge in TabHostActivity, plus the
 * double-back exit. sent reads and then clears the application's recorded broadcasts. Each call
 * therefore sees only what was broadcast since the previous call, and sent("") is used just to
 * clear. send broadcasts a badge action with a "num" extra, then passes through
 * TestSupport.waitFor before the test checks the badge.
 */
package com.drararel.astro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.drararel.astro.R;
import com.drararel.astro.TestSupport;

import java.security.Permission;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest {
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Clearing the list is what keeps each result limited to broadcasts since the previous call.
	 */
	boolean sent(String action) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		boolean found = all.stream().anyMatch(i -> action.equals(i.getAction()));
		all.clear();
		return found;
	}

	void send(String action, int num) {
		app.sendBroadcast(new Intent(action).putExtra("num", num));
		TestSupport.waitFor(action, () -> true);
	}

	/** The bottom bar switches tabs; the badge shows the count sent; tapping New with it refreshes the feed. */
	@Test
	public void tabsAndBadge() throws Exception {
		// A sign is stored before the activity starts so the feed has one to load for.
		app.getSharedPreferences("sina_prefer", Context.MODE_PRIVATE).edit().putString("ctype", "白羊座").commit();
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		Activity feed = TestSupport.openTab(tabs);
		TextView f5 = feed.findViewById(R.id.f5_toast);
		TestSupport.waitFor("the feed", () -> f5.getText().toString().startsWith("已为您加载"));
		int[] ids = { R.id.collect_layout, R.id.beautiful_layout, R.id.set_layout, R.id.new_layout };
		// Clicking ids[i] selects tab (i+1)%4: collect 1, beautiful 2, settings 3, new 0. Only the
		// collect click also broadcasts the collect refresh.
		for (int i = 0; i < 4; i++) {
			sent("");
			tabs.findViewById(ids[i]).performClick();
			assertEquals((i + 1) % 4, tabs.getTabHost().getCurrentTab());
			assertTrue(tabs.findViewById(ids[i]).isSelected());
			assertEquals(i == 0, sent("android.astro.collect.refresh"));
		}
		// Tab 0 is backed by NewSisterActivity.
		assertEquals(NewSisterActivity.class.getName(), shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec())
				.getContentAsIntent().getComponent().getClassName());
		View notice = tabs.findViewById(R.id.notice);
		assertFalse(notice.isShown());
		send("android.intent.action.astro.num", 7);
		assertTrue(notice.isShown());
		assertEquals("7", ((TextView) notice).getText());
		// The badge shows 7 and New is already current, so this tap broadcasts the refresh, hides
		// the badge and the feed reports 7 updated posts.
		tabs.findViewById(R.id.new_layout).performClick();
		assertTrue(sent("android.astro.refresh"));
		TestSupport.waitFor("the badge gone", () -> !notice.isShown());
		TestSupport.waitFor("the refreshed feed", () -> f5.getText().toString().startsWith("已为您更新7条"));
	}

	/** Rules: "new" and "gone" badges; New refreshes only when the badge shows and New is the current tab. */
	@Test
	public void badgeRules() {
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		TextView notice = tabs.findViewById(R.id.notice);
		View newTab = tabs.findViewById(R.id.new_layout);
		// No badge is showing, so tapping New sends no refresh.
		newTab.performClick();
		assertFalse(sent("android.astro.refresh"));
		send("android.intent.action.astro.new", 0);
		assertTrue(notice.isShown());
		assertEquals("new", notice.getText());
		send("android.intent.action.astro.gone", 0);
		assertFalse(notice.isShown());
		newTab.performClick();
		assertFalse(sent("android.astro.refresh"));
		send("android.intent.action.astro.num", 3);
		// Badge now shows 3, but New is not current here, so the next tap only switches back to
		// tab 0 without refreshing.
		tabs.findViewById(R.id.set_layout).performClick();
		newTab.performClick();
		assertFalse(sent("android.astro.refresh"));
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		// With the badge showing and New current, this second tap is the one that refreshes.
		newTab.performClick();
		assertTrue(sent("android.astro.refresh"));
	}

	/** Back once asks to press again; back twice leaves. */
	@Test
	public void backTwiceLeaves() {
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(tabs.dispatchKeyEvent(back));
		assertEquals(app.getString(R.string.sure_back), ShadowToast.getTextOfLatestToast());
		assertFalse(tabs.isFinishing());
		// The manager turns System.exit into a SecurityException carrying its status, so the
		// second back can be observed without ending the test JVM. The empty checkPermission lets
		// every other check pass, including removing the manager in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			tabs.dispatchKeyEvent(back);
			fail("no exit");
		} catch (SecurityException e) {
			// The second back exits with status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Besides exiting, the second back also left the activity finishing.
		assertTrue(tabs.isFinishing());
	}
}
