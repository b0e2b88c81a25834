/*
 * Stand-in for the Weibo SDK, written from the app's calls: an error answer of the Weibo server,
 * with its body as message and its HTTP status code.
 */
package com.weibo.net;

public class WeiboException extends Exception {
	private int mStatusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
