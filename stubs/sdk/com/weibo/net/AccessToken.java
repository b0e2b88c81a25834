/*
 * Stand-in for the Weibo SDK, written from the app's calls: the OAuth2 access token the sign-in
 * gave, paired with the app's secret.
 */
package com.weibo.net;

public class AccessToken extends Token {

	public AccessToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}
}
