/*
 * Stand-in for the Bee7 SDK's com.cybeto.gamewall.views.CustomGameWallHeader: the game wall's header, a plain
 * layout (res/layout/bee7_gamewall_header.xml) with a close button and a title. Field a is the inflated
 * layout, b the callback the wall gave; subclasses size and wire the views.
 */
package com.cybeto.gamewall.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.cybeto.gamewall.R;
import com.cybeto.gamewall.interfaces.GamewallHeaderCallbackInterface;

public class CustomGameWallHeader extends RelativeLayout implements View.OnClickListener {
    protected final View a;
    protected final GamewallHeaderCallbackInterface b;

    public CustomGameWallHeader(Context context, GamewallHeaderCallbackInterface callback) {
        super(context);
        b = callback;
        a = LayoutInflater.from(context).inflate(R.layout.bee7_gamewall_header, this, false);
        addView(a);
        a.findViewById(R.id.gamewallHeaderButtonClose).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        b.onClose();
    }
}
