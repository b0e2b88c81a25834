/*
 * Posts status-bar notifications for downloads and messages through the system
 * NotificationManager, which the constructor fetches once. Each method builds a Notification with
 * a custom RemoteViews layout and posts it under the caller's notifyId, so reusing an id replaces
 * the earlier notification. Waiting and progress updates use the ongoing download layout, and
 * failure or success replace it with the finished layout. A tap on a success notification sends a
 * broadcast carrying the saved path, a tap on a message opens an activity, and the other
 * notifications carry an empty intent.
 */
package com.lorremex.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.drararel.astro.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ElvesNotification {

	NotificationManager notifyM;
	Context mContext;

	/**
	 * The context must stay valid for the object's lifetime, because it supplies the package name
	 * for layouts, strings and every PendingIntent.
	 */
	public ElvesNotification(Context context) {
		mContext = context;
		notifyM = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 通知下载消息
	 * 
	 * @param notifyId
	 * @param icon
	 * @param totalSize
	 * @param progress
	 * @param fileName
	 */
	public void notificationing(int notifyId, int icon, int totalSize,int progress,
			String fileName) {
	
		// totalSize is the bar's maximum and progress its position, and a totalSize of zero or
		// less shows an indeterminate bar for a download of unknown length.
		Notification notifying = new Notification();
		notifying.icon = android.R.drawable.stat_sys_download;
		// The ongoing flag keeps the user from clearing the notification, so it stays until the
		// same notifyId is replaced or cancelled.
		notifying.flags |= Notification.FLAG_ONGOING_EVENT;
		notifying.when = System.currentTimeMillis();
		notifying.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notifying);
		notifying.contentView.setImageViewResource(R.id.notifyLog, icon);
		// With no file name, the label falls back to the app name after the downloading prefix.
		if (TextUtils.isEmpty(fileName)) {
			notifying.contentView.setTextViewText(R.id.notifyId, "正在下载"
					+ mContext.getText(R.string.app_name));
		} else {
			notifying.contentView.setTextViewText(R.id.notifyId, "正在下载"
					+ fileName);
		}
		
		/** 设置进度条 */
		notifying.contentView.setProgressBar(R.id.notifyBar, totalSize, progress,
				totalSize <= 0);
		/** 创建一个空Intent */
		Intent nullIntent = new Intent();
		// The empty intent gives a tap target that opens nothing specific, and every such
		// notification shares request code 0.
		notifying.contentIntent = PendingIntent.getActivity(mContext, 0,
				nullIntent, 0);
		notifyM.notify(notifyId, notifying);
	}

	/**
	 * 下载失败
	 * 
	 * @param notifyId
	 * @param icon
	 * @param savePath
	 */
	public void notifyFailed(int notifyId, int icon, String savePath) {
		
		// Takes the text after the last slash, so /sdcard/app.apk gives app.apk. A path with no
		// slash is used whole, since lastIndexOf returns -1 and the substring starts at 0.
		String fileName = savePath
				.substring(savePath.lastIndexOf("/") + 1);
		/**获取当前时间*/
		SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
		// Only the time of day is shown, in 24-hour form with seconds.
		String time = sDateFormat.format(new java.util.Date());
		
		Notification notifyed = new Notification(R.drawable.stat_sysl_complete,
				"下载失败", System.currentTimeMillis());
		// Auto-cancel removes the notification once the user taps it.
		notifyed.flags |= Notification.FLAG_AUTO_CANCEL;
		notifyed.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notifyed);
		notifyed.contentView.setImageViewResource(R.id.notifyLog, icon);
		notifyed.contentView.setTextViewText(R.id.notifyMessage, "下载失败，请重新下载");
		notifyed.contentView.setTextViewText(R.id.notifyTitle, fileName);
		notifyed.contentView.setTextViewText(R.id.notifyTime,time);
		/** 创建一个空Intent */
		Intent nullIntent = new Intent();
		notifyed.contentIntent = PendingIntent.getActivity(mContext, 0,
				nullIntent, 0);
		notifyM.notify(notifyId, notifyed);
		
	}

	/**
	 * 通知下载成功
	 * 
	 * @param notifyId
	 * @param icon
	 * @param savePath
	 */
	public void notifySuccessed(int notifyId, int icon, String savePath) {
		String fileName = savePath
				.substring(savePath.lastIndexOf("/") + 1);
		/**获取当前时间*/
		SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
		String time = sDateFormat.format(new java.util.Date());
		
		Notification notifyed = new Notification(R.drawable.stat_sysl_complete,
				"下载成功", System.currentTimeMillis());
		notifyed.flags |= Notification.FLAG_AUTO_CANCEL;
		notifyed.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notifyed);
		notifyed.contentView.setImageViewResource(R.id.notifyLog, icon);
		notifyed.contentView.setTextViewText(R.id.notifyMessage, "下载成功，点击安装");
		notifyed.contentView.setTextViewText(R.id.notifyTitle, fileName);
		notifyed.contentView.setTextViewText(R.id.notifyTime,time);
		/** 创建下载成功的广播Intent */
		Intent inSucceed = new Intent("com.lorremex.astro.uidownloadsuccessed");
		inSucceed.putExtra("fileName", savePath);
		inSucceed.putExtra("notifyId", notifyId);
		// Using notifyId as the request code keeps each download's PendingIntent separate. With
		// flag 0, an existing PendingIntent with the same code and action is reused and keeps its
		// earlier extras.
		notifyed.contentIntent = PendingIntent.getBroadcast(mContext, notifyId,
				inSucceed, 0);
		notifyM.notify(notifyId, notifyed);
	}

	/**
	 * 发送新消息
	 * 
	 * @param notifyId
	 * @param icon
	 * @param title
	 * @param messageInfo
	 */
	public void notifyMessage(int notifyId, int icon, String title, String messageInfo) {
		/**获取时间*/
		SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
		// Messages show only hours and minutes, while the download notifications also show
		// seconds.
		String time = sDateFormat.format(new java.util.Date());
		
		Notification message = new Notification(
				android.R.drawable.ic_lock_silent_mode_off, "新消息",
				System.currentTimeMillis());
		message.flags |= Notification.FLAG_AUTO_CANCEL;
		message.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notifymessage);
		message.contentView.setImageViewResource(R.id.notifyLogo, icon);
		message.contentView.setTextViewText(R.id.notifyTitle, title);
		message.contentView.setTextViewText(R.id.notifyTime, time);
		message.contentView.setTextViewText(R.id.notifyMessage, messageInfo);

		/** 创建一个Intent */
		Intent intent = new Intent();
		// A tap starts whichever activity handles this action in the default category, as a new
		// task, and passes the message text and the id.
		intent.setAction("com.lorremex.astro.receivemessage");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("message", messageInfo);
		intent.putExtra("notifyId", notifyId);
		// Using the id as the request code keeps each message's extras apart from the extras of
		// other messages.
		message.contentIntent = PendingIntent.getActivity(mContext, notifyId, intent,
				0);
		notifyM.notify(notifyId, message);
	}

	/**
	 * 通知等待下载
	 * 
	 * @param notifyId
	 * @param icon
	 * @param totalSize
	 * @param progress
	 * @param fileName
	 */
	public void notifyWait(int notifyId, int icon, int totalSize,int progress,
			String fileName) {
		
		// Uses the same layout and indeterminate rule as the downloading notification but with a
		// waiting label, so posting progress later under the same notifyId replaces it in place.
		Notification notifying = new Notification();
		notifying.icon = android.R.drawable.stat_sys_download;
		notifying.flags |= Notification.FLAG_ONGOING_EVENT;
		notifying.when = System.currentTimeMillis();
		notifying.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notifying);
		notifying.contentView.setImageViewResource(R.id.notifyLog, icon);
		if (TextUtils.isEmpty(fileName)) {
			notifying.contentView.setTextViewText(R.id.notifyId, "等待下载"
					+ mContext.getText(R.string.app_name));
		} else {
			notifying.contentView.setTextViewText(R.id.notifyId, "等待下载"
					+ fileName);
		}
		
		/** 设置进度条 */
		notifying.contentView.setProgressBar(R.id.notifyBar, totalSize, progress,
				totalSize <= 0);
		/** 创建一个空Intent */
		Intent nullIntent = new Intent();
		notifying.contentIntent = PendingIntent.getActivity(mContext, 0,
				nullIntent, 0);
		notifyM.notify(notifyId, notifying);
	}
}
