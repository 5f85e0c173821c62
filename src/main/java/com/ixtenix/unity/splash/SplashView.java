/*
 * Splash overlay layout holding a background image, a tip text, a logo and a
 * SplashScreenProgressBar, looked up by id once inflation finishes. A tip can be set once with
 * optional colour, outline or shadow. Setting progress swaps the logo for the bar, and a one-shot
 * callback runs on the first draw after it is set. The view swallows every touch that reaches it
 * while it is shown.
 */
package com.ixtenix.unity.splash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;
import com.ixtenix.unity.ui.O7TextView;

public class SplashView extends RelativeLayout {
    
    public interface OnSplashDrawCallback {
        public void execute();
    }
    
    private ImageView 							splashViewImage;
    private O7TextView 							splashViewTip;
    private ImageView 							splashViewLogo;
    private SplashScreenProgressBar 			splashViewProgressBar;
    private OnSplashDrawCallback 				callback;
    /**
     * The first non-empty tip wins; later setSplashTip calls are ignored.
     */
    private boolean								splashTipShown = false;
    
    public SplashView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashView(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        splashViewImage = (ImageView)findViewById(R.id.splashViewImage);
        splashViewTip = (O7TextView)findViewById(R.id.splashViewTip);
        splashViewLogo = (ImageView)findViewById(R.id.splashViewLogo);
        splashViewProgressBar = (SplashScreenProgressBar)findViewById(R.id.splashViewProgressBar);
        
        
        // An empty font resource keeps the default typeface, and a failed load is only logged.
        String fontFile = getContext().getResources().getString(R.string.splash_screen_text_font);
        if(fontFile!=null && !fontFile.isEmpty()) {
		    Typeface font;
			try {
				font = Typeface.createFromAsset(getContext().getAssets(), fontFile);
			    splashViewTip.setTypeface(font);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() <= 0;
    }

	public void setSplashTip(String tipText) {
		this.setSplashTip(tipText, null);
	}
    
    public void setSplashTip(String tipText, Integer textColor) {
    	this.setSplashTip(tipText, textColor, null);
    }    
    
    public void setSplashTip(String tipText, Integer textColor, Integer strokeColor) {
    	this.setSplashTip(tipText, textColor, strokeColor, false);
    }    
    
    /**
     * The shorter overloads pass null colours and no shadow.
     */
    public void setSplashTip(String tipText, Integer textColor, Integer strokeColor, boolean useShadow) {
    	new StringBuilder("SplashView debug SplashView.setSplashTip() 1 called with ").append(tipText).append(", hexColor = ").append(textColor).append(", hexColorOutline = ").append(strokeColor);
    	
        if (SplashView.isNullOrEmpty(tipText) || splashTipShown) {
            return;
        }
        
    	new StringBuilder("SplashView debug SplashView.setSplashTip() 2 called with ").append(tipText);
        
		// split drops trailing empty parts, so "a\nb\nc" gives 3 and scale 1.0, while "a\nb\n"
		// gives 2 and scale 0.75.
		int nLine = tipText.split("\n").length;        
		float scale = 1.0f;
		if (nLine != 3) {
			scale = 0.75f;
		}

        splashViewTip.configureMultiLineDownScale(3, scale);
        splashViewTip.setMaxLines(nLine);
        splashViewTip.setText(tipText);
        
        if (textColor != null) {
        	// Forces full opacity so 0xRRGGBB values work, e.g. 0x336699 becomes 0xFF336699.
        	int textColorARGB = 0xFF000000 | textColor;
        	splashViewTip.setTextColor(textColorARGB);
        }
        
        if (strokeColor != null) {
        	int strokeColorARGB = 0xFF000000 | strokeColor;
        	// Without a shadow, a 3dp unshifted glow acts as an outline. With a shadow, the radius
        	// is 1dp and it is offset 4 pixels down.
        	float strokeWidth = Util.dpToPx(getContext(), 3);

        	if (useShadow) {
               	strokeWidth = Util.dpToPx(getContext(), 1);
        		splashViewTip.setUseShadow(true);
            	splashViewTip.setShadowLayer(strokeWidth, 0, 4, strokeColorARGB);
        	} else {
            	splashViewTip.setShadowLayer(strokeWidth, 0, 0, strokeColorARGB);
        	}
        } else {
        	// No stroke colour clears any earlier shadow.
        	splashViewTip.setShadowLayer(0, 0, 0, 0);
        }
        
        splashViewTip.setVisibility(View.VISIBLE);
        splashTipShown = true;    
    }
    
    /**
     * Expects 0..1, truncated to a whole percent, e.g. 0.999 becomes 99.
     */
    public void setSplashProgress(float progress) {
        splashViewLogo.setVisibility(View.INVISIBLE);
        splashViewProgressBar.setVisibility(View.VISIBLE);                
        splashViewProgressBar.setCompleted((int)(progress * 100));
    }
    
    public void hideNow() {
        setVisibility(View.GONE);
    }
    
    public boolean isVisible() {
    	return isShown();
    }

    /**
     * A ViewGroup skips onDraw unless it has a background or setWillNotDraw(false), so the
     * callback fires only in those cases.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (callback != null) {
            callback.execute();
            // Cleared so each callback set runs once.
            callback = null;
        }
    }
    
    public void setOnFirstDrawCallback(OnSplashDrawCallback drawCallback) {
        this.callback = drawCallback;
    }

    /**
     * Returning true consumes every touch that reaches the splash, so it does not pass to views
     * behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
