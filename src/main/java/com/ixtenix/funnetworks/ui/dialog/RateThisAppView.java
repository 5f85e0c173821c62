/*
 * Runs a five-star rating flow inside a dialog with three screens: star selection, a store screen
 * for high ratings, and a comment screen for low ones. onFinishInflate binds the views, and init
 * must follow to wire the listeners and start on the rating screen. Touching the star strip calls
 * selectStars, which reveals the rate button; pressing it calls onRateButtonPressed, which picks
 * the next screen by comparing selectedStarIndex with minimumStarsForGPlay and records the rating
 * in preferences. currentScreen follows the visible screen so that dismiss can log the screen
 * being closed. dismiss also increments the display count and stores the last-displayed time.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

public class RateThisAppView extends RelativeLayout implements DialogContent, NonObfuscatable {
	
	@SuppressWarnings("unused")
	private static final String TAG = RateThisAppView.class.getSimpleName();
	
	/**
	 * Array order is star order: index i is the zero-based star index, so index 4 means a
	 * five-star rating.
	 */
	private static final int[] STAR_IDS = new int[] {
		R.id.rate_star1,
		R.id.rate_star2,
		R.id.rate_star3,
		R.id.rate_star4,
		R.id.rate_star5
	};
	/**
	 * Out of 255; the send button's background stays at this alpha while it is disabled.
	 */
	private static final int SEND_BUTTON_DISABLED_ALPHA_VALUE = 100;
	
	public static boolean debugMode = false;
	
	private ViewGroup mainLayout;
	private View buttonClose;
	private ViewGroup rateMainLayout;
	private View[] stars;
	private ViewGroup starsLayout;
	private View rateButton;
	private ViewGroup rateGoodRatingLayout;
	private TextView rateGoodRatingOnMarketText;
	private View rateGoodRatingButton;
	private ViewGroup rateBadRatingLayout;
	private EditText rateBadRatingEditText;
	private View rateBadRatingButton;
	
	private SharedPreferences settings;
	
	private Dialog dialog;
	
	/**
	 * -1 means no star has been chosen yet; otherwise 0 to 4, reported as index + 1.
	 */
	private int selectedStarIndex = -1;
	
	private boolean initialised = false;
	
	private Rect padding = new Rect();
	
	/**
	 * Zero-based, so the default of 4 sends only five-star ratings to the store screen.
	 */
	private int minimumStarsForGPlay = 4;

	/**
	 * Stays null until init sets it to the rating screen name.
	 */
	private String currentScreen;
	
	public RateThisAppView(Context context) {

		super(context);
	}

	public RateThisAppView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public RateThisAppView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
    	
        super.onFinishInflate();
        
        mainLayout = (ViewGroup)this.findViewById(R.id.o7DialogMainLayout);
        buttonClose = this.findViewById(R.id.rateButtonClose);
		rateMainLayout = (ViewGroup)findViewById(R.id.rateMainLayout);
    	
		stars = new View[STAR_IDS.length];
    	for (int i=0; i < stars.length; i++) {
    		stars[i] = findViewById(STAR_IDS[i]);
    	}
		starsLayout = (ViewGroup)findViewById(R.id.rateMainStarLayout);
		rateButton = findViewById(R.id.rateMainButton);
		rateGoodRatingLayout = (ViewGroup)findViewById(R.id.rateGoodRatingLayout);
		rateGoodRatingOnMarketText = (TextView)findViewById(R.id.rateGoodRatingOnMarketText);
		rateGoodRatingButton = findViewById(R.id.rateGoodRatingButton);
		rateBadRatingLayout = (ViewGroup)findViewById(R.id.rateBadRatingLayout);
		rateBadRatingEditText = (EditText)findViewById(R.id.rateBadRatingEditText);
		rateBadRatingButton = findViewById(R.id.rateBadRatingButton);
		
		// In the layout editor no touch can select a star, so the rate button is shown directly
		// for preview.
		if (isInEditMode()) {
			rateButton.setVisibility(View.VISIBLE);
		}
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	// The width is capped at the larger of the background's intrinsic width and the width
    	// needed for all stars plus horizontal padding, and the parent's width spec is ignored.
    	// Example: 60 px stars and 20 px padding on each side need 340; with a 300 px background,
    	// the spec becomes AT_MOST 340. The first star must be an ImageView with a drawable.
    	mainLayout.getBackground().getPadding(padding);
    	int needed = ((ImageView)stars[0]).getDrawable().getIntrinsicWidth() * stars.length + padding.left + padding.right;
    	int bgWidth = mainLayout.getBackground().getIntrinsicWidth();
    	
    	super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(bgWidth, needed), MeasureSpec.AT_MOST), heightMeasureSpec);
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
		
        String action = "close";
		// A star was selected on the rating screen before the dialog was closed.
		if (currentScreen.equals("Rate2RatingScr") && selectedStarIndex > -1) {
			action = "rated_but_closed";
		}
		Analytics.logEvent(currentScreen, "action", action);
        
		// Incremented on every dismiss, so after onRateButtonPressed stores 3 (or 9999), the saved
		// count becomes 4 (or 10000).
		int displayedCount = settings.getInt("rateDialogDisplayedCount", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("rateDialogDisplayedCount", displayedCount + 1);
		editor.putLong("rateDialogLastDisplayedTimestamp", System.currentTimeMillis());
		editor.commit();

		// The comment field may still hold focus and the keyboard when the dialog closes.
		Util.hideSoftKeyboard(getContext(), this);
		
		dialog = null;
	}
	
	/** Initializes the dialog view
	 * 
	 * @param dialog dialog which owns this view
	 * @param storeString text shown on the screen which opens default
	 *                    market
	 */
	public void init(final Dialog dialog, String storeString) {
		
		this.dialog = dialog;
		currentScreen = "Rate2RatingScr";
		
        settings = Util.getPreferences(getContext());
        
        buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
        	@Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);

                dialog.dismiss();
            }
        });
        
        starsLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Every event inside the strip, moves included, updates the selection, so dragging
				// changes the rating; returning true consumes all touches. Example: width 500, x
				// 320 gives 0.64 × 5 = 3.2, truncated to index 3, which is four stars.
				// Rect.contains excludes the right edge, so the index cannot reach 5.
				Rect react = new Rect();
				v.getDrawingRect(react);
				
				if (react.contains((int)event.getX(), (int)event.getY())) {

					selectStars((int)((event.getX() / v.getWidth()) * stars.length));
				}
				return true;
			}
		});
        
        rateButton.setOnTouchListener(new ButtonOnActionTouchListener() {
        	@Override
        	public void onRelease(View v, MotionEvent event) {
        		
        		super.onRelease(v, event);
        		
        		onRateButtonPressed();
        	}
		});
        
        rateGoodRatingOnMarketText.setText(storeString);
        rateGoodRatingButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				
				rateOnMarket();
				
				if(dialog != null) dialog.dismiss();
			}
		});
        
        // Send is enabled only when the comment holds non-whitespace text.
        rateBadRatingEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if (s.toString().trim().length() > 0) {
					rateBadRatingButton.getBackground().setAlpha(255);
					rateBadRatingButton.setEnabled(true);
				} else {
					rateBadRatingButton.getBackground().setAlpha(SEND_BUTTON_DISABLED_ALPHA_VALUE);
					rateBadRatingButton.setEnabled(false);
				}
			}
		});
        // Sets the starting disabled state, since the watcher fires only when the text changes.
        rateBadRatingButton.getBackground().setAlpha(SEND_BUTTON_DISABLED_ALPHA_VALUE);
        rateBadRatingButton.setEnabled(false);
        rateBadRatingButton.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				
				// The request runs off the UI thread and the dialog closes without waiting; any
				// failure is only printed. The rating sent is selectedStarIndex + 1.
				new Thread() {
					
					@Override
					public void run() {
						try {
							
							RESTClient.fetch(
									FunNetworks.buildRateAppUrl(FunNetworks.isUseApps2(getContext()), selectedStarIndex + 1),
									rateBadRatingEditText.getText().toString());
						
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				
				Util.hideSoftKeyboard(getContext(), rateBadRatingEditText);
                
                Analytics.logEvent("Rate2CommentScr", "action", "sent");
				
				dialog.dismiss();
			}
		});
        
		initialised = true;
	}
	
	private void selectStars(int index) {

		selectedStarIndex = index;
		
		rateButton.setVisibility(View.VISIBLE);
		
		for (int i=0; i < stars.length; i++) {
			// Selects every star up to and including the touched one and clears the ones after it.
			stars[i].setSelected(i <= index);
		}
	}
	
	private void onRateButtonPressed() {

		rateMainLayout.setVisibility(View.GONE);
		
		// Index at or above the threshold leads to the store screen; anything lower, including -1,
		// leads to the comment screen.
		if (selectedStarIndex >= minimumStarsForGPlay) {
		
			rateGoodRatingLayout.setVisibility(View.VISIBLE);
            currentScreen = "Rate2StoreScr";
		
		} else {
			
			rateBadRatingLayout.setVisibility(View.VISIBLE);
			currentScreen = "Rate2CommentScr";
		}

		// Marks the app as rated and stores a display count of 3, or 9999 in debug mode; dismiss
		// later adds one more.
		int displayedCount = RateThisAppView.debugMode ? 9999 : 3;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("rateDialogDisplayedCount", displayedCount);
		editor.putBoolean("rateDialogRated", true);
		editor.commit();
        
        Analytics.logEvent("Rate2RatingScr",
                "action",
                "rate",
                "Rate2RatingScr",
                Integer.valueOf(selectedStarIndex + 1));
	}
	
	private void rateOnMarket() {
		
		Uri uri = Uri.parse(getStoreUrl());
		Intent i = new Intent(Intent.ACTION_VIEW).setData(uri);
		getContext().startActivity(i);
        
        // Logged only after startActivity returns, so a failed launch is not counted as a store
        // rating.
        Analytics.logEvent("Rate2StoreScr", "action", "rate");
	}
	
	public String getStoreUrl() {
		
		return Util.getPreferences(getContext()).getString("rateAppUrl", null);
	}
	
	public boolean isInitialised() {
		
		return initialised;
	}
	
	/** Sets from which rating you show Google Play "Rate in store" button
	 * 
	 * @param minimumStarsForGPlay zero-based index of the lowest selected star
	 *                             that displays "Rate in store" button
	 */
	public void setMinimumStarsForGPlay(int minimumStarsForGPlay) {
		
		this.minimumStarsForGPlay = minimumStarsForGPlay;
	}
	
	public boolean setTextColor(String info) {

		// Color.parseColor throws for unknown strings, which yields false. A missing or
		// non-TextView id also lands in the catch, after earlier views may already have been
		// recolored.
		try {
			
			int color = Color.parseColor(info);
			int[] textViewIds = new int[] {
					R.id.rateDialogTitle,
					R.id.rateBadRatingTitleText,
					R.id.rateGoodRatingOnMarketText,
					R.id.rateGoodRatingOnMarketTitleText
			};
			
			for (int id : textViewIds) {
				((TextView)findViewById(id)).setTextColor(color);
			}
			
			return true;
			
		} catch (Exception e) {
			
			return false;
		}
	}
}
