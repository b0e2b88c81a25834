/*
 * Robolectric tests for app downloads through DownloadServer, for the self-update reached from
 * settings and for the weekly message notification. posted lists every notification, and text
 * renders one by applying its content view. watch pumps the main looper, collecting each distinct
 * notification text in the order first seen, until the newest one contains a target phrase.
 * recommend opens the recommend list, and download clicks a row's button and returns the service
 * intent this started. tapOpensInstaller fires a notification's tap and checks the installer
 * intent that results.
 */
package com.lorremex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.drararel.astro.R;
import com.drararel.astro.TestSupport;
import com.drararel.astro.activity.Loading;
import com.drararel.astro.activity.SettingsTest;
import com.drararel.astro.activity.SisterSetActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	Application app = RuntimeEnvironment.getApplication();

	List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	String text(Notification n) {
		// The RemoteViews are applied to build real views so their visible texts can be read and
		// joined with spaces.
		return String.join(" ", TestSupport.visibleTexts(n.contentView.apply(app, null)));
	}

	/**
	 * Gives up after 20 seconds and reports what it saw. It runs one main-looper task per pass and
	 * sleeps 10 ms when the looper is idle, so background download threads get time to post.
	 */
	List<String> watch(String until) throws InterruptedException {
		List<String> seen = new ArrayList<String>();
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Only the newest distinct text is tested, e.g. waiting, then progress, then success ends
		// the loop once the success text is the last recorded.
		while (seen.isEmpty() || !seen.get(seen.size() - 1).contains(until)) {
			assertTrue("waiting for " + until + ", saw " + seen, System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
			for (Notification n : posted()) {
				String t = text(n);
				if (!seen.contains(t)) {
					seen.add(t);
				}
			}
		}
		return seen;
	}

	ListView recommend() throws Exception {
		Activity rec = SettingsTest.click(SettingsTest.openSettings(), R.id.recommend);
		ListView list = rec.findViewById(R.id.recommend_list);
		// The list is ready once four rows are laid out.
		TestSupport.waitFor("the apps", () -> list.getChildCount() == 4);
		return list;
	}

	Intent download(ListView list) {
		return download(list, 0);
	}

	Intent download(ListView list, int row) {
		list.getChildAt(row).findViewById(R.id.re_item_button).performClick();
		// Returns null when the click started no service, as in the no-SD case.
		return shadowOf((Activity) list.getContext()).getNextStartedService();
	}

	/** Tapping the shown notification that names apk: the installer opened for it, and the notification gone. */
	void tapOpensInstaller(File apk) throws Exception {
		// The last notification naming the file wins. If none names it, tapped stays null and the
		// send below fails the test.
		Notification tapped = null;
		for (Notification n : posted()) {
			if (text(n).contains(apk.getName())) {
				tapped = n;
			}
		}
		tapped.contentIntent.send();
		// Idling lets the pending intent's activity start be recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The tapped notification is removed once it has been used.
		assertTrue(posted().stream().noneMatch(n -> text(n).contains(apk.getName())));
	}

	/** The apps with icons; a row's download runs in DownloadServer: waiting, progress, success, the file; each success tap installs its own file. */
	@Test
	public void recommendDownload() throws Exception {
		ListView list = recommend();
		// The icon counts as loaded only once it is a decoded bitmap 120 pixels wide.
		TestSupport.waitFor("an icon", () -> list.getChildAt(0).findViewById(R.id.re_item_icon).getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) list.getChildAt(0).findViewById(R.id.re_item_icon).getBackground()).getBitmap().getWidth() == 120);
		assertEquals("星座运势日历", ((TextView) list.getChildAt(0).findViewById(R.id.re_item_text)).getText().toString());
		TestSupport.mountSd();
		Intent start = download(list);
		// The service is created once and onStartCommand is called by hand, so the same instance
		// later receives the second row's intent with start id 2.
		ServiceController<DownloadServer> service = Robolectric.buildService(DownloadServer.class, start).create();
		service.get().onStartCommand(start, 0, 1);
		List<String> seen = watch("下载成功，点击安装");
		assertEquals("等待下载星座运势日历", seen.get(0));
		assertTrue(seen.toString(), seen.get(1).startsWith("正在下载星座运势日历"));
		// The downloaded file, 36 KB, lands in the directory passed in the apkPath extra.
		assertEquals(36 * 1024, new File(start.getStringExtra("apkPath"), "star_calendar.apk").length());
		// After the first download the service stopped itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		Intent second = download(list, 1);
		service.get().onStartCommand(second, 0, 2);
		// Both success notifications stay posted at once.
		TestSupport.waitFor("two successes", () -> posted().stream().filter(n -> text(n).contains("下载成功")).count() == 2);
		// Tapping the second one first shows each notification opens its own file, not the latest
		// download.
		tapOpensInstaller(new File(second.getStringExtra("apkPath"), "daily_smile.apk"));
		tapOpensInstaller(new File(start.getStringExtra("apkPath"), "star_calendar.apk"));
	}

	/** Without SD card the row says so; a bad url gives the failure notification. */
	@Test
	public void recommendFailures() throws Exception {
		ListView list = recommend();
		// The SD card is not mounted by default, so no service starts and the row shows a dialog
		// once the looper idles.
		assertNull(download(list));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您的SD卡未挂载好", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		TestSupport.mountSd();
		// The url extra is replaced before the service reads the intent.
		Intent start = download(list).putExtra("url", "http://api.service.example/apk/gone.apk");
		Robolectric.buildService(DownloadServer.class, start).create().get().onStartCommand(start, 0, 1);
		watch("下载失败，请重新下载");
	}

	/** No SD card: the card dialog. Version 2 offered: the dialog, yes downloads, the success broadcast opens the installer; an address with a query keeps the file's name. */
	@Test
	public void update() throws Exception {
		SisterSetActivity set = SettingsTest.openSettings();
		set.findViewById(R.id.updates).performClick();
		// The version check answers asynchronously.
		TestSupport.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(set.getString(R.string.update_title), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("星座姐姐2.0来了"));
		// Accepting without an SD card leads to the card dialog instead of a download.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog sd = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(set.getString(R.string.sd_message), shadowOf(sd).getMessage().toString());
		TestSupport.mountSd();
		set.findViewById(R.id.updates).performClick();
		// Waits until a dialog other than the card dialog is the latest one.
		TestSupport.waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != sd);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		watch("下载成功，点击安装");
		File apk = new File(Environment.getExternalStorageDirectory(), "elves/astro_v2.apk");
		assertEquals(48 * 1024, apk.length());
		tapOpensInstaller(apk);
		// Deleting the file makes the next length check prove a fresh download.
		apk.delete();
		// The query string is not kept in the file name, so this saves to the same astro_v2.apk.
		new UpdateUtils(set).downloadApk(apk.getParent(), "http://api.update-service.example/apk/astro_v2.apk?from=android&version=1");
		watch("下载成功，点击安装");
		assertEquals(48 * 1024, apk.length());
		tapOpensInstaller(apk);
	}

	/** With version 2 installed there is no update. */
	@Test
	public void noUpdate() throws Exception {
		// The installed version now equals the offered version 2, so no update is offered.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		SisterSetActivity set = SettingsTest.openSettings();
		set.findViewById(R.id.updates).performClick();
		TestSupport.waitFor("the toast", () -> set.getString(R.string.noupdate).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** CONTENT_CHANGED posts the week's message, once a week, with its 24-hour time; its tap opens the app; each tap carries its own message's id. */
	@Test
	public void message() throws Exception {
		Intent changed = new Intent("android.intent.action.CONTENT_CHANGED");
		TimeZone zone = TimeZone.getDefault();
		// E.g. utcHour 9 gives GMT+6 and 15:00. utcHour 0 uses GMT-9, which also gives 15:00 (0 −
		// 9 + 24).
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		// a zone where it is now 15:xx (16:00 if the hour turns meanwhile)
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", utcHour == 0 ? -9 : 15 - utcHour)));
		try {
			app.sendBroadcast(changed);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// Restored in finally so later tests run in the usual zone even if the broadcast
			// throws.
			TimeZone.setDefault(zone);
		}
		assertEquals(1, posted().size());
		// Either 15 or 16, since the hour may turn while the test runs.
		assertTrue(text(posted().get(0)), text(posted().get(0)).matches(".*\\b1[56]:\\d\\d\\b.*"));
		assertTrue(text(posted().get(0)).contains("本周星座运势已更新，快来看看你的星座这周怎么样吧！"));
		Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
		assertEquals(Loading.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
		app.sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();
		// A second broadcast within the week posts nothing new.
		assertEquals(1, posted().size());
		// The stored receive time is moved back 8 days, so the once-a-week gate opens again.
		app.getSharedPreferences("elves_preference", 0).edit()
				.putLong("receive_time", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
		// The pause puts the third broadcast at a later System.currentTimeMillis value than the
		// earlier ones.
		Thread.sleep(2);
		app.sendBroadcast(changed);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, posted().size());
		// The two messages' taps carry different notifyId extras.
		assertNotEquals(shadowOf(posted().get(0).contentIntent).getSavedIntent().getIntExtra("notifyId", 0),
				shadowOf(posted().get(1).contentIntent).getSavedIntent().getIntExtra("notifyId", 0));
	}
}
