package com.ixtenix.funnetworks.news;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * Deals with News' state. State includes the time when News was last shown.
 * <p/>
 * State is saved to a Preferences file.
 *
 */
final class NewsStateStore {

    long shownIntervalMs = 1000 * 60;

    private Activity activity;

    NewsStateStore(Activity activity) {
        this.activity = activity;
    }

    SharedPreferences getStatePreferences() {
        return activity.getSharedPreferences("com.ixtenix.news.State", 0);
    }

    /**
     * @return True, if more than the shown interval has passed since News was last shown.
     */
    final boolean isIntervalElapsed() {
        return System.currentTimeMillis() - getStatePreferences().getLong("timeShown", 0) > shownIntervalMs;
    }
}
