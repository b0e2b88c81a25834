/*
 * Drives the beautiful tab end to end under Robolectric: open() builds the tab host, clicks the
 * tab, starts its activity through TestSupport.openTab and waits for the first ten rows, and each
 * test then works on the shared tab and lv fields. Paging is triggered by scrollToEnd, which moves
 * the list to its last row and then reports an idle scroll state, while rows(n) waits for the data
 * row count to settle. clickRow turns a tap on the first row's picture into the intent for the
 * item page, which the web tests then build themselves with TestSupport.start.
 */
package com.drararel.astro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;

import com.drararel.astro.R;
import com.drararel.astro.TestSupport;
import com.drararel.astro.db.CollectDB;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BeautifulTest {
	/**
	 * Tag of the first row's picture view; clickRow and beautifulTab find that view with
	 * findViewWithTag, so it has to match the first item's picture address.
	 */
	static final String PIC = "http://www.shop.example/pic/5101.jpg";
	/**
	 * ITEM1 is the page the first row opens; ITEM2 is only used as a link followed from inside
	 * that page.
	 */
	static final String ITEM1 = "http://www.shop.example/item/5101.html", ITEM2 = "http://www.shop.example/item/5102.html";
	BeautifulSister tab;
	CustomListView lv;

	/**
	 * The tab is clicked before openTab because openTab starts whichever tab is current at that
	 * moment.
	 */
	void open() throws Exception {
		TabHostActivity main = Robolectric.buildActivity(TabHostActivity.class).setup().get();
		main.findViewById(R.id.beautiful_layout).performClick();
		tab = (BeautifulSister) TestSupport.openTab(main);
		lv = tab.findViewById(R.id.listview_beautiful);
		rows(10);
	}

	/**
	 * Header views are subtracted, so n counts data rows only; the wait needs an exact match, so a
	 * load that overshoots n times out instead of passing.
	 */
	void rows(int n) {
		TestSupport.waitFor(n + " rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getHeaderViewsCount() == n);
	}

	/**
	 * setSelection moves the list without any scroll-state change, so the idle state is reported
	 * by hand afterwards; the tests rely on that call, made with the end in view, to request the
	 * next page.
	 */
	void scrollToEnd() {
		lv.setSelection(lv.getCount() - 1);
		TestSupport.waitFor("the end in view", () -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		lv.onScrollStateChanged(lv, OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Returns the intent the row tap started, or null when the tap started nothing.
	 */
	Intent clickRow() {
		TestSupport.waitFor("the first row", () -> lv.findViewWithTag(PIC) != null);
		((View) lv.findViewWithTag(PIC)).performClick();
		return shadowOf(tab).getNextStartedActivity();
	}

	/** Page 1 with pictures, kept in the database; scrolling to the end appends page 2. */
	@Test
	public void beautifulTab() throws Exception {
		open();
		// The wait ends only once the picture view holds a BitmapDrawable, that is, once a decoded
		// picture has been set on it.
		TestSupport.waitFor("a picture", () -> {
			ImageView pic = lv.findViewWithTag(PIC);
			return pic != null && pic.getDrawable() instanceof BitmapDrawable;
		});
		assertTrue(TestSupport.visibleTexts(lv).contains("春季碎花连衣裙"));
		// Ten entries in beautifulTable show that the first page is stored.
		assertEquals(10, DatabaseUtils.queryNumEntries(new CollectDB(tab).getReadableDatabase(), "beautifulTable"));
		scrollToEnd();
		rows(20);
	}

	/** Past the last page a toast; the refresh button and pull-down start again from page 1, and the end asks for page 2 again. */
	@Test
	public void beautifulEndAndRefresh() throws Exception {
		open();
		scrollToEnd();
		rows(20);
		scrollToEnd();
		// Pages hold 10, 10 and 3 rows, 23 in all; the next request finds nothing and only toasts
		// that there is no more data.
		rows(23);
		scrollToEnd();
		TestSupport.waitFor("no more", () -> "暂无更多数据可浏览".equals(ShadowToast.getTextOfLatestToast()));
		// The table still has 10 entries after three pages, so only the first page is written to
		// the database.
		assertEquals(10, DatabaseUtils.queryNumEntries(new CollectDB(tab).getReadableDatabase(), "beautifulTable"));
		// The refresh button drops back to page 1's ten rows, and the next scrollToEnd yields 20
		// again, so the page counter was reset.
		tab.findViewById(R.id.refresh_btn).performClick();
		rows(10);
		scrollToEnd();
		rows(20);
		// Position 1 is the first data row, with the header at 0; the pull-down below needs the
		// list at its top.
		lv.setSelection(1);
		TestSupport.waitFor("the top", () -> lv.getFirstVisiblePosition() == 1);
		// A drag from y 0 to 600 in 50-pixel steps, with each event time equal to y, then a lift
		// at 600; this pull-down reloads page 1.
		for (int y = 0; y <= 600; y += 50) {
			lv.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 650, MotionEvent.ACTION_UP, 10, 600, 0));
		rows(10);
		scrollToEnd();
		rows(20);
	}

	/** Rules: a refresh that got nothing ends its progress with "暂无新内容"; a load appends the page it got. */
	@Test
	public void beautifulLoadResults() throws Exception {
		open();
		tab.progressbar.setVisibility(View.VISIBLE);
		// onPostExecute is called straight on the test thread, so no network result is involved;
		// idling the main looper runs anything it posted.
		tab.new RefreshBeautifulTask().onPostExecute(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, tab.progressbar.getVisibility());
		assertEquals("暂无新内容", ShadowToast.getTextOfLatestToast());
		// position is set to the ten rows already shown before a one-item page is delivered, and
		// that item is then found at index 10 of beautifulList.
		tab.position = 10;
		tab.new LoadBeautifulTask().onPostExecute(new JSONObject("{\"GoodsList\":[{\"NumIid\":\"5901\",\"Title\":\"新到手链\",\"PicUrl\":\""
				+ PIC + "\",\"ClickUrl\":\"" + ITEM1 + "\",\"Width\":\"300\",\"Height\":\"200\"}]}"));
		rows(11);
		assertEquals("新到手链", tab.beautifulList.get(10).get("title"));
	}

	/** A row's picture opens its page; back, next, refresh, and back past the first page closes; an alert closed with back lets the page go on. */
	@Test
	public void shopPage() throws Exception {
		open();
		Activity web = TestSupport.start(clickRow()).setup().get();
		WebView view = web.findViewById(R.id.beautifulWeb);
		ShadowWebView sv = shadowOf(view);
		assertEquals(ITEM1, sv.getLastLoadedUrl());
		// Each loaded page is pushed onto the shadow's history so back and next have entries to
		// move through.
		sv.pushEntryToHistory(ITEM1);
		// true means the client handled the link itself, which it did by loading ITEM2.
		assertTrue(sv.getWebViewClient().shouldOverrideUrlLoading(view, ITEM2));
		assertEquals(ITEM2, sv.getLastLoadedUrl());
		sv.pushEntryToHistory(ITEM2);
		View pre = web.findViewById(R.id.pre_btn), next = web.findViewById(R.id.next_btn);
		// At the newest history entry the next button is disabled.
		assertFalse(next.isEnabled());
		pre.performClick();
		assertEquals(ITEM1, view.getUrl());
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals(ITEM2, view.getUrl());
		assertFalse(next.isEnabled());
		web.findViewById(R.id.refresh_btn).performClick();
		assertEquals(1, sv.getReloadInvocations());
		// The first back press moves from ITEM2 to ITEM1 and keeps the page open; the second, on
		// the first entry, finishes the activity.
		pre.performClick();
		assertFalse(web.isFinishing());
		pre.performClick();
		assertTrue(web.isFinishing());
		// The alert is reported as handled; cancelling its dialog with back cancels the JsResult
		// so the page's script can go on.
		JsResult alert = new JsResult(null);
		assertTrue(sv.getWebChromeClient().onJsAlert(view, ITEM2, "已加入购物车", alert));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alert).wasCancelled());
	}

	/** Offline the dialog opens the WiFi settings, coming back loads the page; close finishes. */
	@Test
	public void shopPageOffline() throws Exception {
		open();
		// The row is clicked while still online; only the item page is started offline.
		Intent intent = clickRow();
		TestSupport.offline();
		Activity web = TestSupport.start(intent).setup().get();
		ShadowWebView sv = shadowOf((WebView) web.findViewById(R.id.beautifulWeb));
		assertNull(sv.getLastLoadedUrl());
		// The offline dialog's positive button starts the WiFi settings screen for a result, and a
		// RESULT_OK from it makes the page load ITEM1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult wifi = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
		shadowOf(web).receiveResult(wifi.intent, Activity.RESULT_OK, null);
		assertEquals(ITEM1, sv.getLastLoadedUrl());
		web.findViewById(R.id.main_btn).performClick();
		assertTrue(web.isFinishing());
	}
}
