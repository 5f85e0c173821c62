package com.ixtenix.funnetworks.ui.event;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Event listener that handles pressing/releasing of a regular button with
 * PorterDuff filter support.
 * 
 * To enable this functionality simply extend this class and override
 * onPress/onRelease.
 */
public abstract class ButtonOnActionTouchListener extends DefaultOnActionTouchListener {
	/**
	 * Fixed tag keys for the saved text colors and the saved background, which must not clash with
	 * other tag keys set on the same views.
	 */
	private static final int KEY_COLOR_TEXT = 0xfffffc18;
	private static final int KEY_COLOR_BACKGROUND = 0xfffffc17;
	public static final int FILTER_COLOR_DEFAULT = 0xFF888888;
	public static final int FILTER_COLOR_LIGHT = 0xFFcccccc;

	protected boolean applyFilterToChildren = false;

	/**
	 * When true, a ColorDrawable background is replaced by a blended color instead of being
	 * filtered. This happens only on Honeycomb and later, because ColorDrawable.getColor is read.
	 */
	protected boolean tintBackground = false;

	protected boolean pressStateEnabled = true;

	protected int filterColor = FILTER_COLOR_DEFAULT;
	protected ColorFilter pressedColorFilter;

	/**
	 * Constructor.
	 * 
	 * @param filterColor
	 *            color for PorterDuff filter when pressed.
	 */
	public ButtonOnActionTouchListener(int filterColor) {
		super();
		this.filterColor = filterColor;
		this.pressedColorFilter = new PorterDuffColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Constructor.
	 */
	public ButtonOnActionTouchListener() {
		this(FILTER_COLOR_DEFAULT);
	}

	/**
	 * Constructor.
	 * 
	 * @param applyToChildren
	 *            true to apply the effect of pressing down to all children.
	 */
	public ButtonOnActionTouchListener(boolean applyToChildren) {
		this();
		this.applyFilterToChildren = applyToChildren;
	}

	/**
	 * Constructor.
	 * 
	 * @param applyToChildren
	 *            true to apply the effect of pressing down to all children.
	 * @param tintBackground
	 *            true to replace a solid colored Drawable background with a
	 *            blended color instead of applying the color filter to it
	 */
	public ButtonOnActionTouchListener(boolean applyToChildren, boolean tintBackground) {
		this(applyToChildren);
		this.tintBackground = tintBackground;
	}

	/**
	 * Constructor.
	 * 
	 * @param applyToChildren
	 *            true to apply the effect of pressing down to all children.
	 * @param filterColor
	 *            color for PorterDuff filter when pressed.
	 */
	public ButtonOnActionTouchListener(boolean applyToChildren, int filterColor) {
		this(filterColor);
		this.applyFilterToChildren = applyToChildren;
	}

	/**
	 * Constructor.
	 * 
	 * @param applyToChildren
	 *            true to apply the effect of pressing down to all children.
	 * @param tintBackground
	 *            true to replace a solid colored Drawable background with a
	 *            blended color instead of applying the color filter to it
	 * @param filterColor
	 *            color for PorterDuff filter when pressed.
	 */
	public ButtonOnActionTouchListener(boolean applyToChildren, boolean tintBackground, int filterColor) {
		this(applyToChildren, filterColor);
		this.tintBackground = tintBackground;
	}

	@Override
	public void onPress(View v, MotionEvent event) {
		// When children are included, applyPressedFilter runs on the root as part of the tree
		// walk, so the root is not filtered twice.
		v.setPressed(true);
		if (this.applyFilterToChildren) {
			pressChildren(v);
		} else {
			applyPressedFilter(v);
		}
	}

	@Override
	public void onRelease(View v, MotionEvent event) {
		v.setPressed(false);
		if (this.applyFilterToChildren) {
			releaseChildren(v);
		} else {
			clearPressedFilter(v);
		}
	}

	@Override
	public void onCancel(View v, MotionEvent event) {
		v.setPressed(false);
		if (this.applyFilterToChildren) {
			releaseChildren(v);
		} else {
			clearPressedFilter(v);
		}
	}

	private void applyPressedFilter(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(pressedColorFilter);
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Drawable[] drawables = textView.getCompoundDrawables();
			for (Drawable drawable : drawables) {
				if (drawable != null) {
					drawable.setColorFilter(pressedColorFilter);
				}
			}

			// The current colors are saved before they are replaced, so that clearPressedFilter
			// can restore them.
			textView.setTag(KEY_COLOR_TEXT, textView.getTextColors());
			textView.setTextColor(blendColor(textView.getTextColors().getDefaultColor(), filterColor));
		}

		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null) {
			if (tintBackground && bgDrawable instanceof ColorDrawable) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					ColorDrawable cd = (ColorDrawable) view.getBackground();
					view.setTag(KEY_COLOR_BACKGROUND, cd);
					// A fully transparent background has nothing to darken, so it is filled with
					// filterColor itself.
					if (cd.getOpacity() == PixelFormat.TRANSPARENT) {
						view.setBackgroundDrawable(new ColorDrawable(filterColor));
					} else {
						// The original drawable was saved under KEY_COLOR_BACKGROUND above and is
						// put back on release.
						view.setBackgroundDrawable(new ColorDrawable(blendColor(cd.getColor(), filterColor)));
					}
				}
			} else {
				bgDrawable.setColorFilter(pressedColorFilter);
			}
		}
		// Each filtered view also gets the pressed state, so children pressed through
		// pressChildren show it as well.
		if (pressStateEnabled) {
			view.setPressed(true);
		}
	}

	/**
	 * This is final and protected so that subclasses, for example delayed listeners, can clear the
	 * pressed look without a release event.
	 */
	protected final void clearPressedFilter(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(null);
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			Drawable[] drawables = textView.getCompoundDrawables();
			for (Drawable drawable : drawables) {
				if (drawable != null) {
					drawable.clearColorFilter();
				}
			}

			ColorStateList oldTextColor = (ColorStateList) textView.getTag(KEY_COLOR_TEXT);
			if (oldTextColor != null) {
				textView.setTextColor(oldTextColor);
			}

		}
		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null) {
			// A ColorDrawable background is only restored when one was saved. Its color filter is
			// cleared in any case, since it was filtered if tintBackground was off.
			if (bgDrawable instanceof ColorDrawable) {
				bgDrawable.clearColorFilter();
				if (view.getTag(KEY_COLOR_BACKGROUND) != null) {
					view.setBackgroundDrawable((ColorDrawable) view.getTag(KEY_COLOR_BACKGROUND));
				}
			} else {
				bgDrawable.clearColorFilter();
				// The redraw is posted because this may run off the view's own redraw.
				view.postInvalidate();
			}
		}
		if (pressStateEnabled) {
			view.setPressed(false);
		}
	}

	/**
	 * Depth first: every descendant is filtered before the group itself.
	 */
	private void pressChildren(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				pressChildren(group.getChildAt(i));
			}
		}
		applyPressedFilter(v);
	}

	private void releaseChildren(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				releaseChildren(group.getChildAt(i));
			}
		}
		clearPressedFilter(v);
	}

	private static int blendComponent(int component, int filterComponent) {
		int delta = -filterComponent + 0xff;
		return Math.max(component - delta, 0);
	}

	private int blendColor(int baseColor, int targetColor) {
		int a = blendComponent(Color.alpha(baseColor), Color.alpha(targetColor));
		int r = blendComponent(Color.red(baseColor), Color.red(targetColor));
		int g = blendComponent(Color.green(baseColor), Color.green(targetColor));
		int b = blendComponent(Color.blue(baseColor), Color.blue(targetColor));
		return Color.argb(a, r, g, b);
	}

	public void setPressedColorFilter(ColorFilter pressedColorFilter) {
		this.pressedColorFilter = pressedColorFilter;
	}

	public void setApplyFilterToChildren(boolean applyFilterToChildren) {
		this.applyFilterToChildren = applyFilterToChildren;
	}
}
