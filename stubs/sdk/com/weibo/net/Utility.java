/*
 * Stand-in for the Weibo SDK, written from the app's calls: keeps the header maker that
 * AsyncWeiboRunner uses for the Authorization header.
 */
package com.weibo.net;

public class Utility {
	static Oauth2AccessTokenHeader mAuth;

	public static void setAuthorization(Oauth2AccessTokenHeader auth) {
		mAuth = auth;
	}
}
