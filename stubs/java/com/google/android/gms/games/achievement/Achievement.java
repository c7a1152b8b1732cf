// Stand-in for Play Games' Achievement: one achievement's id and state as the server last knew it.
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String mAchievementId;
	private final int mState;

	public Achievement(String szAchievementId, int nState) {
		mAchievementId = szAchievementId;
		mState = nState;
	}

	public String getAchievementId() {
		return mAchievementId;
	}

	public int getState() {
		return mState;
	}
}
