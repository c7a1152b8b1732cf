/*
 * Connects the game to Google Play Games through one static GameHelper: it signs the player in,
 * syncs achievements and shows the achievements screen. Initialize builds the helper only when
 * Play services report success. The activity's start, stop and result callbacks must then be
 * forwarded here, and the listener class records each sign-in outcome in shared static flags.
 * Whether a sign-in ever succeeded and how many have failed are kept in shared preferences, and
 * onActivityStart uses them to pick a path. Many failures log and null the helper, after which the
 * methods that need it skip their work until Initialize runs again.
 */
package sg.com.obsavik.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.example.games.basegameutils.GameHelper;

import java.util.Iterator;

import sg.com.obsavik.monsterraiders.MainActivity;

public class GameCenterManager
{
	private static final String TAG = "HLabs";

    /**
     * Preference file and keys for whether a sign-in has ever succeeded and how many sign-ins have
     * failed since the last success. Unlike the static flags below, both values survive restarts.
     */
    private static final String PREFERENCE_FILE = "sg.com.obsavik.util";
    private static final String SIGNED_IN_FIELD = "gcsignin";
    private static final String FAILED_SIGNIN_COUNT_FIELD = "fail_signin_count";

	/**
	 * Shared by every method. It is null when Play services were unavailable, setup threw, Release
	 * ran, or a later call caught an exception; the public methods then skip their work.
	 */
	private static GameHelper s_GameHelper = null;
	/**
	 * Set when DisplayGPGSUI has to start a sign-in first. onSignInSucceeded clears it and calls
	 * DisplayGPGSUI again, so the achievements screen opens once the player is signed in.
	 */
	private static boolean s_FirstTimeSignInAchievement = false;
	/**
	 * Set only by onSignInSucceeded, and cleared by a failure, Release or Initialize.
	 * onActivityStart and onActivityStop use it to decide whether the helper's own start and stop
	 * calls are made.
	 */
	private static boolean s_bLoginSuccess = false;
	/**
	 * Asks onSignInSucceeded to run LoadAchievements once. Each activity start clears it, so in
	 * practice only a sign-in begun from DisplayGPGSUI triggers the load.
	 */
	private static boolean s_bAutoLoadAchievements = false;

	/**
	 * Returns null while no MainActivity exists, so the helpers below skip writes and return their
	 * defaults. Mode 0 is the private mode.
	 */
	private static SharedPreferences GetSharedPreferences()
	{
		MainActivity cMain = MainActivity.GetActivity();
		return cMain == null ? null :
					cMain.getSharedPreferences(PREFERENCE_FILE, 0);
	}

	/**
	 * commit writes synchronously, so the value is stored before the caller continues.
	 */
	private static void SaveBoolean(String szKey, boolean bValue)
	{
		SharedPreferences cPreferences = GetSharedPreferences();
		if(cPreferences != null) {
			SharedPreferences.Editor editor = cPreferences.edit();
			editor.putBoolean(szKey, bValue);
			editor.commit();
		}
	}

	private static boolean GetBoolean(String szKey, boolean bDefault)
	{
		SharedPreferences cPreferences = GetSharedPreferences();
		return cPreferences != null ?
			cPreferences.getBoolean(szKey, bDefault) : bDefault;
	}

	private static void SaveInt(String szKey, int nValue)
	{
		SharedPreferences cPreferences = GetSharedPreferences();
		if(cPreferences != null) {
			SharedPreferences.Editor editor = cPreferences.edit();
			editor.putInt(szKey, nValue);
			editor.commit();
		}
	}

	private static int GetInt(String szKey, int nDefault)
	{
		SharedPreferences cPreferences = GetSharedPreferences();
		return cPreferences != null ?
				cPreferences.getInt(szKey, nDefault) : nDefault;
	}

	private static void SaveSignedInBefore()
	{
		SaveBoolean(SIGNED_IN_FIELD, true);
	}

	private static boolean hasSignedInBefore()
	{
		return GetBoolean(SIGNED_IN_FIELD, false);
	}

	private static int GetFailedSigninCount()
	{
		return GetInt(FAILED_SIGNIN_COUNT_FIELD, 0);
	}

	/**
	 * Once the count reaches 3, onActivityStart stops prompting for sign-in on its own until a
	 * success resets it.
	 */
	private static void IncrementFailedSigninCount()
	{
		int nCount = GetFailedSigninCount();
		SaveInt(FAILED_SIGNIN_COUNT_FIELD, nCount+1);
	}

	private static void ResetFailedSigninCount()
	{
		SaveInt(FAILED_SIGNIN_COUNT_FIELD, 0);
	}

