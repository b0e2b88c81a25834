/*
 * Checks favourites from both ends: collectFromFeed taps the favourite button on a feed row,
 * collectTab seeds CollectDB directly and drives the Collect tab, and collectDbRules calls
 * CollectDB on its own. Each test uses the app and db fields. The static helpers read rows only
 * from the list's attached children, so they see just the rows that are laid out, and post builds
 * a minimal item whose content text is post plus its wid, which is how those helpers find rows.
 */
package com.drararel.astro.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drararel.astro.R;
import com.drararel.astro.TestSupport;
import com.drararel.astro.bean.ListItemObject;
import com.drararel.astro.db.CollectDB;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {
	Application app = RuntimeEnvironment.getApplication();
	CollectDB db = new CollectDB(app);

	static ListItemObject post(String wid, String addtime) {
		ListItemObject p = new ListItemObject();
		p.setWid(wid);
		p.setAddtime(addtime);
		p.setContent("post" + wid);
		p.setName("name" + wid);
		p.setWidth(300);
		p.setHeight(30);
		return p;
	}

	/**
	 * Returns the first laid-out row whose content view shows content; a null content matches any
	 * child that has a content view, skipping children without one. Returns null when no attached
	 * row matches.
	 */
	static View row(ListView list, String content) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			TextView t = r.findViewById(R.id.content);
			if (t != null && (content == null || content.contentEquals(t.getText()))) {
				return r;
			}
		}
		return null;
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Only children currently laid out are read, which is why collectTab asks for a tall screen so
	 * that all posts fit.
	 */
	static List<String> contents(ListView list) {
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.content);
			if (t != null) {
				all.add(t.getText().toString());
			}
		}
		return all;
	}

	/** A feed row's favourite button stores the post ("已收藏"); a second press says it is already kept. */
	@Test
	public void collectFromFeed() throws Exception {
		// The sign preference makes the feed tab open on that sign's posts rather than on the sign
		// grid.
		app.getSharedPreferences("sina_prefer", Context.MODE_PRIVATE).edit().putString("ctype", "白羊座").commit();
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		ListView list = TestSupport.openTab(tabs).findViewById(R.id.listview);
		TestSupport.waitFor("feed rows", () -> row(list, null) != null);
		String text = rowText(row(list, null), R.id.content);
		assertEquals("收藏", rowText(row(list, text), R.id.collect));
		// With external storage unmounted the tap only toasts that the SD card is not mounted, and
		// nothing is stored.
		row(list, text).findViewById(R.id.col_layout).performClick();
		assertEquals("sd卡未挂载好", ShadowToast.getTextOfLatestToast());
		assertTrue(db.query("collectTable", true, null).isEmpty());
		TestSupport.mountSd();
		row(list, text).findViewById(R.id.col_layout).performClick();
		// the tap returns before the picture is fetched; the post is kept once it has come
		assertTrue(db.query("collectTable", true, null).isEmpty());
		// The row label switches to the collected state once the post has been stored.
		TestSupport.waitFor("已收藏", () -> "已收藏".equals(rowText(row(list, text), R.id.collect)));
		// The toast text is the collected string prefixed with a full-width space.
		assertEquals("　" + app.getString(R.string.collected), ShadowToast.getTextOfLatestToast());
		row(list, text).findViewById(R.id.col_layout).performClick();
		assertEquals("已经收藏了", ShadowToast.getTextOfLatestToast());
		List<ListItemObject> kept = db.query("collectTable", true, null);
		assertEquals(1, kept.size());
		// The content is stored URL-encoded; decoding it as UTF-8 gives back the row text.
		assertEquals(text, URLDecoder.decode(kept.get(0).getContent(), "utf-8"));
		assertTrue(kept.get(0).getImgUrl().startsWith("http://www.sample-feed.example/pic/"));
	}

	/** The Collect tab lists the kept posts newest first, reloads when the tab is pressed, and removes one. */
	@Config(qualifiers = "h1200dp")
	@Test
	public void collectTab() throws Exception {
		// The tall screen qualifier lets all four rows be laid out at once, since contents reads
		// attached children only.
		String pic = "http://www.sample-feed.example/pic/3001_2.jpg";
		// Inserted out of order; the tab lists them by addtime, newest first.
		db.insert(post("2", "2024-05-02 10:00:00"), pic);
		db.insert(post("3", "2024-05-03 10:00:00"), pic);
		db.insert(post("1", "2024-05-01 10:00:00"), pic);
		TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		tabs.findViewById(R.id.collect_layout).performClick();
		Activity tab = TestSupport.openTab(tabs);
		assertTrue(tab instanceof CollectActivity);
		ListView list = tab.findViewById(R.id.listview_collect);
		TestSupport.waitFor("3 posts", () -> contents(list).size() == 3);
		assertEquals(Arrays.asList("post3", "post2", "post1"), contents(list));
		// In the Collect tab the favourite button reads as delete, and forward, share and comment
		// are hidden.
		assertEquals(app.getString(R.string.delete), rowText(row(list, "post2"), R.id.collect));
		for (int id : new int[] { R.id.forward_layout, R.id.share_layout, R.id.comment_layout }) {
			assertEquals(View.GONE, row(list, "post2").findViewById(id).getVisibility());
		}
		db.insert(post("4", "2024-05-04 10:00:00"), pic);
		// Pressing the tab button again reloads the list from the database, so the post inserted
		// after opening shows at the top.
		tabs.findViewById(R.id.collect_layout).performClick();
		TestSupport.waitFor("the new post", () -> contents(list).size() == 4);
		assertEquals("post4", contents(list).get(0));
		// Deleting post2 removes it from the table as well as from the list, while its neighbours
		// stay.
		row(list, "post2").findViewById(R.id.col_layout).performClick();
		assertEquals(app.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor("post2 gone", () -> contents(list).equals(Arrays.asList("post4", "post3", "post1")));
		assertFalse(db.collectIsExist("2"));
		assertTrue(db.collectIsExist("3"));
	}

	/** CollectDB keeps one wid's state; delete(table, n) keeps the newest n, 0 clears. */
	@Test
	public void collectDbRules() {
		// collectIsExist answers for the given wid only, and deleteCollect removes just that wid.
		assertFalse(db.collectIsExist("7"));
		db.insert(post("7", "2024-05-01 10:00:00"), "x");
		assertTrue(db.collectIsExist("7"));
		assertFalse(db.collectIsExist("8"));
		db.deleteCollect("7");
		assertFalse(db.collectIsExist("7"));
		db.insert(new ArrayList<ListItemObject>(Arrays.asList(post("2", "2024-05-02 09:00:00"),
				post("4", "2024-05-04 09:00:00"), post("1", "2024-05-01 09:00:00"),
				post("3", "2024-05-03 09:00:00"))), "cacheTable");
		// Keeps the two newest by addtime, so of wids 1 to 4 only 4 and 3 remain, and query lists
		// them newest first.
		db.delete("cacheTable", 2);
		List<ListItemObject> left = db.query("cacheTable", true, null);
		assertEquals(2, left.size());
		assertEquals("4", left.get(0).getWid());
		assertEquals("3", left.get(1).getWid());
		// A count of 0 empties the table.
		db.delete("cacheTable", 0);
		assertTrue(db.query("cacheTable", true, null).isEmpty());
	}
}
