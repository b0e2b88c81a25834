/*
 * Exercises the feed tab, NewSisterActivity, inside the tab host under Robolectric. open stores a
 * sign preference when given one, builds the host, opens the current tab through
 * TestSupport.openTab and waits for page 1, keeping the host in a field for tests that read the
 * tab badge. waitRows counts the header as one list item, so n posts means n + 1 items, and row
 * returns the view of the first post. rules checks the pull list, the picture loader and the cache
 * order on their own, outside the feed.
 */
package com.drararel.astro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drararel.astro.R;
import com.drararel.astro.TestSupport;
import com.drararel.astro.bean.ListItemObject;
import com.drararel.astro.db.CollectDB;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	/**
	 * The host from the latest open call; watch reads the badge from it.
	 */
	private TabHostActivity host;

	/** A sign picked in the grid shows page 1 of its posts, is cached and remembered. */
	@Test
	public void pickSign() throws Exception {
		// No sign is stored yet, so the feed shows the sign grid first.
		NewSisterActivity feed = open(null);
		GridView grid = feed.findViewById(R.id.gridview);
		TestSupport.waitFor("the grid", () -> grid.getChildCount() > 0);
		// Item 0 of the grid is the sign that the second open reads back as 白羊座.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitRows(feed, 10);
		View row = row(feed);
		ImageView img = row.findViewById(R.id.main_img);
		TestSupport.waitFor("the picture", () -> img.getDrawable() instanceof BitmapDrawable);
		assertEquals(Arrays.asList("月亮姐姐", "今天 08:13:29", "白羊座的座右铭：人生苦短，先冲再说。", "转发", "收藏", "分享",
				"评论(3)"), TestSupport.visibleTexts(row));
		// Page 1 is written to cacheTable, newest first, with wid 3054 at the top.
		List<ListItemObject> cache = new CollectDB(feed).query("cacheTable", true, null);
		assertEquals(10, cache.size());
		assertEquals("3054", cache.get(0).getWid());
		// A second host opened without a sign shows the remembered sign and its posts.
		NewSisterActivity again = open(null);
		assertEquals("白羊座", ((TextView) again.findViewById(R.id.title_center_txt)).getText().toString());
		waitRows(again, 10);
	}

	/** The refresh button and a pull reload the feed; the toast line counts the new posts. */
	@Test
	public void refresh() throws Exception {
		NewSisterActivity feed = open("白羊座");
		TextView line = feed.findViewById(R.id.f5_toast);
		// The line is blanked first so each wait sees only the message produced by this reload.
		line.setText("");
		feed.findViewById(R.id.refresh_btn).performClick();
		TestSupport.waitFor("the toast line", () -> line.getText().length() > 0);
		waitRows(feed, 10);
		// With maxid set to 3042 the pull finds 4 newer posts out of 23, which the line reports.
		feed.maxid = "3042";
		line.setText("");
		// A pull 40 pixels past the header height triggers a refresh; rules shows that half the
		// height does not.
		pull(list(feed), headHeight(feed) + 40);
		TestSupport.waitFor("the toast line", () -> line.getText().length() > 0);
		assertEquals("已为您更新4条新内容，共23条", line.getText().toString());
	}

	/** Scrolling to the end of the feed appends the next page, on the main thread. */
	@Test
	public void more() throws Exception {
		NewSisterActivity feed = open("白羊座");
		CustomListView list = list(feed);
		// Position 10 is the last post of page 1, with the header at position 0.
		list.setSelection(10);
		TestSupport.waitFor("the last row", () -> list.getLastVisiblePosition() == 10);
		list.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		// The loop sleeps without running the main looper, so once the request for page 2 has
		// ended the adapter must still hold 11 items; a background thread changing the list would
		// show here.
		long end = System.currentTimeMillis() + 20000;
		while (feed.page != 2 || feed.isRequestMore) {
			assertTrue("the request for page 2", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		assertEquals("the list changed off the main thread", 11, list.getAdapter().getCount());
		// waitRows runs the main looper, which applies page 2; item 11 is its first post.
		waitRows(feed, 20);
		assertEquals("3026", ((ListItemObject) list.getItemAtPosition(11)).getWid());
	}

	/** Without a network the cached posts show, with a toast. */
	@Test
	public void offline() throws Exception {
		// The first open, online, fills the cache; the second, offline, reads the remembered sign
		// and shows the cached page with the no-network toast.
		open("白羊座");
		TestSupport.offline();
		NewSisterActivity feed = open(null);
		waitRows(feed, 10);
		assertEquals(feed.getString(R.string.nonet), ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.visibleTexts(row(feed)).contains("白羊座的座右铭：人生苦短，先冲再说。"));
	}

	/** The title button stores the sign's posts (up to 100) in the cache, with progress. */
	@Test
	public void download() throws Exception {
		NewSisterActivity feed = open("白羊座");
		ProgressBar bar = feed.findViewById(R.id.load_probar);
		feed.findViewById(R.id.title_right_btn).performClick();
		TestSupport.waitFor("the progress bar", () -> bar.getVisibility() == View.VISIBLE);
		// The wait ends once progress reaches 100, and at that moment the bar must still be below
		// its maximum.
		TestSupport.waitFor("7 posts stored", () -> bar.getProgress() >= 100);
		assertTrue("bar full at " + bar.getProgress(), bar.getProgress() < bar.getMax());
		String done = feed.getString(R.string.load_success);
		TestSupport.waitFor("the end", () -> done.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, bar.getVisibility());
		// All 23 of the sign's posts end up in the cache.
		assertEquals(23, new CollectDB(feed).query("cacheTable", true, null).size());
	}

	/** The 60-second watch sends the count of newer posts to the tab badge. */
	@Test
	public void watch() throws Exception {
		NewSisterActivity feed = open("白羊座");
		feed.maxid = "3042";
		// The private time field is set 61 seconds back so the 60-second check is due, then
		// message 4 on the private handler runs it at once; with maxid 3042 there are four newer
		// posts.
		field("time").set(feed, System.currentTimeMillis() - 61000);
		((Handler) field("handler").get(feed)).sendEmptyMessage(4);
		TextView badge = host.findViewById(R.id.notice);
		TestSupport.waitFor("the badge", () -> badge.isShown() && badge.getText().toString().equals("4"));
	}

	/** Rules: pull list header and scroll events, picture loader cache, cache newest first. */
	@Test
	public void rules() throws Exception {
		Activity a = Robolectric.setupActivity(Activity.class);
		CustomListView list = new CustomListView(a, null);
		int[] got = { 0, 0 };
		list.setOnRefreshListener(() -> got[0]++);
		list.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int state) {
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
				got[1] = total;
			}
		});
		list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		a.setContentView(list);
		TestSupport.waitFor("the list", () -> list.getChildCount() > 0);
		// The header counts as an item, so two strings give a total of 3.
		assertEquals(3, got[1]);
		View head = list.getChildAt(0);
		int h = headHeight(a);
		// Half a header's height leaves the refresh listener uncalled and the header hidden at
		// padding -h; a pull 40 pixels past h calls it once and shows the header at padding 0, and
		// onRefreshComplete hides it again.
		pull(list, h / 2);
		assertEquals(0, got[0]);
		assertEquals(-h, head.getPaddingTop());
		pull(list, h + 40);
		assertEquals(1, got[0]);
		assertEquals(0, head.getPaddingTop());
		list.onRefreshComplete();
		assertEquals(-h, head.getPaddingTop());

		AsyncImageLoader loader = new AsyncImageLoader();
		String url = "http://www.sample-feed.example/pic/3054_6.jpg";
		Drawable[] pic = { null };
		// The first call returns null because nothing is cached yet; the callback keeps the
		// drawable only on the main looper, so a callback on another thread would make the wait
		// time out.
		assertNull(loader.loadDrawable(a, url, (d, u) -> pic[0] = Looper.myLooper() == Looper.getMainLooper() ? d : null));
		TestSupport.waitFor("the picture", () -> pic[0] != null);
		// The second call returns the cached drawable itself, with no callback needed.
		assertSame(pic[0], loader.loadDrawable(a, url, null));

		CollectDB db = new CollectDB(a);
		// wid 2 has the latest day but the earliest hour, so the order 2, 3, 1 shows the query
		// sorts by the whole addtime, not by time of day.
		db.insert(new ArrayList<ListItemObject>(Arrays.asList(post("1", "2026-01-02 08:00:00"),
				post("2", "2026-01-03 07:00:00"), post("3", "2026-01-02 09:00:00"))), "cacheTable");
		List<String> wids = new ArrayList<String>();
		for (ListItemObject o : db.query("cacheTable", true, null)) {
			wids.add(o.getWid());
		}
		assertEquals(Arrays.asList("2", "3", "1"), wids);
	}

	/**
	 * Without a sign nothing is stored and no rows are awaited, so the caller decides what to wait
	 * for.
	 */
	private NewSisterActivity open(String sign) throws Exception {
		if (sign != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("sina_prefer", 0).edit()
					.putString("ctype", sign).commit();
		}
		host = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		NewSisterActivity feed = (NewSisterActivity) TestSupport.openTab(host);
		if (sign != null) {
			waitRows(feed, 10);
		}
		return feed;
	}

	private static CustomListView list(Activity a) {
		return a.findViewById(R.id.listview);
	}

	/**
	 * The list must be shown, hold n posts plus the header, have children and no pending layout,
	 * so child views are laid out when the caller reads them.
	 */
	private static void waitRows(Activity feed, int n) {
		CustomListView list = list(feed);
		TestSupport.waitFor(n + " posts", () -> list.isShown() && list.getCount() == n + 1 && list.getChildCount() > 0
				&& !list.isLayoutRequested());
	}

	/**
	 * Child index is 1 minus the first visible position: with position 0 on screen the first post
	 * is child 1, with position 1 at the top it is child 0.
	 */
	private static View row(Activity feed) {
		return list(feed).getChildAt(1 - list(feed).getFirstVisiblePosition());
	}

	/**
	 * Measures the pull header's layout unattached and unconstrained, giving the height h that
	 * rules compares with the header's top padding.
	 */
	private static int headHeight(Context c) {
		View head = LayoutInflater.from(c).inflate(R.layout.head, null);
		head.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		return head.getMeasuredHeight();
	}

	/** Drags the list down by dy in small steps and lets go. */
	private static void pull(CustomListView list, int dy) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y < 10 + dy; y += 5) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
	}

	/**
	 * Opens a private field of NewSisterActivity to reflection.
	 */
	private static Field field(String name) throws Exception {
		Field f = NewSisterActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Only wid and addtime are set, which is all the order check needs.
	 */
	private static ListItemObject post(String wid, String addtime) {
		ListItemObject o = new ListItemObject();
		o.setWid(wid);
		o.setAddtime(addtime);
		return o;
	}
}