	/**
	 * Any result other than ConnectionResult.SUCCESS counts as unavailable, and so does an
	 * exception thrown by the check.
	 */
	private static boolean IsGooglePlayServicesAvailable(Activity cMain)
	{
		boolean bResult;
		try {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int result = googleAPI.isGooglePlayServicesAvailable(cMain);
			bResult = (result == ConnectionResult.SUCCESS);
		} catch (java.lang.Exception e) {
			bResult = false;
			HLLog.e(TAG, "err:" + e.getMessage());
		}
		return bResult;
	}

	/**
	 * Does nothing when Play services are unavailable, which leaves the helper null. setup
	 * attaches the listener that later reports sign-in outcomes. Both flags are reset so that
	 * state from an earlier helper does not carry over. Call this before onActivityStart.
	 */
	public static void Initialize(Activity cMain)
	{
		if(IsGooglePlayServicesAvailable(cMain) == true) {
			try {
				s_GameHelper = new GameHelper(cMain, 9);
				s_GameHelper.setup(new GameCenterXBridgeListener());
				s_bLoginSuccess = false;
				s_bAutoLoadAchievements = false;
			}
			catch (java.lang.Exception e) {
				HLLog.e(TAG, "Err: " + e.getMessage());
				s_GameHelper = null;
			}
		}
	}

	public static void Release()
	{
		if (s_GameHelper != null) {
			s_GameHelper.onStop();
			s_GameHelper = null;
			s_bLoginSuccess = false;
		}
	}

	/**
	 * Picks one of three paths. A session that already signed in restarts through onStart. A
	 * player who has signed in before is reconnected without a prompt. Otherwise an interactive
	 * sign-in starts, but only while fewer than 3 attempts have failed: at a count of 2 the prompt
	 * still appears, at 3 it no longer does.
	 */
	public static void onActivityStart(Activity cMain)
	{
		if (s_GameHelper != null) {
			s_bAutoLoadAchievements = false;
			if (s_bLoginSuccess) {
				try {
					s_GameHelper.onStart(cMain);
				} catch (java.lang.Exception e) {
					HLLog.e(TAG, "Err: " + e.getMessage());
					s_GameHelper = null;
				}
			}
			else if (hasSignedInBefore()) {
                try {
                    s_GameHelper.reconnectClient();
                } catch (Exception ex) {
                    HLLog.e("Unable to reconnectClient.\n"+ex);
                }
            }
			else if (GetFailedSigninCount() < 3 && cMain != null){
                try {
                    s_GameHelper.beginUserInitiatedSignIn();
                } catch (Exception ex) {
                    HLLog.e("Unable to beginUserInitiatedSignIn().\n"+ex);
                }
            }
		}
	}

	/**
	 * Mirrors onActivityStart: the helper's onStop runs only for a session that signed in
	 * successfully.
	 */
	public static void onActivityStop()
	{
		if (s_GameHelper != null && s_bLoginSuccess)
		{
			try {
				s_GameHelper.onStop();
			} catch (Exception e) {
				HLLog.e("Err: " + e.getMessage());
				s_GameHelper = null;
			}
		}
	}

