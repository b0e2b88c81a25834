/*
 * Handles two broadcasts. On the download-success action it installs the APK named in the fileName
 * extra and cancels its notification, using 987654 when there is no notifyId extra. On the
 * content-changed action, and only when a network is connected, it reads this app's version code
 * and passes it, with the app icon and name, to UpdateUtils.notifyMessage.
 */
package com.drararel.astro.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.drararel.astro.R;
import com.lorremex.update.UpdateUtils;

public class SisterReceiver extends BroadcastReceiver{
	public void onReceive(Context context, Intent intent) {
		if( "com.lorremex.astro.uidownloadsuccessed".equals(intent.getAction()) ){
			String fileName = intent.getStringExtra("fileName");
			UpdateUtils.installApk(context,fileName);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(intent.getIntExtra("notifyId", 987654));
		}else if("android.intent.action.CONTENT_CHANGED".equals(intent.getAction()) ){
			if( isNetworkAvailable(context) ){
				// Stays 1 when the package lookup throws.
				int versionCode = 1;
				try {
					String packageName = context.getPackageName();
					PackageInfo pinfo = context.getPackageManager().getPackageInfo( packageName, PackageManager.GET_CONFIGURATIONS);
					versionCode = pinfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("sisiter", e.getMessage());
					
				}
				new UpdateUtils(context).notifyMessage(R.drawable.icon, context.getText(R.string.app_name).toString(),versionCode+"");
			}
		}
	}

	/**
	 * Returns true once any network reports connected, and false when none do.
	 */
	private boolean isNetworkAvailable(Context context){
		boolean flag=false;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		for (int i = 0; i < info.length; i++) {
			if(info[i].isConnected()){
				flag=true;
				break;
			}
		}
		return flag;
    }
}
