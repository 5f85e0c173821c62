/*
 * A plain RelativeLayout subclass; the one-argument constructor passes null attributes to the
 * two-argument constructor.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class O7AdFrame extends RelativeLayout {

    @SuppressWarnings("unused")
	private static final String TAG = O7AdFrame.class.getName();

    public O7AdFrame(final Context context) {
        this(context, null);
    }

    public O7AdFrame(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
