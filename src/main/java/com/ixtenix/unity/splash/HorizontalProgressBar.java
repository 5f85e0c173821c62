/*
 * Draws a horizontal progress fill cropped to the completed fraction, with an end-line image
 * centred on the fill's right edge and cut by a mask. show() decodes the bitmaps, and decodes the
 * fill and end line again only when the fill resource changes. onDraw lazily builds its rects, an
 * offscreen canvas and a DST_IN paint, then composes each frame. setCompleted, setMax and setMin
 * change the fraction and invalidate; hide() clears state only for the fill it was shown with.
 */
package com.ixtenix.unity.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.unity.R;

public class HorizontalProgressBar extends ImageView {
    
    /**
     * 0 means nothing is loaded. show compares against it to decide whether to reload, and hide
     * resets it.
     */
    private int progressBarResourceId;
    
    private Bitmap mask;
    private Bitmap endingLine;
    private Bitmap progressBar;
    /**
     * Mutable copy of endingLine that onDraw redraws and masks every frame through secondC.
     */
    private Bitmap maskedEndingLine;
    private Canvas secondC;
    /**
     * Fraction from 0 to 1 of the fill to show.
     */
    private float completedFactor;
    private Rect src;
    private Rect dst;
    private Paint paint;

    public HorizontalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalProgressBar(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        show(R.drawable.pb_fill, R.drawable.pb_endline, 0);
    }

    /**
     * completed is applied only when the fill resource changes. A repeat call with the same id
     * just makes the view visible and keeps the fraction.
     */
    public void show(int filledDrawableResId, int barDrawableResId, float completed) {
        setVisibility(View.VISIBLE);
        
        if (mask == null) {
            mask = BitmapFactory.decodeResource(getResources(), R.drawable.pb_mask);
        }
        
        if (filledDrawableResId != progressBarResourceId) {
            progressBarResourceId = filledDrawableResId;
            
            completedFactor = completed;
            
            endingLine = null;
            progressBar = null;
            maskedEndingLine = null;
            // Cleared so onDraw rebuilds the canvas on the new maskedEndingLine.
            secondC = null;
            
            endingLine = BitmapFactory.decodeResource(getResources(), barDrawableResId);        
            // getConfig() can return null, and copy() needs a config, so ARGB_8888 is the
            // fallback.
            Bitmap.Config config = endingLine.getConfig() != null ? endingLine.getConfig() : Bitmap.Config.ARGB_8888;
            maskedEndingLine = endingLine.copy(config, true);    
            
            progressBar = BitmapFactory.decodeResource(getResources(), progressBarResourceId);     
        }
    }
    
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        
        // Nothing is drawn until show() has loaded the bitmaps.
        if(mask != null && endingLine != null) {
            if (secondC == null) {
                src = new Rect();
                src.top = 0;
                // The rects take the view height once, so a later resize keeps the old height
                // until secondC is cleared.
                src.bottom = getHeight();
                src.left = 0;
                
                dst = new Rect();
                dst.top = src.top;
                dst.bottom = src.bottom;
                dst.left = src.left;
                
                secondC = new Canvas(maskedEndingLine);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            }
            
            // Example: fill bitmap 400 wide, view 800 wide, fraction 0.25 gives src.right 100 and
            // dst.right 200, so the cropped fill is stretched twice.
            src.right = (int) (progressBar.getWidth() * completedFactor);
            dst.right = (int) (getWidth() * completedFactor);

            secondC.drawColor(0, PorterDuff.Mode.CLEAR);
            secondC.drawBitmap(endingLine, 0, 0, null);
            // Centres the end line on the fill edge, e.g. a 20-pixel line with dst.right 200 gives
            // x = 190.
            float x = dst.right - (endingLine.getWidth() / 2.0f);
            // Drawn at -x so the mask lines up with view coordinates; DST_IN keeps end-line pixels
            // only where the mask is opaque.
            secondC.drawBitmap(mask, -x, 0, paint);
            
            canvas.drawBitmap(progressBar, src, dst, null);
            canvas.drawBitmap(maskedEndingLine, x, 0, null);
                        
            super.onDraw(canvas);
        }
    };
    
    public void setCompleted(int progress) {
        // Clamped to 0..100, e.g. 150 becomes 1.0 and -5 becomes 0.
        progress = progress > 100 ? 100 : progress;
        progress = progress < 0 ? 0 : progress;
        completedFactor = progress / 100.0f;
        invalidate();
    }
    
    public void setMax() {
        completedFactor =  1;
        invalidate();
    }
    
    public void setMin() {
        completedFactor = 0;
        invalidate();
    }

    /**
     * Ignored unless resourceId matches the fill shown. The mask is dropped, so the next show()
     * decodes it again.
     */
    public void hide(int resourceId) {
        if (resourceId == this.progressBarResourceId) {
            setVisibility(View.GONE);
        
            endingLine = null;
            progressBar = null;
            secondC = null;
            mask = null;
            src = null;
            progressBarResourceId = 0;
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

}
