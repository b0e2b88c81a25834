/*
 * Stand-in for the Weibo SDK, written from the app's calls: makes the Authorization header
 * "OAuth2 <token>".
 */
package com.weibo.net;

public class Oauth2AccessTokenHeader {

	public String getAuthorization(Token token) {
		return "OAuth2 " + token.getToken();
	}
}
