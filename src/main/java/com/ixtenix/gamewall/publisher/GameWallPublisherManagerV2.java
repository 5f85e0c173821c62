package com.ixtenix.gamewall.publisher;

import android.app.Activity;
import android.view.ViewGroup;

/** Shows the game wall in a container of the activity's layout. */
public class GameWallPublisherManagerV2 extends GameWallPublisherManager {
    private final ViewGroup container;
    private boolean visible;

    public GameWallPublisherManagerV2(Activity activity, ViewGroup container) {
        super(activity);
        this.container = container;
    }

    @Override
    public boolean isGameWallVisible() {
        return visible;
    }

    @Override
    public void show() {
        if (getGameWall() == null || visible) {
            return;
        }
        container.addView(getGameWall().getView(),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        visible = true;
        onVisibleChange(true, false);
    }

    /** Closes the wall unless {@link #onGameWallWillClose()} keeps it open. */
    @Override
    public void hide() {
        if (!visible || onGameWallWillClose()) {
            return;
        }
        container.removeView(getGameWall().getView());
        visible = false;
        onVisibleChange(false, false);
    }

    /** True keeps the wall open. */
    public boolean onGameWallWillClose() {
        hideView();
        return false;
    }

    /** Called as the wall's view goes; nothing by default. */
    public void hideView() {
    }

    /** Called when the wall has shown or gone ({@code animating} while a transition runs; this one has none). */
    public void onVisibleChange(boolean visible, boolean animating) {
    }
}
