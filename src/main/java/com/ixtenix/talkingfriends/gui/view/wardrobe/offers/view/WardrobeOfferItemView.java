/*
 * Shows one row of the offers list, binding an offer's title, required action, scaled points and
 * thumbnail, and firing OFFER_CLICK with the offer when tapped while enabled. updateView rebinds
 * only when it is given a different offer instance. If no thumbnail is ready, the row shows a
 * progress bar and loads the image on a worker thread. The image is applied only if the row still
 * shows that offer, because the list adapter reuses rows for other positions.
 */
package com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.text.NumberFormat;

public class WardrobeOfferItemView extends LinearLayout implements ActivateListener {

	private ViewGroup promoImageLayout;
	View promoImageProgressBar;
	ImageView promoImage;
	private TextView titleText;
	private TextView descriptionText;
	private TextView pointsText;
	OfferProvider.Offer offer;
	/**
	 * Reused buffer for the frame background's padding, so onMeasure allocates nothing on each
	 * pass.
	 */
	private Rect padding = new Rect();
	private View earnView;

	public WardrobeOfferItemView(Context context) {
		super(context);
	}

	public WardrobeOfferItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		promoImageLayout = (ViewGroup) findViewById(R.id.wardrobeOffersItemPromoImageLayout);
		promoImageProgressBar = findViewById(R.id.wardrobeOffersItemPromoImageProgressBar);
		promoImage = (ImageView) findViewById(R.id.wardrobeOffersItemPromoImage);
		descriptionText = (TextView) findViewById(R.id.wardrobeOffersItemDescription);
		titleText = (TextView) findViewById(R.id.wardrobeOffersItemTitle);
		pointsText = (TextView) findViewById(R.id.wardrobeOffersItemPoints);
		earnView = findViewById(R.id.wardrobeOffersItemEarnView);

		if (isInEditMode()) {
			init(null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The promo image is sized to the inner area of its frame background, which is the
		// intrinsic size minus the padding. For example, a 120x100 background with 10px padding on
		// every side gives a 100x80 image.
		promoImageLayout.getBackground().getPadding(padding);
		int width = promoImageLayout.getBackground().getIntrinsicWidth() - padding.left - padding.right;
		int height = promoImageLayout.getBackground().getIntrinsicHeight() - padding.top - padding.bottom;

		promoImage.getLayoutParams().width = width;
		promoImage.getLayoutParams().height = height;

		// The layout params are changed before measuring, so this pass already uses the new size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void init(final UiStateManager stateManager) {
		setOnTouchListener(new ButtonOnActionTouchListener(true, Color.LTGRAY) {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				new StringBuilder("Offer clicked: ").append(offer.title).append("\ndescription: ").append(offer.requiredAction);
				if (WardrobeOfferItemView.this.isEnabled()) {
					stateManager.fireAction(WardrobeAction.OFFER_CLICK, offer);
				}
			}
		});
	}

	public void updateView(OfferProvider.Offer offer) {
		// Compares references, so binding the same Offer object again does nothing, while an equal
		// but distinct object is rebound.
		if (this.offer != offer) {
			this.offer = offer;
			titleText.setText(offer.title);
			descriptionText.setText(offer.requiredAction);

			// Uses integer division by the callback's divisor when usePointsDivisor() is true.
			// With a divisor of 100, both 2500 and 2550 points show as 25.
			int displayPoints = offer.points / (Offers.usePointsDivisor() ? Offers.getOffersCallback().offersPointsDivisor() : 1);
			pointsText.setText(NumberFormat.getInstance().format(displayPoints));

			Bitmap thumb = offer.getThumb(true);

			if (thumb != null) {
				promoImage.setImageBitmap(thumb);
				promoImageProgressBar.setVisibility(View.GONE);
			} else {
				promoImage.setImageBitmap(null);
				promoImageProgressBar.setVisibility(View.VISIBLE);

				// Captured so the worker and the posted runnables can tell whether the row was
				// rebound to another offer in the meantime.
				final OfferProvider.Offer requested = offer;
				new Thread() {

					@Override
					public void run() {
						// only apply the thumbnail if the view still shows the offer it was loaded for
						if (requested == WardrobeOfferItemView.this.offer) {
							final Bitmap thumb = WardrobeOfferItemView.this.offer.getThumb();

							if (requested == WardrobeOfferItemView.this.offer) {
								// A null or zero-sized bitmap counts as no thumbnail, so the image
								// is cleared and the spinner is hidden instead of spinning
								// forever.
								if (thumb != null && thumb.getWidth() > 0 && thumb.getHeight() > 0) {
									// post runs the runnable on the UI thread. The offer is
									// checked again there because the row may have been rebound
									// while the runnable was queued.
									post(new Runnable() {

										@Override
										public void run() {
											if (requested == WardrobeOfferItemView.this.offer) {
												promoImage.setImageBitmap(thumb);
												promoImageProgressBar.setVisibility(View.GONE);
											}
										}
									});
								} else {
									post(new Runnable() {

										@Override
										public void run() {
											if (requested == WardrobeOfferItemView.this.offer) {
												promoImage.setImageBitmap(null);
												promoImageProgressBar.setVisibility(View.GONE);
											}
										}
									});

								}
							}
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Nothing here makes the earn view visible again, so a reused row stays hidden once this has
	 * run.
	 */
	public void hideEarnTextView() {
		earnView.setVisibility(View.GONE);
	}

	@Override
	public void onActivate() {
		setEnabled(true);
	}

	@Override
	public void onDeactivate() {
		setEnabled(false);
	}

}
