/* Stand-in for the Bee7 SDK's com.cybeto.gamewall.views.AutoResizeSingleLineTextView: a plain one-line text view. */
package com.cybeto.gamewall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoResizeSingleLineTextView extends TextView {
    public AutoResizeSingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }
}
