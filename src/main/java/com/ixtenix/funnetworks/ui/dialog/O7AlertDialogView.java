/*
 * Lays out an alert dialog's title, message, optional icon and up to four buttons (positive,
 * neutral, negative, close) inside a RelativeLayout that a Dialog hosts through DialogContent.
 * After inflation, onFinishInflate finds the child views, hides every button and applies fonts.
 * Callers then set text, icon and listeners, and init(Dialog) wires touch handlers and shows only
 * the buttons whose listener is set at that moment. Each handler passes the stored dialog to its
 * listener. destroyView, reached through dismiss, clears the listeners and the dialog so later
 * touches call nothing. onMeasure caps the width at the main layout background's intrinsic width
 * when this view has no background of its own.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Util;

public class O7AlertDialogView extends RelativeLayout implements DialogContent {
    private static final String TAG = "O7AlertDialogView";
    /**
     * Set to true at the end of init(Dialog) and back to false by destroyView; callers such as
     * O7ParentalGateDialog read it so init runs only when the view is not yet wired.
     */
    boolean initialised = false;

    private OnPositiveButtonListener positiveButtonListener;
    private OnNeutralButtonListener neutralButtonListener;
    private OnNegativeButtonListener negativeButtonListener;
    private OnCloseButtonListener closeButtonListener;
    /**
     * The right-hand compound drawable taken from the title view at inflation, kept so setTitle
     * can put it back after it has been cleared.
     */
    private Drawable titleDrawable;

    protected TextView messageView;
    protected ImageView messageIcon;
    protected LinearLayout mainLayout;
    protected TextView titleView;
    protected View separatorLine;

    protected TextView buttonPositive;
    protected TextView buttonNeutral;
    protected TextView buttonNegative;
    protected ImageView buttonClose;
    /**
     * The dialog handed to init and passed to every button listener; the touch handlers skip the
     * listener call while this is null, which is the case before init and after destroyView.
     */
    private Dialog dialog;

    protected ImageView middleSeparator;
    protected ImageView bottomSeparatorLine;
    protected ProgressBar spinner;

    /**
     * Loaded from the font path in the O7DialogPathToCustomFont string. It stays null in edit
     * mode, and subclasses apply it to their own views only when it is non-null.
     */
    protected Typeface customTypeface;

    public O7AlertDialogView(Context context) {
        super(context);
    }

    public O7AlertDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7AlertDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainLayout = (LinearLayout) findViewById(R.id.o7DialogMainLayout);
        titleView = (TextView) findViewById(R.id.o7DialogTitle);
        messageView = (TextView) findViewById(R.id.o7DialogMessage);
        messageIcon = (ImageView) findViewById(R.id.o7DialogMessageIcon);
        separatorLine = findViewById(R.id.o7DialogSeparatorLine);
        bottomSeparatorLine = (ImageView) findViewById(R.id.o7DialogBottomSeparatorLine);
        spinner = (ProgressBar) findViewById(R.id.o7DialogProgressBarSpinner);
        middleSeparator = (ImageView) findViewById(R.id.O7AlertDialogMiddleSeparator);

        buttonPositive = (TextView) findViewById(R.id.o7DialogButtonPositive);
        buttonNeutral = (TextView) findViewById(R.id.o7DialogButtonNeutral);
        buttonNegative = (TextView) findViewById(R.id.o7DialogButtonNegative);
        buttonClose = (ImageView) findViewById(R.id.o7DialogButtonClose);

        // Every button starts hidden; init(Dialog) makes the positive, neutral, negative and close
        // buttons visible only when a listener for them is already set.
        buttonPositive.setVisibility(GONE);
        // String.toUpperCase() uses the device's default locale, and this only affects the text
        // present in the layout now; text set later directly on a button keeps its case.
        buttonPositive.setText(buttonPositive.getText().toString().toUpperCase());
        buttonNeutral.setVisibility(GONE);
        buttonNeutral.setText(buttonNeutral.getText().toString().toUpperCase());
        buttonNegative.setVisibility(GONE);
        buttonNegative.setText(buttonNegative.getText().toString().toUpperCase());
        buttonClose.setVisibility(GONE);

        // Index 2 of getCompoundDrawables() is the right-hand drawable. It must be read before the
        // setTitle(null) call below, because setTitle without a drawable clears every compound
        // drawable on the title view.
        titleDrawable = titleView.getCompoundDrawables()[2];

        // In the layout editor, sample text, the neutral button and the close button are shown so
        // the preview is not empty; at run time the title and message start hidden and the custom
        // font is loaded.
        if (this.isInEditMode()) {
            setTitle("TTitle");
            setMessage("MMessage");
            buttonNeutral.setVisibility(VISIBLE);
            showButtonClose(true);
        } else {
            setTitle(null);
            setMessage(null);
            customTypeface = Util.loadTypeface(getContext().getString(R.string.O7DialogPathToCustomFont), getContext().getAssets());
        }

        if (customTypeface != null) {
            titleView.setTypeface(customTypeface);
            buttonPositive.setTypeface(customTypeface);
            buttonNeutral.setTypeface(customTypeface);
            buttonNegative.setTypeface(customTypeface);
        }

        // When the semi-bold font loads, it goes on the message, and the extra-bold font replaces
        // any custom typeface on the title and the three text buttons.
        Typeface regular = Util.loadTypeface(getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());
        Typeface bold = Util.loadTypeface(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
        if (regular != null) {
            titleView.setTypeface(bold);
            messageView.setTypeface(regular);
            buttonPositive.setTypeface(bold);
            buttonNegative.setTypeface(bold);
            buttonNeutral.setTypeface(bold);

            // The main layout is then fixed to its background's intrinsic width, using whatever
            // background is in place at this point; with this class's own setTitle, that is the
            // drawable chosen for the current title.
            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
            params.width = mainLayout.getBackground().getIntrinsicWidth();
            mainLayout.setLayoutParams(params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With its own background the view measures normally. Without one, the width is limited to
        // the main layout background's intrinsic width and, unless the parent leaves width
        // unspecified, to the parent's offered size too. For example, an intrinsic width of 600 px
        // under an EXACTLY 720 spec gives AT_MOST 600, and under EXACTLY 480 it gives AT_MOST 480.
        if (this.getBackground() != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int maxWidth = mainLayout.getBackground().getIntrinsicWidth();
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                maxWidth = Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec));
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        }
    }

    /**
     * Does nothing. O7Dialog.cancel calls this before cancelling, so listeners and the dialog
     * reference stay in place until the dismiss that follows.
     */
    @Override
    public void cancel() {

    }

    /**
     * O7Dialog.dismiss calls this before notifying its own dismiss listeners, so by then the
     * button listeners and the dialog reference are already cleared.
     */
    @Override
    public void dismiss() {
        destroyView();
    }


    @Override
    public View getDialogView() {
        return this;
    }

    /**
     * Must run after the listener setters. Each button block is entered only when its listener is
     * non-null at this moment, so a listener set later is stored, but its button stays hidden and
     * gets no touch handler.
     */
    public void init(Dialog d) {
        this.dialog = d;

        if (positiveButtonListener != null) {
            // The button's current background is turned into a bitmap by Util.drawableToBitmap and
            // set back as a new BitmapDrawable instance, so the button holds a different drawable
            // object from the one it was inflated with.
            Drawable backgroundDrawable = buttonPositive.getBackground();
            Bitmap backgroundBitmap = Util.drawableToBitmap(backgroundDrawable);

            Drawable backgroundCopy = new BitmapDrawable(getResources(), backgroundBitmap);
            buttonPositive.setBackgroundDrawable(backgroundCopy);

            buttonPositive.setOnTouchListener(new ButtonOnActionTouchListener(true) {
                @Override
                public void onRelease(View view, MotionEvent event) {
                    super.onRelease(view, event);
                    // The listener and the dialog are read again at release time rather than
                    // captured, so after destroyView clears them, a release on a still-visible
                    // button calls nothing.
                    if (positiveButtonListener != null && dialog != null) {
                        positiveButtonListener.onPositiveButton(dialog);
                    }
                }
            });
            buttonPositive.setVisibility(View.VISIBLE);
        }

        if (neutralButtonListener != null) {
            Drawable backgroundDrawable = buttonNeutral.getBackground();
            Bitmap backgroundBitmap = Util.drawableToBitmap(backgroundDrawable);

            Drawable backgroundCopy = new BitmapDrawable(getResources(), backgroundBitmap);
            buttonNeutral.setBackgroundDrawable(backgroundCopy);

            buttonNeutral.setOnTouchListener(new ButtonOnActionTouchListener(true) {
                @Override
                public void onRelease(View view, MotionEvent event) {
                    super.onRelease(view, event);
                    if (neutralButtonListener != null && dialog != null) {
                        neutralButtonListener.onNeutralButton(dialog);
                    }
                }
            });
            buttonNeutral.setVisibility(View.VISIBLE);
        }

        if (negativeButtonListener != null) {
            Drawable backgroundDrawable = buttonNegative.getBackground();
            Bitmap backgroundBitmap = Util.drawableToBitmap(backgroundDrawable);

            Drawable backgroundCopy = new BitmapDrawable(getResources(), backgroundBitmap);
            buttonNegative.setBackgroundDrawable(backgroundCopy);

            buttonNegative.setOnTouchListener(new ButtonOnActionTouchListener(true) {
                @Override
                public void onRelease(View view, MotionEvent event) {
                    super.onRelease(view, event);
                    if (negativeButtonListener != null && dialog != null) {
                        negativeButtonListener.onNegativeButton(dialog);
                    }
                }
            });

            buttonNegative.setVisibility(View.VISIBLE);
        }

        if (closeButtonListener != null) {
            // Unlike the other three buttons, the close button keeps its inflated background and
            // uses the no-argument ButtonOnActionTouchListener constructor.
            buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
                @Override
                public void onRelease(View view, MotionEvent event) {
                    super.onRelease(view, event);
                    if (closeButtonListener != null && dialog != null) {
                        closeButtonListener.onCloseButton(dialog);
                    }
                }
            });
            buttonClose.setVisibility(View.VISIBLE);
        }

        // The neutral background is looked up by a drawable name held in the
        // rate_this_app_now_light_button_background string. It replaces whatever background the
        // neutral button had, whether or not a neutral listener is set.
        int resId = getResources().getIdentifier(getResources().getString(R.string.rate_this_app_now_light_button_background), "drawable", getContext().getPackageName());
        Drawable neutralButtonBackground = Util.getDrawable(resId, getContext());
        buttonNeutral.setBackgroundDrawable(neutralButtonBackground);

        initialised = true;

        // On API 18 and lower, the neutral background is replaced once more by a nine-patch built
        // from gray_btn, with the same padding dimension on all four sides.
        if( Build.VERSION.SDK_INT <= 18 ){
            buttonNeutral.setBackgroundDrawable(Util.createNinePatchDrawable(R.drawable.gray_btn,this.getContext()
                    , new Rect(getResources().getDimensionPixelSize(R.dimen.padding_9patch_api_18_and_lower)
                    ,getResources().getDimensionPixelSize(R.dimen.padding_9patch_api_18_and_lower)
                    ,getResources().getDimensionPixelSize(R.dimen.padding_9patch_api_18_and_lower)
                    ,getResources().getDimensionPixelSize(R.dimen.padding_9patch_api_18_and_lower))));
        }

    }

    /**
     * Clears the four listeners and the dialog reference and resets initialised, so the next show
     * of a dialog that checks the flag runs init again; the visibility of buttons and texts is
     * left as it was.
     */
    public void destroyView() {
        positiveButtonListener = null;
        neutralButtonListener = null;
        negativeButtonListener = null;
        closeButtonListener = null;
        dialog = null;

        initialised = false;
    }

    public void setTitle(int resId) {
        setTitle(getResources().getText(resId));
    }

    /**
     * Subclasses may override this one-argument form, and both onFinishInflate and setTitle(int)
     * go through it.
     */
    public void setTitle(CharSequence title) {
        setTitle(title, false);

    }

    /**
     * A null title hides both the title and the separator line. An empty title keeps them visible
     * but, like null, selects the headerless background. A non-empty title selects the background
     * named by the title_with_header string, with the right-hand drawable shown only when
     * showDrawable is true.
     */
    public void setTitle(CharSequence title, boolean showDrawable) {
        titleView.setText(title);

        if (!showDrawable) {
            titleView.setCompoundDrawables(null, null, null, null);
        } else {
            titleView.setCompoundDrawables(null, null, titleDrawable, null);
        }

        if (title != null) {
            titleView.setVisibility(View.VISIBLE);
            separatorLine.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
            separatorLine.setVisibility(View.GONE);
        }

        if (title == null || title.length() == 0) {
             // Both background drawable names come from string resources and are resolved with
             // getIdentifier in this app's package.
             int resId = getResources().getIdentifier(getResources().getString(R.string.title_without_header), "drawable", getContext().getPackageName());
             Drawable backgroundDrawable = getResources().getDrawable(resId);
             mainLayout.setBackground(backgroundDrawable);
        } else {

            int resId = getResources().getIdentifier(getResources().getString(R.string.title_with_header), "drawable", getContext().getPackageName());
            Drawable backgroundDrawable = getResources().getDrawable(resId);
            mainLayout.setBackground(backgroundDrawable);

        }
    }

    public void setMessage(int resId) {
        setMessage(getResources().getText(resId));
    }

    /**
     * Only null hides the message; an empty string keeps the message view visible.
     */
    public void setMessage(CharSequence message) {
        messageView.setText(message);
        if (message != null) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }


    /**
     * getIdentifier returns 0 for an unknown drawable name, which setIcon(int, boolean) treats as
     * a request to hide the icon.
     */
    public void setIcon(String fileName) {
        int resId = getResources().getIdentifier(fileName, "drawable", getContext().getPackageName());
        setIcon(resId);
    }

    public void setIcon(int resId) {
        setIcon(resId, true);
    }

    /**
     * Vertical padding is half of the icon's height on high-density screens, a quarter otherwise
     */
    public void setIcon(int resId, boolean applyPadding) {
        if (resId != 0) {
            int paddingBig = 0;
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the bitmap's dimensions into bmOptions, without
            // allocating pixels; outHeight is used only for the padding.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resId, bmOptions);

            if (applyPadding) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // A density of exactly 1.0 takes the quarter branch. For example, an outHeight of
                // 120 gives 60 px above and below at density 2.0, and 30 px at density 1.0. With
                // applyPadding false, the padding is set to 0.
                if (metrics.density > 1.0) {
                    paddingBig = bmOptions.outHeight / 2;
                } else {
                    paddingBig = bmOptions.outHeight / 4;
                }
            }

            messageIcon.setImageDrawable(getResources().getDrawable(resId));
            messageIcon.setPadding(0, paddingBig, 0, paddingBig);
            messageIcon.setVisibility(View.VISIBLE);
        } else {
            messageIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same lookup as setIcon(String), but it leaves the icon's padding untouched, so padding from
     * an earlier setIcon call stays in place.
     */
    public void setIconWithoutPadding(String fileName) {
        int resId = getResources().getIdentifier(fileName, "drawable", getContext().getPackageName());
        if (resId != 0) {
            messageIcon.setImageDrawable(getResources().getDrawable(resId));
            messageIcon.setVisibility(View.VISIBLE);
        } else {
            messageIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Only changes visibility; the close button gets a touch handler only from init, and only when
     * a close listener is set.
     */
    public void showButtonClose(boolean show) {
        if (show) {
            buttonClose.setVisibility(View.VISIBLE);
        } else {
            buttonClose.setVisibility(View.GONE);
        }
    }

    public OnPositiveButtonListener getOnPositiveButtonListener() {
        return positiveButtonListener;
    }

    /**
     * Like the other listener setters, this affects the button's visibility and wiring only if
     * called before init(Dialog). Afterwards it only changes which listener a release reaches, and
     * null makes releases do nothing.
     */
    public void setOnPositiveButtonListener(OnPositiveButtonListener positiveButtonListener) {
        this.positiveButtonListener = positiveButtonListener;
    }

    public OnNeutralButtonListener getOnNeutralButtonListener() {
        return neutralButtonListener;
    }

    public void setOnNeutralButtonListener(OnNeutralButtonListener neutralButtonListener) {
        this.neutralButtonListener = neutralButtonListener;
    }

    public OnNegativeButtonListener getOnNegativeButtonListener() {
        return negativeButtonListener;
    }

    public void setOnNegativeButtonListener(OnNegativeButtonListener negativeButtonListener) {
        this.negativeButtonListener = negativeButtonListener;
    }

    public OnCloseButtonListener getOnCloseButtonListener() {
        return closeButtonListener;
    }

    public void setOnCloseButtonListener(OnCloseButtonListener closeButtonListener) {
        this.closeButtonListener = closeButtonListener;
    }

    public TextView getButtonPositive() {
        return buttonPositive;
    }

    public TextView getButtonNeutral() {
        return buttonNeutral;
    }

    public TextView getButtonNegative() {
        return buttonNegative;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitleTypeface(Typeface typeface) {

        titleView.setTypeface(typeface);
    }

    public TextView getMessageView() {
        return messageView;
    }

    /**
     * This is the background onMeasure reads its width limit from when this view has none of its
     * own.
     */
    public void setDialogBackground(Drawable d) {
        mainLayout.setBackgroundDrawable(d);
    }

    public void setMessagePadding(int left, int top, int right, int bottom) {
        messageView.setPadding(Util.dpToPx(getContext(), left), Util.dpToPx(getContext(), top), Util.dpToPx(getContext(), right), Util.dpToPx(getContext(), bottom));
    }

    /**
     * The size is taken in raw pixels, so it is not scaled by the user's font-size setting.
     */
    public void setMessageTextSize(float size) {
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Each of the four listener interfaces receives the Dialog that was passed to init(Dialog).
     */
    public interface OnPositiveButtonListener {
        public void onPositiveButton(Dialog dialog);
    }

    public interface OnNeutralButtonListener {
        public void onNeutralButton(Dialog dialog);
    }

    public interface OnNegativeButtonListener {
        public void onNegativeButton(Dialog dialog);
    }

    public interface OnCloseButtonListener {
        public void onCloseButton(Dialog dialog);
    }

    public void showBottomSeparator() {
        bottomSeparatorLine.setVisibility(View.VISIBLE);
    }

    public void setButtonNeutralText(String btnText){
        // The middle separator is hidden even when btnText is null. Non-null text is upper-cased
        // in the default locale, and the neutral button is switched to full-width layout params.
        middleSeparator.setVisibility(GONE);
        if(btnText !=null) {
            buttonNeutral.setText(btnText.toString().toUpperCase());
            LinearLayout.LayoutParams neutralParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonNeutral.setLayoutParams(neutralParams);
        }

    }

    public void setButtonNeutralColor(String color){
        try {
            // Color.parseColor throws for text it cannot read; the exception is swallowed, so the
            // previous text colour stays.
            buttonNeutral.setTextColor(Color.parseColor(color));
        }
        catch(Exception e){
            //do nothing
        }
    }

    public ImageView getButtonClose() {
        return buttonClose;
    }

    /**
     * Any other mode only hides the middle separator. Mode 2 changes the button's own background
     * drawable's filter and lowers the text alpha, and nothing here undoes either.
     */
    public void setSpinner(int mode) { //mode 0 shows spinner, mode 1 shows neutral button, mode 2 shows button in inactive state
        middleSeparator.setVisibility(GONE);
        switch (mode) {
            case 0:
                spinner.setVisibility(VISIBLE);
                buttonNeutral.setVisibility(GONE);
                break;
            case 1:
                spinner.setVisibility(GONE);
                buttonNeutral.setVisibility(VISIBLE);
                break;
            case 2:
                spinner.setVisibility(GONE);
                buttonNeutral.setVisibility(VISIBLE);
                // mutate() gives the background its own drawable state, so the multiply filter
                // does not reach other drawables loaded from the same resource.
                buttonNeutral.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.MULTIPLY));
                ColorStateList textColor = buttonNeutral.getTextColors();
                // 102 equals 0x66, the same alpha as the filter colour, applied to every state of
                // the current text colours.
                buttonNeutral.setTextColor(textColor.withAlpha(102));
                buttonNeutral.setEnabled(false);
                buttonNeutral.setClickable(false);
                break;
        }
    }

    public ProgressBar getSpinner() {
        return spinner;
    }
}
