// Stand-in for the Facebook SDK's AccessToken: the token of the user who is logged in, if any.
package com.facebook;

public class AccessToken {
	private static AccessToken s_cCurrent = null;

	private final String mToken;

	public AccessToken(String szToken) {
		mToken = szToken;
	}

	public static AccessToken getCurrentAccessToken() {
		return s_cCurrent;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		s_cCurrent = token;
	}

	public String getToken() {
		return mToken;
	}
}
