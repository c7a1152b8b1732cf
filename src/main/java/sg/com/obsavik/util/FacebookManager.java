/*
 * Bridges the Facebook login library to the game's native code. login starts a read-permission
 * login for public_profile from the UI thread. The library's activity result has to be forwarded
 * to onActivityResult, which hands it to the callback manager. The callback registered in
 * Initialise then turns the outcome into a status code and posts it to the native LoginCallback,
 * again on the UI thread. GetAccessToken and logout act on the library's current session, and
 * OpenMonsterRaidersFBPage opens a page in the installed Facebook app.
 */
package sg.com.obsavik.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import sg.com.obsavik.monsterraiders.MainActivity;

/**
 * Initialise must run before onActivityResult, since cbm stays null until then. Login outcomes
 * reach native code as ErrorCodes values: OK, SNS_LOGIN_CANCELLED or FACEBOOK_LOGIN_FAILED.
 */
public class FacebookManager
{
    private static CallbackManager cbm = null;

    public static void Initialise(){
        // Each call replaces this field with a fresh manager, and only the latest one receives
        // results through onActivityResult.
        cbm = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(cbm, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                performLoginCallback(ErrorCodes.OK);
            }

            @Override
            public void onCancel() {
                performLoginCallback(ErrorCodes.SNS_LOGIN_CANCELLED);
            }

            @Override
            public void onError(FacebookException error) {
                HLLog.e(error.getLocalizedMessage());
                performLoginCallback(ErrorCodes.FACEBOOK_LOGIN_FAILED);
            }
        });
    }

    public static String GetAccessToken()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Returns null when no current token exists, so native callers must handle a missing
        // token.
        return accessToken == null ? null : accessToken.getToken();
    }

    public static void login()
    {
        final MainActivity mainAct = MainActivity.GetActivity();
        // The login call is posted to the UI thread, so login can be called from any thread and
        // returns before the login screen appears.
        mainAct.runOnUiThread(new Runnable() {
            public void run()
            {
                LoginManager.getInstance().logInWithReadPermissions( mainAct,  Arrays.asList("public_profile"));
            }
        });
    }

    public static void logout()
    {
    	LoginManager.getInstance().logOut();
    }

    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        cbm.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The status reaches the native LoginCallback on the UI thread. GPSManager differs: it posts
     * its native calls to the GL thread.
     */
    public static void performLoginCallback(final int nErrorCode){
        MainActivity.GetActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                LoginCallback(nErrorCode);
            }
        });
    }

	/**
	 * Returns true only when an activity was started. A missing activity or package manager, an
	 * absent or disabled Facebook app, or a link no app accepts each give false.
	 */
	public static boolean OpenMonsterRaidersFBPage()
    {
        boolean bOpened = false;

		final MainActivity cMain = MainActivity.GetActivity();
		if(cMain != null)
		{
            PackageManager pm = cMain.getPackageManager();
			if(pm != null)
            {
                try
                {
                    // getApplicationInfo throws NameNotFoundException when the package is absent,
                    // and the catch below turns that into a false result.
                    final ApplicationInfo fbInfo = pm.getApplicationInfo("com.facebook.katana", 0);
                    if( fbInfo != null &&
                        fbInfo.enabled )
                    {
                        final Intent facebookIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("fb://page/1234567890"));
                        // Checking resolveActivity first keeps startActivity from failing when no
                        // installed component accepts the fb: link.
                        if(facebookIntent.resolveActivity(pm) != null)
                        {
                            cMain.startActivity(facebookIntent);
                            bOpened = true;
                        }
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Facebook app not installed
                }
            }
        }

		return bOpened;
	}

    // *****  START OF NATIVE METHODS *****

    public native static void LoginCallback(
            final int nErrorCode);

    // *****  END OF NATIVE METHODS *****

}
