// Plain stand-in for the Play Games achievements server, held in memory. An achievement becomes
// known once the game sets its steps (it stays locked) or unlocks it; load delivers every known
// achievement with its state. Like the real API, each call needs a connected client.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements {
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	public interface LoadAchievementsResult {
		AchievementBuffer getAchievements();
	}

	private final Map<String, Integer> mStates = new LinkedHashMap<>();

	public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean bForceReload) {
		checkConnected(client);
		final List<Achievement> cAchievements = new ArrayList<>();
		for (Map.Entry<String, Integer> cEntry : mStates.entrySet()) {
			cAchievements.add(new Achievement(cEntry.getKey(), cEntry.getValue()));
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
			@Override
			public AchievementBuffer getAchievements() {
				return new AchievementBuffer(cAchievements);
			}
		});
	}

	public synchronized void unlock(GoogleApiClient client, String szId) {
		checkConnected(client);
		mStates.put(szId, Achievement.STATE_UNLOCKED);
	}

	public synchronized void setSteps(GoogleApiClient client, String szId, int nSteps) {
		checkConnected(client);
		if (!mStates.containsKey(szId)) {
			mStates.put(szId, Achievement.STATE_REVEALED);
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		checkConnected(client);
		return new Intent(ACTION_VIEW_ACHIEVEMENTS);
	}

	private static void checkConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}
}