	/**
	 * Returns true whenever a helper exists, whatever the request code, so the caller treats the
	 * result as consumed here. It returns false only when there is no helper.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean bHandled = false;
		if (s_GameHelper != null) {
			try {
				s_GameHelper.onActivityResult(requestCode, resultCode, data);
			}
			catch (java.lang.Exception e) {
				HLLog.e("Err: " + e.getMessage());
				s_GameHelper = null;
			}
			// Set after the try, so a call that threw and nulled the helper still reports the
			// result as handled.
			bHandled = true;
		}
		return bHandled;
	}

	/**
	 * Loads the player's achievement states without forcing a reload, then unlocks each
	 * achievement that IsAchievementCleared reports true for but Play still shows as locked. The
	 * callback runs later, checks again that MainActivity exists, and releases the buffer after
	 * iterating.
	 */
	public static void LoadAchievements()
	{
		if(s_GameHelper != null) {
			try {
				PendingResult<Achievements.LoadAchievementsResult> cPendingResult =
						Games.Achievements.load(s_GameHelper.getApiClient(), false);
				cPendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
					@Override
					public void onResult(Achievements.LoadAchievementsResult cAchievements) {
						MainActivity cMain = MainActivity.GetActivity();
						if(cMain != null) {
							try {
								AchievementBuffer aBuffer = cAchievements.getAchievements();
								Iterator<Achievement> aIterator = aBuffer.iterator();
								while (aIterator.hasNext()) {
									Achievement ach = aIterator.next();
									// Unlock achievements not yet unlocked online that the game reports as cleared
									if (ach.getState() != Achievement.STATE_UNLOCKED) {
										String szID = ach.getAchievementId();
										if (IsAchievementCleared(szID) == true) {
											HLLog.d("unlocking:" + szID);
											UnlockAchievement(szID);
										}
									}
								}
								aBuffer.release();
							} catch (java.lang.Exception ex) {
								HLLog.e("err:" + ex.getMessage());
							}
						}
					}
				});
			}catch(java.lang.Exception e){
				HLLog.e("err:" + e.getMessage());
			}
		}
	}

	/**
	 * Implemented in native code. LoadAchievements unlocks an achievement online when this returns
	 * true for its id.
	 */
	public static native boolean IsAchievementCleared(final String achievementId);

	/**
	 * Skipped without retry when the player is not signed in. LoadAchievements compares states
	 * again on its next run.
	 */
	public static void UnlockAchievement(final String achievementId)
	{
		if (s_GameHelper != null) {
			try {
				if (s_GameHelper.isSignedIn()) {
					Games.Achievements.unlock(s_GameHelper.getApiClient(), achievementId);
				}
			} catch (java.lang.Exception e) {
				HLLog.e("Err: " + e.getMessage());
				s_GameHelper = null;
			}
		}
	}

	/**
	 * Progress of 0 or less is ignored. Otherwise setSteps is given nProgress itself rather than
	 * an amount to add, so a value of 5 asks for 5 steps whatever was stored before.
	 */
	public static void SetAchievementProgress(final String achievementId, int nProgress)
	{
		if(s_GameHelper != null && nProgress > 0){
			try {
				if (s_GameHelper.isSignedIn()) {
					Games.Achievements.setSteps(s_GameHelper.getApiClient(), achievementId, nProgress);
				}
			} catch (java.lang.Exception e) {
				HLLog.e("Err: " + e.getMessage());
				s_GameHelper = null;
			}
		}
	}

	/**
	 * Runs on the UI thread. If the player is not signed in, it sets both flags and starts
	 * sign-in; onSignInSucceeded then loads achievements and calls this method again. On that
	 * second call the signed-in branch compares achievement states and opens the achievements
	 * screen with request code ActivityCode.GameCenterManager.
	 */
	public static void DisplayGPGSUI()
	{
		if (s_GameHelper != null) {
			MainActivity cMain = MainActivity.GetActivity();
			if (cMain != null) {
				cMain.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Fetched again inside the runnable because the activity may be gone
							// by the time the task runs.
							MainActivity cMain = MainActivity.GetActivity();
							if (cMain != null) {
								if (!s_GameHelper.isSignedIn()) {
									s_FirstTimeSignInAchievement = true;
									s_bAutoLoadAchievements = true;
									s_GameHelper.beginUserInitiatedSignIn();
								} else {
									LoadAchievements();

									cMain.startActivityForResult(Games.Achievements.getAchievementsIntent(s_GameHelper.getApiClient()), ActivityCode.GameCenterManager);
								}
							}
						} catch (java.lang.Exception e) {
							HLLog.e("Err: " + e.getMessage());
							s_GameHelper = null;
						}

					}
				});
			}
		}
	}

	/**
	 * Receives sign-in outcomes from the helper set up in Initialize and updates the static flags
	 * and stored counters.
	 */
	private static class GameCenterXBridgeListener implements GameHelper.GameHelperListener {
        @Override
        public void onSignInSucceeded() {
			MainActivity cMain = MainActivity.GetActivity();
			// With no activity the success is ignored, so s_bLoginSuccess stays false and no
			// preference is written.
			if (cMain != null) {
				s_bLoginSuccess = true;
                SaveSignedInBefore();
                // A success clears the failure count, so automatic prompting is allowed again
                // after earlier failures.
                ResetFailedSigninCount();
				if(s_bAutoLoadAchievements == true){
					s_bAutoLoadAchievements = false;
					LoadAchievements();
				}
				// The flag is cleared before DisplayGPGSUI runs, so its signed-in branch opens the
				// screen without coming back here.
				if(s_FirstTimeSignInAchievement == true){
					s_FirstTimeSignInAchievement = false;
					DisplayGPGSUI();
				}
			}
        }

        @Override
        public void onSignInFailed() {
            HLLog.e(TAG, "sign in failed");
            // Raises the stored count that onActivityStart compares against 3.
            IncrementFailedSigninCount();
			s_bLoginSuccess = false;
        }
    }
}
