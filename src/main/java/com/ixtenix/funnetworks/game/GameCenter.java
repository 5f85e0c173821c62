/*
 * Declares the game-service operations the game calls: unlocking achievements and setting their
 * progress, submitting and reading scores, opening the achievements and leaderboards screens, and
 * signing the player in and out. getScore answers later through GameCenterCallback, whose Object
 * argument leaves the result type to each implementation.
 */
package com.ixtenix.funnetworks.game;

public interface GameCenter {

    void unlockAchievement(int achievementId);

    void incrementAchievement(int achievementId, int steps, float oneNonReachedStepValue);
    void setAchievementSteps(int achievementId, int steps, float oneNonReachedStepValue);

    void submitScore(int leaderBoardId, long score, long previousScore);

    boolean showAchievements();

    boolean showLeaderboards(String leaderBoardId);

    boolean isSignedIn();

    String getPlayerId();

    boolean beginSignInIfNeeded();

    void signOut();

    void getScore(String leaderboardId, GameCenterCallback callback);

    interface GameCenterCallback {
        void callback(Object object);
    }
}
