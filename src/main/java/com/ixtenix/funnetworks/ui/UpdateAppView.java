/*
 * Update-prompt banner that fills its title, action text and icon from GridManager values when
 * both a title and an icon name exist, and otherwise uses resource defaults. If the extra-bold
 * typeface loads, it upper-cases the action text, applies both typefaces and hides the icon. Click
 * listeners go to the inner layout. While a privacy update is pending, hiding the view calls
 * GridManager.getUpdateUrl and every delayed post waits 5 seconds.
 */
package com.ixtenix.funnetworks.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Util;

public class UpdateAppView extends RelativeLayout {

	private TextView textUpdateNow;
	private TextView textNewUpdateAvailable;
	private ImageView backgroundImage;
	private ImageView icon;
	private View innerLayout;
	private ImageView closeButton;
	
	/**
	 * Kept from the constructor and passed to the GridManager lookups.
	 */
	private Context context;	

	public UpdateAppView(Context context) {
		super(context);
		this.context = context;
	}
	
	public UpdateAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public UpdateAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	@Override
	protected void onFinishInflate(){
		
		super.onFinishInflate();

		boolean serverAdditions = false;
		
		textNewUpdateAvailable = (TextView) findViewById(R.id.update_app_text_new_update_available);
		textUpdateNow = (TextView) findViewById(R.id.update_app_text_update_now);
		backgroundImage = (ImageView) findViewById(R.id.update_app_background);
		icon = (ImageView) findViewById(R.id.update_app_icon);
		innerLayout = findViewById(R.id.update_app_inner_layout);
		closeButton = (ImageView) findViewById(R.id.update_app_close_button);
		
		// Server values are used only when both title and icon name are non-empty. The icon name
		// is resolved as a drawable in this package, and a result of 0 means not found, which
		// hides the icon but keeps the server texts.
		if (!TextUtils.isEmpty(GridManager.getUpdateTitle(context)) && !TextUtils.isEmpty(GridManager.getUpdateIcon(context))) {
			int iconId = getResources().getIdentifier(GridManager.getUpdateIcon(context), "drawable", getContext().getPackageName()); 
			if ( iconId == 0) {
				icon.setVisibility(View.GONE);
			}
			else {
				icon.setImageDrawable(getResources().getDrawable(iconId));
				icon.setVisibility(View.VISIBLE);
			}
			
			getTextNewUpdateAvailable().setText(GridManager.getUpdateTitle(context));
			
			// The action text is optional; when it is empty, the update-now label is hidden.
			if (!TextUtils.isEmpty(GridManager.getUpdateAction(context))) {
				getTextUpdateNow().setText(GridManager.getUpdateAction(context));
				getTextUpdateNow().setVisibility(View.VISIBLE);
			}
			else {
				getTextUpdateNow().setVisibility(View.GONE);
			}
			serverAdditions = true;
		}
		
		// if anything is missing use the default strings
		if (!serverAdditions) {
			textNewUpdateAvailable.setText(getResources().getString(R.string.app_update_dialog_title));
			textUpdateNow.setText(getResources().getString(R.string.app_update_dialog_button));
			icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
			icon.setVisibility(View.VISIBLE);
		}
		
		Typeface whiteTF = Util.loadTypeface(getContext().getString(com.ixtenix.funnetworks.R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
		Typeface boldTF = Util.loadTypeface(getContext().getString(com.ixtenix.funnetworks.R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());
		// When the extra-bold face loads, it overrides the icon choice above and hides it; the
		// action text is upper-cased in the default locale.
		if (whiteTF != null) {
			textUpdateNow.setText(textUpdateNow.getText().toString().toUpperCase());
			textUpdateNow.setTypeface(whiteTF);
			textNewUpdateAvailable.setTypeface(boldTF);
			icon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Drops drawables from both images and the inner background; the fields are set in
	 * onFinishInflate, so this works only after inflation.
	 */
	public void destroyView() {
		backgroundImage.setImageDrawable(null);
		innerLayout.setBackgroundDrawable(null);
		icon.setImageDrawable(null);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Forwards to the inner layout instead of this view, so a listener set before inflation
		// finds innerLayout still null.
		innerLayout.setOnClickListener(listener);
	}

	public TextView getTextUpdateNow() {
		return textUpdateNow;
	}

	public void setTextUpdateNow(String text) {
		this.textUpdateNow.setText(text);
	}
	
	public void setTextUpdateNow(int resourceId) {
		this.textUpdateNow.setText(resourceId);
	}

	public TextView getTextNewUpdateAvailable() {
		return textNewUpdateAvailable;
	}

	public void setTextNewUpdateAvailable(String textNewUpdateAvailable) {
		this.textNewUpdateAvailable.setText(textNewUpdateAvailable);
	}
	
	public void setTextNewUpdateAvailable(int resourceId) {
		this.textNewUpdateAvailable.setText(resourceId);
	}

	public ImageView getBackgroundImage() {
		return backgroundImage;
	}

	@SuppressWarnings("deprecation")
	public void setBackgroundImage(Bitmap backgroundImage) {
		// The same bitmap is shown in the image view and also used as the inner layout's
		// background.
		this.backgroundImage.setImageBitmap(backgroundImage);
		this.innerLayout.setBackgroundDrawable(new BitmapDrawable(backgroundImage));
	}
	
	public void setBackgroundImage(int resourceId) {
		this.backgroundImage.setImageResource(resourceId);
		this.innerLayout.setBackgroundResource(resourceId);
	}
	
	public ImageView getIcon() {
		return icon;
	}

	public void setIcon(ImageView icon) {
		// Replaces only the stored reference, not the view in the layout; later calls such as
		// destroyView act on the new one.
		this.icon = icon;
	}

	public View getInnerLayout() {
		return innerLayout;
	}

	public void setInnerLayout(View innerLayout) {
		this.innerLayout = innerLayout;
	}

	public ImageView getCloseButton() {
		return closeButton;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		
		// Hiding while a privacy update is pending calls GridManager.getUpdateUrl with true; other
		// visibility changes only pass through.
		if (visibility == View.GONE && GridManager.isPrivacyUpdatePending(getContext())) {
			GridManager.getUpdateUrl(getContext(), true);
		}
	}

	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {
		if (GridManager.isPrivacyUpdatePending(getContext())) {
			// While pending, any requested delay is replaced, e.g. postDelayed(r, 300) runs after
			// 5000 ms.
			delayMillis = 5000L;
		}
		return super.postDelayed(action, delayMillis);
	}
}
