/*
 * TextView that fits its font size to its measured box and, unless shadow mode is on, draws the
 * text itself as a stroked outline under a filled pass. Each measure pass resizes the text, then
 * rebuilds both paints with the new size. The shadow radius and color double as the outline's
 * stroke width and color.
 */
package com.ixtenix.unity.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import org.springframework.util.Assert;

public class O7TextView extends TextView {

	/**
	 * Shared by the fitting and drawing layouts so line spacing matches between them.
	 */
	private static final float spacingMult = 1.0f;
	private static final float spacingAdd = 0.0f;
	private static final boolean includePadding = true;
	private int color;

	private TextPaint textPaintOutline;
	private int strokeColor;
	private float strokeWidth;
	private StaticLayout staticLayoutText;
	private StaticLayout staticLayoutOutline;
	private android.graphics.Paint.Join strokeJoin = Paint.Join.ROUND;
	/**
	 * Copied from the TextView layout in initPaint; stays null until a layout exists.
	 */
	private Layout.Alignment alignment = null;
	private TextPaint textPaint;
	private boolean useShadow;

	private boolean multiLineDownScale = false;
	private int multiLineDownScaleLineLimit = Integer.MAX_VALUE;
	private float multiLineDownScaleFactor = 1;

	private float minTextSize = 1;
	private float maxTextSize = Float.MAX_VALUE;
	/**
	 * Last fitted size in pixels; zero until the first resize that gets past the empty-text and
	 * zero-size checks.
	 */
	private float originalTextSize;

	public O7TextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public O7TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public O7TextView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Taken after inflation so a color set in XML is used by the fill paint.
		color = getCurrentTextColor();
		initPaint();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Needs the sizes super.onMeasure just set; the paints are rebuilt after so they use the
		// fitted size.
		resizeText();

