// Plain sign-in stand-in for the Facebook SDK's CallbackManager. It takes the login screen's answer
// from the activity's onActivityResult: RESULT_OK with a token logs the user in and calls onSuccess,
// RESULT_CANCELED calls onCancel, and RESULT_OK without a token calls onError.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {
	/** The request code that the login screen is started with. */
	public static final int LOGIN_REQUEST_CODE = 64206;
	/** The login screen's answer carries the new access token under this extra. */
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	private FacebookCallback<LoginResult> mLoginCallback = null;

	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		mLoginCallback = callback;
	}

	public boolean onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		if (nRequestCode != LOGIN_REQUEST_CODE || mLoginCallback == null) {
			return false;
		}
		String szToken = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if (nResultCode == Activity.RESULT_CANCELED) {
			mLoginCallback.onCancel();
		} else if (nResultCode == Activity.RESULT_OK && szToken != null) {
			AccessToken cToken = new AccessToken(szToken);
			AccessToken.setCurrentAccessToken(cToken);
			mLoginCallback.onSuccess(new LoginResult(cToken));
		} else {
			mLoginCallback.onError(new FacebookException("Login failed: no access token returned"));
		}
		return true;
	}
}
