// Stand-in for Play Games' AchievementBuffer: the achievements that one load delivered.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) {
		mAchievements = achievements;
	}

	@Override
	public Iterator<Achievement> iterator() {
		return mAchievements.iterator();
	}

	/** Holds no native data here, so there is nothing to free. */
	public void release() {
	}
}
