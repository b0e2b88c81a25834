/*
 * Tests what a feed row's buttons do once the feed shows 白羊座's posts: share, comments, the full
 * picture, the author page and forwarding through sign-in to the share screen. openFeed stores the
 * sign, opens the feed tab and keeps the activity and list in fields; row finds a post by wid in
 * the adapter and scrolls it to the top so its view is child 0. Started activities are read from
 * the feed or, in the forward flow, from the application, and are then built by hand with
 * TestSupport.start. toast returns the latest toast text, so tests waiting for a repeated message
 * reset ShadowToast first.
 */
package com.drararel.astro.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drararel.astro.R;
import com.drararel.astro.TestSupport;
import com.drararel.astro.bean.ListItemObject;
import com.weibo.net.Weibo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("sina_prefer", 0);
	NewSisterActivity feed;
	ListView list;

	/** The New tab showing 白羊座's posts. */
	void openFeed() throws Exception {
		prefs.edit().putString("ctype", "白羊座").commit();
		feed = (NewSisterActivity) TestSupport.openTab(Robolectric.buildActivity(TabHostActivity.class).setup().get());
		list = feed.findViewById(R.id.listview);
		// More than one item means at least one post after the header.
		TestSupport.waitFor("rows", () -> list.isShown() && list.getCount() > 1);
	}

	/** The row of post wid, scrolled into view. */
	View row(String wid) {
		// Header items are not ListItemObject, so only posts are matched; a wid that is not found
		// fails the test.
		for (int p = 0; p < list.getCount(); p++) {
			Object o = list.getItemAtPosition(p);
			if (o instanceof ListItemObject && ((ListItemObject) o).getWid().equals(wid)) {
				int pos = p;
				list.setSelection(pos);
				TestSupport.waitFor("row " + wid, () -> list.getFirstVisiblePosition() == pos && list.getChildCount() > 0);
				// After the selection the post is the top visible row, hence child 0.
				return list.getChildAt(0);
			}
		}
		throw new AssertionError("no post " + wid);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Share sends the post's text and link to the chooser. */
	@Test
	public void share() throws Exception {
		openFeed();
		String text = ((TextView) row("3054").findViewById(R.id.content)).getText().toString();
		row("3054").findViewById(R.id.share_layout).performClick();
		// Share goes through a chooser whose EXTRA_INTENT holds the intent carrying subject and
		// text.
		Intent chooser = shadowOf(feed).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(feed.getString(R.string.share), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String sent = send.getStringExtra(Intent.EXTRA_TEXT);
		// The sent text is the post text followed by the post's detail link.
		assertTrue(sent, sent.startsWith(text) && sent.endsWith("http://www.sample-feed.example/detail/3054.html"));
	}

	/** Comments listed from the server; a post with none toasts and opens nothing. */
	@Test
	public void comments() throws Exception {
		openFeed();
		row("3054").findViewById(R.id.comment_layout).performClick();
		DetailContentActivity detail = (DetailContentActivity) TestSupport.start(shadowOf(feed).getNextStartedActivity()).setup().get();
		ListView comments = detail.findViewById(R.id.listview);
		// Post 3054 has three comments, each shown as the commenter's name with 说： followed by the
		// comment text.
		TestSupport.waitFor("comments", () -> comments.getChildCount() == 3);
		String shown = TestSupport.visibleTexts(comments).toString();
		// visibleTexts puts a name and its comment next to each other, so the list's toString
		// joins them with a comma and space.
		assertTrue(shown, shown.contains("小羊咩咩说：, 说的就是我，先冲了再说！") && shown.contains("阿杰说：, 人生苦短，同意"));
		// Post 3041 has no comments: only a toast, and no activity is started.
		row("3041").findViewById(R.id.comment_layout).performClick();
		assertEquals("暂无评论可查看", toast());
		assertNull(shadowOf(feed).getNextStartedActivity());
	}

	/** The full picture opens; with no SD card save says it failed and writes nothing; with one it writes a JPEG under drararel; with no picture loaded it fails. */
	@Test
	public void fullPicture() throws Exception {
		openFeed();
		ImageView img = row("3054").findViewById(R.id.main_img);
		TestSupport.waitFor("picture", () -> Boolean.TRUE.equals(img.getTag(R.string.bigimg)));
		// The click comes only after the row's picture has set a TRUE tag under R.string.bigimg.
		img.performClick();
		Intent intent = shadowOf(feed).getNextStartedActivity();
		assertEquals("bigimg", intent.getStringExtra("operator"));
		DetailContentActivity detail = (DetailContentActivity) TestSupport.start(intent).setup().get();
		TestSupport.waitFor("big picture", () -> detail.findViewById(R.id.image).isShown());
		// The expected file is in drararel under external storage, named after the last path
		// segment of the picture address.
		File saved = new File(Environment.getExternalStorageDirectory(), "drararel/" + Uri.parse(intent.getStringExtra("img")).getLastPathSegment());
		// External storage is not mounted yet, so saving fails and writes no file.
		detail.findViewById(R.id.title_right_button).performClick();
		TestSupport.waitFor("not saved", () -> "图片保存失败！".equals(toast()));
		assertFalse(saved.exists());
		TestSupport.mountSd();
		detail.findViewById(R.id.title_right_button).performClick();
		TestSupport.waitFor("saved", () -> toast().startsWith("图片保存成功"));
		byte[] b = Files.readAllBytes(saved.toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertTrue(b[0] == (byte) 0xFF && b[1] == (byte) 0xD8);
		String missing = "http://www.sample-feed.example/pic/3054";
		// The same intent with a picture address that has no picture; the toast is reset next so
		// the earlier failure message cannot end the wait.
		DetailContentActivity none = (DetailContentActivity) TestSupport.start(new Intent(intent).putExtra("img", missing)).setup().get();
		ShadowToast.reset();
		none.findViewById(R.id.title_right_button).performClick();
		TestSupport.waitFor("nothing to save", () -> "图片保存失败！".equals(toast()));
		// Nothing is written under the missing picture's name.
		assertFalse(new File(saved.getParentFile(), "3054").exists());
	}

	/** The author dialog's OK opens the author's page in a web view. */
	@Test
	public void authorPage() throws Exception {
		openFeed();
		row("3054").findViewById(R.id.writerName).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The author dialog names the writer; its OK button starts a page for that author.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("月亮姐姐"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(feed).getNextStartedActivity();
		assertEquals("weibo", intent.getStringExtra("operator"));
		DetailContentActivity page = (DetailContentActivity) TestSupport.start(intent).setup().get();
		assertEquals("http://m.sample-host.example/u/102.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Sign in, token kept, share screen; signed in, forward goes straight there and submit posts. */
	@Test
	public void forwardToWeibo() throws Exception {
		openFeed();
		// Position 1 is the first post; the later mid check relies on it being the post in row
		// 3054.
		ListItemObject post = (ListItemObject) list.getItemAtPosition(1);
		row("3054").findViewById(R.id.forward_layout).performClick();
		// Without a stored token the forward button starts AccountActivity through the application
		// context, so the intent is read from the application.
		Intent toAccount = shadowOf(app).getNextStartedActivity();
		AccountActivity account = (AccountActivity) TestSupport.start(toAccount).setup().get();
		WebView web = account.findViewById(R.id.accountWeb);
		// The sign-in page's client_id and redirect_uri are reused below to post the login form
		// directly.
		Uri signIn = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals("http://api.weibo.example/oauth2/authorize", signIn.toString().split("\\?")[0]);
		HttpURLConnection conn = (HttpURLConnection) new URL("http://api.weibo.example/oauth2/authorize").openConnection();
		// Redirects are not followed, so the 302's Location can be handed to the web view client
		// as the next page to load.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("userId=reader&passwd=secret&client_id=" + signIn.getQueryParameter("client_id") + "&redirect_uri="
					+ URLEncoder.encode(signIn.getQueryParameter("redirect_uri"), "utf-8")).getBytes());
		}
		assertEquals(302, conn.getResponseCode());
		// The client handles the redirect itself, stores token and tokenSecret, and starts
		// ShareActivity with the url, mid and txt extras the account screen was given.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, conn.getHeaderField("Location")));
		assertFalse(prefs.getString("token", "").isEmpty() || prefs.getString("tokenSecret", "").isEmpty());
		Intent toShare = shadowOf(account).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), toShare.getComponent().getClassName());
		for (String key : new String[] { "url", "mid", "txt" }) {
			assertEquals(toAccount.getStringExtra(key), toShare.getStringExtra(key));
		}
		// Now signed in, a second forward goes straight to the share screen with the post's mid.
		row("3054").findViewById(R.id.forward_layout).performClick();
		toShare = shadowOf(app).getNextStartedActivity();
		assertEquals(post.getMid(), toShare.getStringExtra("mid"));
		ShareActivity share = (ShareActivity) TestSupport.start(toShare).setup().get();
		// The share text starts as the post content, and submitting it ends with the send_sucess
		// toast.
		assertEquals(post.getContent(), ((EditText) share.findViewById(R.id.share_text)).getText().toString());
		ImageView pic = share.findViewById(R.id.share_img);
		TestSupport.waitFor("picture", () -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap() != null);
		share.findViewById(R.id.title_right_button).performClick();
		TestSupport.waitFor("sent", () -> share.getString(R.string.send_sucess).equals(toast()));
	}

	/** Rules: the text is cut at 100 chars; a token the server refuses, or no connection, says send_failed. */
	@Test
	public void shareScreenRules() throws Exception {
		// A token the server refuses is stored before the share screen reads it.
		prefs.edit().putString("token", "refused").putString("tokenSecret", "s").commit();
		Weibo.getInstance().setAccessToken(null);
		// 150 copies of one character; the screen keeps the first 100 and adds three dots, 103
		// characters in all.
		String txt = new String(new char[150]).replace('\0', '星');
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
				new Intent(app, ShareActivity.class).putExtra("txt", txt).putExtra("mid", "1")).setup().get();
		assertEquals(txt.substring(0, 100) + "...", ((EditText) share.findViewById(R.id.share_text)).getText().toString());
		share.findViewById(R.id.title_right_button).performClick();
		TestSupport.waitFor("refused", () -> share.getString(R.string.send_failed).equals(toast()));
		ShadowToast.reset();
		// Binding port 0 picks a free port, and closing the socket leaves it with no listener;
		// using that port as the HTTP proxy makes the send fail to connect.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed));
		try {
			share.findViewById(R.id.title_right_button).performClick();
			TestSupport.waitFor("unreachable", () -> share.getString(R.string.send_failed).equals(toast()));
		} finally {
			// The proxy properties hold for the whole JVM, so they are cleared even when the wait
			// fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// After a failed send the loading view is hidden.
		assertEquals(View.GONE, share.findViewById(R.id.share_loading).getVisibility());
	}

	/** Offline: forward, comments and share only toast nonet. */
	@Test
	public void offlineActions() throws Exception {
		openFeed();
		// The row is found while still online, before the network is switched off.
		View row = row("3054");
		TestSupport.offline();
		for (int id : new int[] { R.id.forward_layout, R.id.comment_layout, R.id.share_layout }) {
			// The toast is reset on each pass so every button has to raise the no-network message
			// itself.
			ShadowToast.reset();
			row.findViewById(id).performClick();
			assertEquals(feed.getString(R.string.nonet), toast());
		}
		// No activity is started, neither from the feed nor from the application.
		assertNull(shadowOf(feed).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
