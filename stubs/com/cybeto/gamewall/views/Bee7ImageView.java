/* Stand-in for the Bee7 SDK's com.cybeto.gamewall.views.Bee7ImageView: a plain image view. */
package com.cybeto.gamewall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class Bee7ImageView extends ImageView {
    public Bee7ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
