/* Stand-in for the Bee7 SDK's com.cybeto.gamewall.Bee7InnerAppImpl: one of the game's own mini-games on the game wall. */
package com.cybeto.gamewall;

import android.graphics.drawable.Drawable;

import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.concurrent.Callable;

public class Bee7InnerAppImpl implements AppOffer {
    private final String id;
    private final Drawable icon;
    private final String name;
    private final Callable<Boolean> onClick;

    /** The last three (a flag, a number and an object the app leaves null) are SDK details the stand-in doesn't use. */
    public Bee7InnerAppImpl(String id, Drawable icon, String name, Callable<Boolean> onClick, boolean flag, int number,
            Object extra) {
        this.id = id;
        this.icon = icon;
        this.name = name;
        this.onClick = onClick;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public void open() {
        try {
            onClick.call();
        } catch (Exception e) {
            throw new RuntimeException("Mini-game " + id + " did not open", e);
        }
    }
}
