/*
 * Shows a three-choice prompt for rating the app: open the store page, postpone, or decline.
 * onFinishInflate binds the title and three button views, and init must run after inflation to
 * style them and attach the touch listeners. Each listener first passes a reason string
 * ("rate-it", "not-now", "dont-like") to the optional dismiss-reason listener and then closes the
 * Dialog given to init. Rating or declining stores "rateDialogCanShowAgain" as false in the shared
 * preferences, while postponing stores only "rateDialogLastDisplayedTimestamp".
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

public class RateThisAppNowView extends RelativeLayout implements DialogContent, NonObfuscatable {

	public static boolean debugMode = false;
	
	private ViewGroup mainLayout;
	private TextView titleText;
	private TextView rateItNowButton;
	private TextView notNowButton;
	private TextView notLikeItButton;
	
	private SharedPreferences settings;
	
	private Dialog dialog;
	
	private boolean initialised = false;
	
	private RateThisAppNowDialog.OnDismissReasonListener onDismissReasonListener;
	
	public RateThisAppNowView(Context context) {
		super(context);
	}
	public RateThisAppNowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public RateThisAppNowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // The other views are looked up inside this layout, so they must be its descendants in the
        // inflated XML; otherwise findViewById returns null and init fails when it styles them.
        mainLayout = (ViewGroup)this.findViewById(R.id.rateNowMainLayout);
        titleText = (TextView)mainLayout.findViewById(R.id.rateItNowTitleText);
        rateItNowButton = (TextView)mainLayout.findViewById(R.id.rateItNowButton);
        notNowButton = (TextView)mainLayout.findViewById(R.id.notNowButton);
        notLikeItButton = (TextView)mainLayout.findViewById(R.id.notLikeButton);
    }
	
	@Override
	public View getDialogView() {
		return this;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void dismiss() {
		// Only clears the field; the touch listeners close the Dialog captured from init's
		// parameter.
		dialog = null;
	}
	
	public void init(final Dialog dialog, String storeString) {
		
		// Loaded before the listeners are attached because both the not-now and decline handlers
		// write through it.
		settings = Util.getPreferences(getContext());
		
        Typeface typefaceRegular =
            Util.loadTypeface(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
        Typeface typefaceList =
            Util.loadTypeface(getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());
		
	    // Styling depends only on the extra-bold face loading: the labels are upper-cased and all
	    // three buttons use it, while the title gets the semi-bold face. If it fails to load, the
	    // layout's text and fonts stay as they are.
	    if (typefaceRegular != null) {
			
			titleText.setTypeface(typefaceList);
			rateItNowButton.setText(rateItNowButton.getText().toString().toUpperCase());
			notNowButton.setText(notNowButton.getText().toString().toUpperCase());
			notLikeItButton.setText(notLikeItButton.getText().toString().toUpperCase());
			
			rateItNowButton.setTypeface(typefaceRegular);
			notNowButton.setTypeface(typefaceRegular);
			notLikeItButton.setTypeface(typefaceRegular);
		}
		
         // Each string resource holds a drawable name that getIdentifier resolves in the app's
         // package; the rate button gets the light background and the other two get the dark one.
         rateItNowButton.setBackgroundDrawable(Util.getDrawable(getResources().getIdentifier(getContext().getString(R.string.rate_this_app_now_light_button_background),
               "drawable", getContext().getPackageName()), getContext()));
         notNowButton.setBackgroundDrawable(Util.getDrawable(getResources().getIdentifier(getContext().getString(R.string.rate_this_app_now_dark_button_background),
               "drawable", getContext().getPackageName()), getContext()));
         notLikeItButton.setBackgroundDrawable(Util.getDrawable(getResources().getIdentifier(getContext().getString(R.string.rate_this_app_now_dark_button_background),
               "drawable", getContext().getPackageName()), getContext()));
		
		rateItNowButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				
				// The reason is reported before the store is opened, so the listener sees it even
				// if starting the activity throws.
				if(onDismissReasonListener != null){
				    onDismissReasonListener.onDismissReason("rate-it");
				}
				
				// rateOnMarket also clears the can-show-again flag after the store activity
				// starts.
				rateOnMarket();
				if(dialog != null) dialog.dismiss();
			}
		});
		
		notNowButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				
				if(onDismissReasonListener != null){
                    onDismissReasonListener.onDismissReason("not-now");
                }
				
				// Only the timestamp is written here; "rateDialogCanShowAgain" is left unchanged.
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis());
				editor.commit();
				if(dialog != null) dialog.dismiss();
			}
		});
	
		notLikeItButton.setOnTouchListener(new ButtonOnActionTouchListener() {
		    @Override
		    public void onRelease(View v, MotionEvent event) {
		        super.onRelease(v, event);
		        
		        if(onDismissReasonListener != null){
                    onDismissReasonListener.onDismissReason("dont-like");
                }
		        
		        // The flag is written only when a Dialog was passed to init; with null, only the
		        // reason is reported.
		        if(dialog != null) {
    		        neverShowAgain();
                    dialog.dismiss();
		        }
		    }
		});
		
		initialised = true;
	}
	
	private void rateOnMarket() {
		
		Uri uri = Uri.parse(getStoreUrl());
		Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
		// If no activity can handle the URI, startActivity throws, and neverShowAgain below is not
		// reached.
		getContext().startActivity(i);
		
		neverShowAgain();
	}
	
	private void neverShowAgain()
	{
	    SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("rateDialogCanShowAgain", false);
        editor.commit();
	}
	
	public String getStoreUrl() {
		
		// Reads the preferences directly rather than the settings field, so it works before init;
		// it returns null when "rateAppUrl" is absent.
		return Util.getPreferences(getContext()).getString("rateAppUrl", null);
	}
	
	public boolean isInitialised() {
		
		return initialised;
	}
	
	public void setOnDismissReasonListener(RateThisAppNowDialog.OnDismissReasonListener listener){
        onDismissReasonListener = listener;
    }
}
