/*
 * Gives a view a pressed look while it is touched by toggling its pressed state and, when
 * filterEnabled is set, darkening it with a multiply color filter. onPress, onRelease and onCancel
 * act either on the touched view alone or, with applyFilterToChildren, on every view in its
 * subtree. applyPressedFilter and clearPressedFilter work as a pair. The first saves a TextView's
 * text colors in a tag and the second reads them back, so the text is restored only when a clear
 * follows an apply on the same view.
 */
package com.ixtenix.funnetworks.ui.event;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Multi touch event listener.
 */
public abstract class ButtonOnActionMultiTouchListener extends MultiTouchOnActionTouchListener {

	public static final int FILTER_COLOR_DEFAULT = 0xFF888888;
	public static final int FILTER_COLOR_LIGHT = 0xFFcccccc;

	protected boolean applyFilterToChildren = false;

	protected boolean filterEnabled = false;
	protected int filterColor = FILTER_COLOR_DEFAULT;
	protected ColorFilter pressedColorFilter;

	/**
	 * Constructor.
	 * 
	 * @param filterColor
	 *            color for PorterDuff filter when pressed.
	 */
	public ButtonOnActionMultiTouchListener(int filterColor) {
		super();
		this.filterColor = filterColor;
		// The filter is built once from filterColor. MULTIPLY scales each drawable channel by the
		// matching channel of the color, so 0xFF888888 (136 of 255) cuts brightness to about half.
		this.pressedColorFilter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Constructor.
	 */
	public ButtonOnActionMultiTouchListener() {
		this(FILTER_COLOR_DEFAULT);
	}

	/**
	 * This is the only constructor that sets filterEnabled; every other one leaves it false, so
	 * their instances toggle the pressed state but never change colors.
	 */
	public ButtonOnActionMultiTouchListener(boolean enableFilter, boolean applyToChildren) {
		this();
		this.applyFilterToChildren = applyToChildren;
		this.filterEnabled = enableFilter;
	}

	/**
	 * Constructor.
	 * 
	 * @param applyToChildren
	 *            true to apply the effect of pressing down to all children.
	 */
	public ButtonOnActionMultiTouchListener(boolean applyToChildren) {
		this();
		this.applyFilterToChildren = applyToChildren;
	}

	/**
	 * Constructor.
	 * 
	 * @param applyToChildren
	 *            true to apply the effect of pressing down to all children.
	 * @param filterColor
	 *            color for PorterDuff filter when pressed.
	 */
	public ButtonOnActionMultiTouchListener(boolean applyToChildren, int filterColor) {
		this(filterColor);
		this.applyFilterToChildren = applyToChildren;
	}

	@Override
	public void onPress(View v, MotionEvent event) {
		// pressChildren also presses v itself after its descendants, so v needs no separate call
		// here.
		if (this.applyFilterToChildren) {
			pressChildren(v);
		} else {
			applyPressedFilter(v);
			v.setPressed(true);
		}
	}

	@Override
	public void onRelease(View v, MotionEvent event) {
		if (v == null) {
			return;
		}

		// v is cleared before the subtree is walked, and releaseChildren then clears the whole
		// subtree, v included.
		clearPressedFilter(v);
		v.setPressed(false);
		if (this.applyFilterToChildren) {
			releaseChildren(v);
		}
	}

	@Override
	public void onCancel(View v, MotionEvent event) {
		clearPressedFilter(v);
		v.setPressed(false);
		if (this.applyFilterToChildren) {
			releaseChildren(v);
		}
	}

	private void applyPressedFilter(View view) {
		if (filterEnabled) {
			// An ImageView takes the filter on its image only, so its background stays unfiltered
			// in this branch.
			if (view instanceof ImageView) {
				((ImageView) view).setColorFilter(pressedColorFilter);
			} else {
				if (view.getBackground() != null) {
					view.getBackground().setColorFilter(pressedColorFilter);
				}
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					Drawable[] drawables = textView.getCompoundDrawables();
					for (Drawable drawable : drawables) {
						if (drawable != null) {
							drawable.setColorFilter(pressedColorFilter);
						}
					}

					// The whole ColorStateList is stored as a tag keyed by the view's own id, so
					// clearPressedFilter can restore every state and not only the default color.
					textView.setTag(textView.getId(), textView.getTextColors());

					int textColor = textView.getTextColors().getDefaultColor();
					int filterColor = this.filterColor;

					// Blends with filterColor, not pressedColorFilter. For example, white
					// 0xFFFFFFFF with 0xFF888888 keeps alpha 255, while each color channel becomes
					// 255 - 119 = 136, giving 0xFF888888.
					int a = blendComponent(Color.alpha(textColor), Color.alpha(filterColor));
					int r = blendComponent(Color.red(textColor), Color.red(filterColor));
					int g = blendComponent(Color.green(textColor), Color.green(filterColor));
					int b = blendComponent(Color.blue(textColor), Color.blue(filterColor));

					textView.setTextColor(Color.argb(a, r, g, b));
				}
			}
		}
	}

	private void clearPressedFilter(View view) {
		if (filterEnabled) {
			if (view instanceof ImageView) {
				((ImageView) view).setColorFilter(null);
			} else {
				if (view.getBackground() != null) {
					view.getBackground().setColorFilter(null);
				}
				if (view instanceof TextView) {
					TextView textView = (TextView) view;
					Drawable[] drawables = textView.getCompoundDrawables();
					for (Drawable drawable : drawables) {
						if (drawable != null) {
							drawable.setColorFilter(null);
						}
					}

					// If apply never ran on this view, no tag is found, the result is null and the
					// text color is left as it is.
					ColorStateList oldTextColors = (ColorStateList) textView.getTag(textView.getId());
					if (oldTextColors != null) {
						textView.setTextColor(oldTextColors);
					}
				}
			}
		}
	}

	/**
	 * Children are handled depth first, before their parent, and the parent itself is pressed
	 * last.
	 */
	private void pressChildren(View v) {
		// Walks the subtree in the same order as pressChildren, descendants first and then v; a
		// view that is not a ViewGroup is simply pressed on its own.
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				pressChildren(group.getChildAt(i));
			}
		}
		applyPressedFilter(v);
		v.setPressed(true);
	}

	private void releaseChildren(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				releaseChildren(group.getChildAt(i));
			}
		}
		clearPressedFilter(v);
		v.setPressed(false);
	}

	/**
	 * Lowers the component by 255 minus the filter component and floors the result at 0. For
	 * example, 0x40 with 0x88 gives 64 - 119 < 0, which clamps to 0.
	 */
	private static int blendComponent(int component, int filterComponent) {
		int delta = -filterComponent + 0xff;
		return Math.max(component - delta, 0);
	}

	/**
	 * Affects only drawables filtered from now on; the text blend is still derived from
	 * filterColor.
	 */
	public void setPressedColorFilter(ColorFilter pressedColorFilter) {
		this.pressedColorFilter = pressedColorFilter;
	}

	public void setApplyFilterToChildren(boolean applyFilterToChildren) {
		this.applyFilterToChildren = applyFilterToChildren;
	}
}
