package com.ixtenix.unity.popup.library;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ixtenix.unity.R;

/**
 * Shows a view floating over other apps in its own overlay window. The view can be dragged: let go,
 * it moves to the nearer side of the screen; while it is dragged a trash icon shows at the bottom,
 * and dropped on it the view's listener is told to finish. A tap without dragging is the view's
 * click.
 */
public class FloatingViewManager implements View.OnTouchListener {

    /** How the floating view is placed. */
    public static class Options {
        /** The view's outline, width to height (1.0 is a circle); its layout draws it. */
        public float shape;
        /** How far the view may stand past the side of the screen it rests on, in pixels. */
        public int overMargin;

        public Options() {
        }
    }

    private final FloatingViewListener listener;
    private final WindowManager windowManager;
    private final ImageView trash;
    private final int touchSlop;
    private int fixedTrashIcon;
    private int actionTrashIcon;
    private View floatingView;
    private Options options;
    private WindowManager.LayoutParams params;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private boolean dragging;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        trash = new ImageView(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The trash icon while the view is dragged elsewhere. */
    public void setFixedTrashIconImage(int resId) {
        fixedTrashIcon = resId;
        trash.setImageResource(resId);
    }

    /** The trash icon while the view is over it. */
    public void setActionTrashIconImage(int resId) {
        actionTrashIcon = resId;
    }

    /** Adds the view at the left side of the screen, a third of the way down. */
    public void addViewToWindow(View view, Options options) {
        this.options = options;
        floatingView = view;
        params = overlayParams(Gravity.TOP | Gravity.LEFT);
        params.x = -options.overMargin;
        params.y = metrics().heightPixels / 3;
        view.setOnTouchListener(this);
        windowManager.addView(view, params);
    }

    public void removeAllViewToWindow() {
        hideTrash();
        if (floatingView != null && floatingView.getParent() != null) {
            windowManager.removeViewImmediate(floatingView);
        }
        floatingView = null;
    }

    /** 1 shows the floating view, 2 hides it. */
    public void setDisplayMode(int mode) {
        if (floatingView != null) {
            floatingView.setVisibility(mode == 2 ? View.GONE : View.VISIBLE);
        }
    }

    /** Shows or hides the text bubble of the floating view. */
    public void showText(boolean show) {
        View text = floatingView == null ? null : floatingView.findViewById(R.id.text_view_right_textview);
        if (text != null) {
            text.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getRawX();
            downY = event.getRawY();
            startX = params.x;
            startY = params.y;
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                break;
            }
            if (!dragging) {
                dragging = true;
                windowManager.addView(trash, overlayParams(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            }
            params.x = startX + (int) dx;
            params.y = startY + (int) dy;
            windowManager.updateViewLayout(v, params);
            trash.setImageResource(isOverTrash(event) ? actionTrashIcon : fixedTrashIcon);
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                v.performClick();
            } else if (isOverTrash(event)) {
                hideTrash();
                listener.onFinishFloatingView();
            } else {
                hideTrash();
                int width = metrics().widthPixels;
                boolean left = params.x + v.getWidth() / 2 < width / 2;
                params.x = left ? -options.overMargin : width - v.getWidth() + options.overMargin;
                windowManager.updateViewLayout(v, params);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            hideTrash();
            break;
        default:
            break;
        }
        return true;
    }

    private boolean isOverTrash(MotionEvent event) {
        int[] at = new int[2];
        trash.getLocationOnScreen(at);
        return event.getRawX() >= at[0] && event.getRawX() < at[0] + trash.getWidth()
                && event.getRawY() >= at[1] && event.getRawY() < at[1] + trash.getHeight();
    }

    private void hideTrash() {
        if (trash.getParent() != null) {
            windowManager.removeViewImmediate(trash);
        }
    }

    private DisplayMetrics metrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @SuppressWarnings("deprecation")
    private static WindowManager.LayoutParams overlayParams(int gravity) {
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }
}
