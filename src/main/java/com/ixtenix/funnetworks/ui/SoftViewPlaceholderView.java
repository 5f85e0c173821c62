/*
 * Container layout that makes itself visible when a child is added and hides itself when its
 * children are removed. It also takes taps on itself.
 */
package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SoftViewPlaceholderView extends RelativeLayout {
    public SoftViewPlaceholderView(Context context) {
        super(context);
    }

    public SoftViewPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftViewPlaceholderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The empty listener makes this view clickable, so taps on its area are consumed here.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });

        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                new StringBuilder("parent = ").append(parent).append(", child = ").append(child);

                // isShown() is also false when an ancestor is hidden; any added child makes this
                // view visible.
                if (!isShown()) {
                    setVisibility(View.VISIBLE);
                }
            }

            public void onChildViewRemoved(View parent, View child) {
                new StringBuilder("parent = ").append(parent).append(", child = ").append(child);

                // The view hides at 0 children from API 18 and at 1 or fewer below that.
                if (getChildCount() <= (Build.VERSION.SDK_INT >= 18 ? 0 : 1)) {
                    setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
