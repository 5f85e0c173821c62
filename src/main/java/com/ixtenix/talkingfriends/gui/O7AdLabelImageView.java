package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * The "ad" label beside the banner. It sizes itself to the banner: a quarter of the banner's
 * height (set by the ad manager), at its image's proportions. Each new height is handed to the ad
 * manager, which places the label around the banner with it.
 */
public class O7AdLabelImageView extends ImageView {

    public int bannerHeight;

    public O7AdLabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (bannerHeight <= 0 || d == null || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int h = bannerHeight / 4;
        setMeasuredDimension(h * d.getIntrinsicWidth() / d.getIntrinsicHeight(), h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        BaseAdManager.AdManagerCallback callback = BaseAdManager.getAdManagerCallback();
        final BaseAdManager adManager = callback == null ? null : callback.getAdManager();
        if (adManager != null && adManager.adLabelHeight != h) {
            adManager.adLabelHeight = h;
            // the placement waits for the UI thread, so it runs off it
            BaseAdManager.bannerHandler.post(new Runnable() {
                @Override
                public void run() {
                    adManager.onAdLayout();
                }
            });
        }
    }
}
