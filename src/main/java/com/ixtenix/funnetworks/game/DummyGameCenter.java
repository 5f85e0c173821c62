/*
 * Stands in for a game center with no service behind it. Every action does nothing, every query
 * reports not signed in, getPlayerId gives null, and getScore never calls its callback.
 */
package com.ixtenix.funnetworks.game;

public class DummyGameCenter implements GameCenter {

	@Override
	public void unlockAchievement(final int achievementId) {
	}

    @Override
    public void incrementAchievement(int id, int steps, float oneNonReachedStepValue) {
    }
    @Override
    public void setAchievementSteps(int id, int steps, float oneNonReachedStepValue) {
    }

	@Override
	public void submitScore(final int leaderBoardId, final long score, final long previousScore) {
	}

	@Override
	public final boolean showAchievements() {
		return false;
	}

	@Override
	public final boolean showLeaderboards(final String leaderBoardId) {
		return false;
	}

	@Override
	public final boolean isSignedIn() {
		return false;
	}

    @Override
    public final String getPlayerId() {
        return null;
    }

	@Override
	public final boolean beginSignInIfNeeded() {
		return false;
	}

	@Override
	public void signOut() {
		// Dummy
	}

    @Override
    public void getScore(String leaderboardId, GameCenterCallback callback) {
       // Dummy
    }

}
