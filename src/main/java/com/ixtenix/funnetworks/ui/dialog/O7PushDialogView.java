/*
 * Alert dialog view that adds a reward line: a TextView hidden at run time until
 * setPushRewardAmountAndIcon fills it with a "+amount" text and an icon on its right. It overrides
 * setTitle(CharSequence) so titles change only their text and visibility, which keeps the layout's
 * separator line and main background. The parent's onFinishInflate also goes through this
 * override.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;

/**
 * For push dialog, layout needs to accommodate push reward amount and reward icon
 */
public class O7PushDialogView extends O7AlertDialogView {

    private TextView rewardText;

    public O7PushDialogView(Context context) {
        super(context);
    }

    public O7PushDialogView(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    public O7PushDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // rewardText is looked up only after super.onFinishInflate, so the parent's setTitle(null)
        // during inflation reaches the override below while this field is still null; that
        // override never touches it.
        rewardText = (TextView) findViewById(R.id.o7DialogPushTextReward);

        if (this.isInEditMode()) {
            titleView.setText(R.string.dialog_push_subscribe_title);
            messageView.setText(R.string.dialog_push_subscribe_text);
            rewardText.setText("+2");

            buttonPositive.setVisibility(View.GONE);
            buttonNegative.setVisibility(View.GONE);
            buttonNeutral.setVisibility(View.VISIBLE);
            buttonClose.setVisibility(View.VISIBLE);
        } else {
            rewardText.setVisibility(View.GONE);
        }

        // customTypeface is null in edit mode and whenever the font fails to load, which leaves
        // the layout's font in place.
        if (customTypeface != null) {
            rewardText.setTypeface(customTypeface);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title's compound drawables are not cleared here, unlike in the parent's version.
        titleView.setText(title);
        if (title != null) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }


    /**
     *
     * @param amount - amount after "+" sign for push reward
     * @param iconId - icon resource id
     */
    public void setPushRewardAmountAndIcon(int amount, int iconId) {
        // For amount 5 the text is "+5 ", with the trailing space before the icon; an iconId of 0
        // shows no icon.
        rewardText.setText("+" + amount + " ");
        rewardText.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
        rewardText.setVisibility(View.VISIBLE);
    }
}
