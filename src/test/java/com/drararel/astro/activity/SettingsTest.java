/*
 * Robolectric tests for the settings tab. openSettings builds the tab host, switches to the
 * settings tab and returns its SisterSetActivity. click presses a button there and brings up the
 * activity that press started. UpdateTest reuses both helpers. The feedback tests poll with
 * TestSupport.waitFor because submitting completes asynchronously.
 */
package com.drararel.astro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.drararel.astro.R;
import com.drararel.astro.TestSupport;
import com.drararel.astro.bean.ListItemObject;
import com.drararel.astro.db.CollectDB;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A ClassCastException on the cast means the set_layout click did not make the settings
	 * activity the current tab.
	 */
	public static SisterSetActivity openSettings() throws Exception {
		TabHostActivity main = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		main.findViewById(R.id.set_layout).performClick();
		return (SisterSetActivity) TestSupport.openTab(main);
	}

	public static Activity click(SisterSetActivity set, int button) throws Exception {
		set.findViewById(button).performClick();
		// Under Robolectric the click only records the started intent, so the activity is created
		// and set up here from that intent.
		return TestSupport.start(shadowOf(set).getNextStartedActivity()).setup().get();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Clear cache empties cacheTable and says so; about us shows its page. */
	@Test
	public void settings() throws Exception {
		SisterSetActivity set = openSettings();
		CollectDB db = new CollectDB(set);
		ArrayList<ListItemObject> posts = new ArrayList<ListItemObject>();
		posts.add(new ListItemObject());
		// One row goes in first, so the zero count below proves the clear removed something rather
		// than reading an already empty table.
		db.insert(posts, "cacheTable");
		set.findViewById(R.id.cache).performClick();
		assertEquals(0, db.query("cacheTable", true, null).size());
		assertEquals(set.getString(R.string.cache), toast());
		Activity about = click(set, R.id.about_us);
		assertEquals("aboutus", about.getIntent().getStringExtra("operator"));
		assertEquals("http://m.sample-host.example/more_about_xingzuo.html",
				shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Offline, about us, recommend and update only say there is no network. */
	@Test
	public void settingsOffline() throws Exception {
		SisterSetActivity set = openSettings();
		// Network is cut only after the settings screen has been set up online, so only the button
		// handlers see the offline state.
		TestSupport.offline();
		for (int button : new int[] { R.id.about_us, R.id.recommend, R.id.updates }) {
			// Resetting before each press makes each assertion read the toast of this button, not
			// one left over from the previous iteration.
			ShadowToast.reset();
			set.findViewById(button).performClick();
			assertEquals(set.getString(R.string.nonet), toast());
		}
		// No button started any activity; each press ends at the toast.
		assertNull(shadowOf(set).getNextStartedActivity());
	}

	/** A sent text is thanked and the feedback screen closes. */
	@Test
	public void feedbackSent() throws Exception {
		Activity fb = click(openSettings(), R.id.feedback);
		((EditText) fb.findViewById(R.id.yijian)).setText("希望增加星座配对");
		fb.findViewById(R.id.tijiao).performClick();
		TestSupport.waitFor("the thanks", () -> fb.getString(R.string.tjyijians).equals(toast()));
		TestSupport.waitFor("the screen to close", fb::isFinishing);
	}

	/** Empty text, text the server refuses (only spaces) and no network are each told. */
	@Test
	public void feedbackRefused() throws Exception {
		Activity fb = click(openSettings(), R.id.feedback);
		// The first submit has the EditText still empty and is rejected locally, with no wait
		// needed.
		fb.findViewById(R.id.tijiao).performClick();
		assertEquals("反馈不能为空", toast());
		((EditText) fb.findViewById(R.id.yijian)).setText("   ");
		fb.findViewById(R.id.tijiao).performClick();
		// Spaces pass the local empty check, so this refusal comes back asynchronously from the
		// server.
		TestSupport.waitFor("the refusal", () -> "提交失败！".equals(toast()));
		TestSupport.offline();
		fb.findViewById(R.id.tijiao).performClick();
		assertEquals(fb.getString(R.string.jianchanet), toast());
		// None of the three failures closes the feedback screen, unlike the sent case.
		assertFalse(fb.isFinishing());
	}
}
