/*
 * Stand-in for the Weibo SDK, written from the app's calls: the app's key, the signed-in token and
 * the addresses of the stand-in Weibo server.
 */
package com.weibo.net;

public class Weibo {
	public static String SERVER = "http://api.weibo.example/2/";
	public static String URL_OAUTH2_ACCESS_AUTHORIZE = "http://api.weibo.example/oauth2/authorize";

	private static String APP_KEY;
	private static String APP_SECRET;
	private static Weibo mWeiboInstance;

	private Token mAccessToken;

	public static synchronized Weibo getInstance() {
		if (mWeiboInstance == null) {
			mWeiboInstance = new Weibo();
		}
		return mWeiboInstance;
	}

	public void setupConsumerConfig(String consumerKey, String consumerSecret) {
		APP_KEY = consumerKey;
		APP_SECRET = consumerSecret;
	}

	public static String getAppKey() {
		return APP_KEY;
	}

	public Token getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}
}
