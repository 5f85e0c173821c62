package com.ixtenix.unity.social;

/** What the game calls on a social network's login. */
public interface SocialInterface {
    void init();

    boolean isLoggedIn();

    void logIn();

    void logOut();

    /** The signed-in user as JSON: first_name, last_name, middle_name, id, img_url. */
    String getUser();

    void getAppUsingFriends();

    void inviteFriends(String userIds, String message);

    void showLikeDialog();
}
