/*
 * Stand-in for the Weibo SDK, written from the app's calls: a token and its secret.
 */
package com.weibo.net;

public class Token {
	protected String mToken;
	protected String mSecret;

	public String getToken() {
		return mToken;
	}
}
