// Plain sign-in stand-in for the Play Games sample library's GameHelper. A user-initiated sign-in
// starts the device's account chooser for a result; its answer, handed on by the activity's
// onActivityResult, signs in (RESULT_OK) or fails. Once a user has signed in, onStart and
// reconnectClient sign in again silently; before that they report a failed sign-in.
package com.google.example.games.basegameutils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	public static final int RC_SIGN_IN = 9001;

	private static final String PREFERENCE_FILE = "GameHelper";
	private static final String SIGNED_IN_FIELD = "signed_in";

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private Activity mActivity;
	private GoogleApiClient mClient = null;
	private GameHelperListener mListener = null;
	private boolean mSignedIn = false;

	/**
	 * The requested-clients argument is ignored in this stub, unlike the sample library, which
	 * builds only the clients that it names.
	 */
	public GameHelper(Activity activity, int nRequestedClients) {
		mActivity = activity;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		mClient = new GoogleApiClient.Builder(mActivity)
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						mSignedIn = true;
						mListener.onSignInSucceeded();
					}

					@Override
					public void onConnectionSuspended(int nCause) {
						mSignedIn = false;
					}
				})
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					@Override
					public void onConnectionFailed(ConnectionResult result) {
						mSignedIn = false;
						mListener.onSignInFailed();
					}
				})
				.build();
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		reconnectClient();
	}

	public void onStop() {
		mSignedIn = false;
		mClient.disconnect();
	}

	public void reconnectClient() {
		if (getPreferences().getBoolean(SIGNED_IN_FIELD, false)) {
			mClient.connect();
		} else {
			mListener.onSignInFailed();
		}
	}

	/**
	 * This stub only starts the device's account chooser, unlike the sample library, which
	 * connects the client and resolves any failed connection itself.
	 */
	public void beginUserInitiatedSignIn() {
		Intent cChooser = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
				null, null, null, null);
		mActivity.startActivityForResult(cChooser, RC_SIGN_IN);
	}

	public boolean isSignedIn() {
		return mSignedIn;
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		if (nRequestCode != RC_SIGN_IN) {
			return;
		}
		if (nResultCode == Activity.RESULT_OK) {
			getPreferences().edit().putBoolean(SIGNED_IN_FIELD, true).commit();
			mClient.connect();
		} else {
			mListener.onSignInFailed();
		}
	}

	private SharedPreferences getPreferences() {
		return mActivity.getSharedPreferences(PREFERENCE_FILE, Activity.MODE_PRIVATE);
	}
}
