// Stand-in for Play Games' Games entry point: only the achievements API that this project calls.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;

public final class Games {
	public static final Achievements Achievements = new Achievements();
}
