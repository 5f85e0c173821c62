/*
 * Stand-in for Facebook Audience Network's internal label view (com.facebook.ads.internal.h.o): a plain
 * TextView.
 */
package com.facebook.ads.internal.h;

import android.content.Context;
import android.widget.TextView;

public class o extends TextView {
    public o(Context context) {
        super(context);
    }
}
