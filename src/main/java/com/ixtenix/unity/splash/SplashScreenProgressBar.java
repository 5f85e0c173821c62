/*
 * Draws a splash progress bar whose fill slides in from the left through an alpha mask, with a
 * shine image laid over it. show() decodes the mask once and decodes the fill, shine and mask copy
 * again when the fill resource changes. onDraw lazily makes an offscreen canvas on that copy and
 * composes fill and mask there each frame. setCompleted sets the fraction, and hide() drops
 * everything so the next show() reloads.
 */
package com.ixtenix.unity.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.unity.R;

public class SplashScreenProgressBar extends ImageView {
    
    /**
     * 0 means nothing loaded, and show reloads when the id differs.
     */
    private int progressBarResourceId;
    
    private Bitmap mask;
    private Bitmap shine;
    private Bitmap progressBar;
    /**
     * Mutable copy of the mask, so the composed bar always has the mask's size.
     */
    private Bitmap maskedProgress;
    private Canvas secondC;
    private float completedFactor;
    private Paint paint;

    public SplashScreenProgressBar(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashScreenProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashScreenProgressBar(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        show(R.drawable.splash_pb_fill, R.drawable.splash_pb_shine, 0, false);
    }

    /**
     * Always makes the view visible, while onFinishInflate passes false so inflation leaves
     * visibility unchanged.
     */
    public void show(int filledDrawableResId, int barDrawableResId, float completed) {
        this.show(filledDrawableResId, barDrawableResId, completed, true);
    }
    
    public void show(int filledDrawableResId, int barDrawableResId, float completed, boolean reset) {
        if (reset) {
            setVisibility(View.VISIBLE);
        }
        
        if (mask == null) {
            mask = BitmapFactory.decodeResource(getResources(), R.drawable.splash_pb_alpha);
        }
        
        if (filledDrawableResId != progressBarResourceId) {
            progressBarResourceId = filledDrawableResId;
            
            completedFactor = completed;
            progressBar = null;
            secondC = null;

            shine = null;
            shine = BitmapFactory.decodeResource(getResources(), barDrawableResId);              
            progressBar = BitmapFactory.decodeResource(getResources(), progressBarResourceId);
            
            // getConfig() can return null, and copy() needs a config.
            Bitmap.Config config = mask.getConfig() != null ? mask.getConfig() : Bitmap.Config.ARGB_8888;
            maskedProgress = mask.copy(config, true);    
        }
    }
    
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        
        if(mask != null && shine != null) {
            if (secondC == null) {                                
                secondC = new Canvas(maskedProgress);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            }
            
            // The ImageView's own drawable goes first so the bar is painted over it.
            super.onDraw(canvas);
            
            // Example: fill 300 wide at fraction 0.4 gives x = 180, so the fill's rightmost 120
            // pixels show at the left edge.
            float x = progressBar.getWidth() * (1 - completedFactor);
            
            secondC.drawColor(0, PorterDuff.Mode.CLEAR);
            secondC.drawBitmap(progressBar, -x, 0, null);
            // DST_IN keeps fill pixels only where the mask is opaque.
            secondC.drawBitmap(mask, 0, 0, paint);
                        
            canvas.drawBitmap(maskedProgress, 0, 0, null);
            canvas.drawBitmap(shine, 0, 0, null);
        }
    };
    
    /**
     * Clamped to 0..100 percent before becoming a fraction.
     */
    public void setCompleted(int progress) {
        progress = progress > 100 ? 100 : progress;
        progress = progress < 0 ? 0 : progress;
        completedFactor = progress / 100.0f;
        invalidate();
    }

    /**
     * Unlike HorizontalProgressBar.hide, no id check is done; resetting the id forces the next
     * show() to reload everything, mask included.
     */
    public void hide() {
        setVisibility(View.GONE);
    
        progressBar = null;
        secondC = null;
        mask = null;
        maskedProgress = null;
        shine = null;
        progressBarResourceId = 0;
    }
}
