/*
 * Holds ad content in a RelativeLayout and, in calcLayout, sets its own height from its children.
 * Its middle child always counts, and the first and third count only while shown.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class O7AdContainer extends RelativeLayout {

    public O7AdContainer(Context context) {
        super(context);
    }

    public O7AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7AdContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);
    }

    void calcLayout() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // If measuring throws IllegalStateException, the existing layout params are left
        // unchanged.
        try {
            measure(display.getWidth(), display.getHeight());
        } catch (IllegalStateException e) {
            return;
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        // Needs at least three children. Example: heights 10, 50 and 20, with only child 0 shown,
        // give 50 + 10 = 60.
        params.height = getChildAt(1).getMeasuredHeight();

        if (getChildAt(0).isShown()) {
            params.height += getChildAt(0).getMeasuredHeight();
        }

        if (getChildAt(2).isShown()) {
            params.height += getChildAt(2).getMeasuredHeight();
        }

        setLayoutParams(params);

        new StringBuilder("root ad h = ").append(params.height);
    }
}