		initPaint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (useShadow) {
			super.onDraw(canvas);
		} else {

			int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

			// Rebuilt on every draw at the padded width; the outline is drawn first so the fill
			// covers the stroke's inner half.
			staticLayoutOutline = new StaticLayout(getText(), textPaintOutline, width, alignment,
					spacingMult, spacingAdd, includePadding);
			staticLayoutText = new StaticLayout(getText(), textPaint, width, alignment,
					spacingMult, spacingAdd, includePadding);

			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			staticLayoutOutline.draw(canvas);
			staticLayoutText.draw(canvas);
			canvas.restore();
		}

	}

	@Override
	public void setTextColor(int color) {
		super.setTextColor(color);
		this.color = color;
	}

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		super.setShadowLayer(radius, dx, dy, color);

		// The shadow stays on the TextView paint and shows only in shadow mode; otherwise the
		// stroke width and color come from here.
		strokeWidth = radius;
		strokeColor = color;

	}

	private void initPaint() {

		if (textPaint == null) {
			textPaint = new TextPaint();
		}
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(getTextSize());
		textPaint.setColor(color);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(getTypeface());

		if (textPaintOutline == null) {
			textPaintOutline = new TextPaint();
		}
		textPaintOutline.setAntiAlias(true);
		textPaintOutline.setTextSize(getTextSize());
		textPaintOutline.setColor(strokeColor);
		textPaintOutline.setStyle(Paint.Style.STROKE);
		textPaintOutline.setTypeface(getTypeface());
		textPaintOutline.setStrokeWidth(strokeWidth);
		// Guards the join kept on the outline paint, defaulting it to ROUND.
		if (strokeJoin == null) {
			strokeJoin = Paint.Join.ROUND;
		}
		textPaintOutline.setStrokeJoin(strokeJoin);

		if (getLayout() != null) {
			alignment = getLayout().getAlignment();
		}

	}

	public void resizeText() {

		if (originalTextSize != 0) {
			// Restores the last fitted size, so the search starts from it and any size set by
			// setTextSize since then is replaced.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
		}

		String text = getText().toString();

		// Don't do anything with empty strings
		if (text.length() == 0) {
			return;
		}
		int targetWidth = getMeasuredWidth();
		int targetHeight = getMeasuredHeight();

		// Will happen for WRAP_CONTENT.
		if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (getBackground() != null) {
				targetWidth = getBackground().getIntrinsicWidth();
			}
		}
		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			if (getBackground() != null) {
				targetHeight = getBackground().getIntrinsicHeight();
			}
		}

		if (targetWidth == 0 || targetHeight == 0) {
			return;

		}

		float newTextSize = calcSize(text, targetWidth, targetHeight);
		// Uses the line count from the existing layout; e.g. limit 3 and factor 0.8 turn a fitted
		// 40px into 32px once three lines are shown.
		if (multiLineDownScale && getLineCount() >= multiLineDownScaleLineLimit) {
			newTextSize *= multiLineDownScaleFactor;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);

		// Stored in pixels and restored in pixels.
		originalTextSize = getTextSize();

	}

	/**
	 * Linear search in 1px steps for the largest size whose layout height fits the padded height
	 * at the padded width. E.g. at 20px, fitting through 22 but not 23 returns 22; too tall at 20
	 * and fitting at 18 returns 18.
	 */
	private float calcSize(String text, int targetWidth, int targetHeight) {

		float textSize = getTextSize();

		// height
		int availableHeight = targetHeight - (getPaddingTop() + getPaddingBottom());

		// width
		int availablewidth = targetWidth - (getPaddingLeft() + getPaddingRight());

		int height = calcHeight(textSize, availablewidth, text);

		if (height != availableHeight) {
			if (height < availableHeight) {

				for (;;) {
					// do step up
					textSize += 1;

					if (textSize > maxTextSize) {
						return maxTextSize;
					}

					// check height
					height = calcHeight(textSize, availablewidth, text);
					if (height > availableHeight) {
						// last size was right
						return textSize - 1;

					}
				}

			} else {

				// step down
				for (;;) {
					// do step down
					textSize -= 1;

					// Returns the minimum even if the text is still too tall at that size.
					if (textSize <= minTextSize) {
						return minTextSize;
					}

					// check height
					height = calcHeight(textSize, availablewidth, text);
					if (height <= availableHeight) {
						// its ok
						return textSize;

					}
				}
			}
		}

		// Reached only when the height matches exactly; then the current size is just clamped.
		if (textSize >= maxTextSize) {
			textSize = maxTextSize;
		} else if (textSize <= minTextSize) {
			textSize = minTextSize;
		}

		return textSize;
	}

	private int calcHeight(float textSize, int targetWidth, CharSequence text) {

		// A copy, so trial sizes never change the view's own paint.
		TextPaint tp = new TextPaint(getPaint());
		tp.setTextSize(textSize);

		StaticLayout staticLayout = new StaticLayout(text, tp, targetWidth,
				Layout.Alignment.ALIGN_NORMAL, spacingMult, spacingAdd, includePadding);

		return staticLayout.getHeight();

	}

	/**
	 * Takes effect at the next resize; the shown code has no way to turn it off.
	 */
	public void configureMultiLineDownScale(int lineLimit, float factor) {
		multiLineDownScale = true;
		multiLineDownScaleLineLimit = lineLimit;
		multiLineDownScaleFactor = factor;
	}

	/**
	 * Set the lower text size limit and relayout the view if the current size is below it
	 */
	public void setMinTextSize(float minTextSize) {
		// Spring's Assert.state throws IllegalStateException, so a bad bound leaves the old value
		// in place.
		Assert.state(minTextSize > 0, "minTextSize must be > 0");
		Assert.state(minTextSize <= maxTextSize, "minTextSize must be <= max text size");
		this.minTextSize = minTextSize;
		if (getTextSize() < minTextSize) {
			requestLayout();
			invalidate();
		}
	}

	/**
	 * @return the min text size
	 */
	public float getMinTextSize() {
		return minTextSize;
	}

	/**
	 * Set the upper text size limit and relayout the view if the current size is above it
	 */
	public void setMaxTextSize(float maxTextSize) {
		Assert.state(maxTextSize >= minTextSize, "maxTextSize must be >= min text size");
		this.maxTextSize = maxTextSize;
		if (getTextSize() > maxTextSize) {
			requestLayout();
			invalidate();
		}
	}

	/**
	 * @return the max text size
	 */
	public float getMaxTextSize() {
		return maxTextSize;
	}

	/**
	 * No redraw is requested; the mode applies from the next draw.
	 */
	public void setUseShadow(boolean useShadow) {
		this.useShadow = useShadow;
	}

}
