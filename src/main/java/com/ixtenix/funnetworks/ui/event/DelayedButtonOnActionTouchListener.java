/*
 * Lets a button fire onMaturePress once it has been held for delayMillis, or onPrematureRelease if
 * it is let go sooner. onPress starts a background thread that sleeps for the delay, and release
 * or cancel interrupt it. Results are posted back to the view's thread.
 */
package com.ixtenix.funnetworks.ui.event;

import android.view.MotionEvent;
import android.view.View;

/**
 * Event listener that handles pressing/releasing of a regular button with
 * PorterDuff filter support, and the ability to fire delayed events.
 */
public abstract class DelayedButtonOnActionTouchListener extends ButtonOnActionTouchListener {

    private final long delayMillis;

    private Thread delayThread;

    private boolean released;

    /**
     * Wall-clock time of the latest press, which onRelease compares against delayMillis.
     */
    private long pressTime;

    public abstract void onMaturePress(View v);

    public abstract void onPrematureRelease(View v);

    public DelayedButtonOnActionTouchListener(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    public void onPress(final View v, final MotionEvent event) {
        super.onPress(v, event);
        pressTime = System.currentTimeMillis();
        released = false;
        Runnable t = new Runnable() {

            public void run() {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    // An interrupt from an early release or cancel ends the wait; the filter is
                    // cleared, but no press callback fires.
                    v.post(new Runnable() {

                        public void run() {
                            clearPressedFilter(v);
                        }
                    });
                    return;
                }

                if (!released) {
                    v.post(new Runnable() {

                        public void run() {
                            onMaturePress(v);
                            clearPressedFilter(v);
                        }
                    });
                }
            }
        };

        delayThread = new Thread(t);
        delayThread.start();
    }

    @Override
    public void onRelease(View v, MotionEvent event) {
        super.onRelease(v, event);
        released = true;

        // For example, with delayMillis 500, a press at 1000 and a release at 1300 give 1500 >
        // 1300, so the release counts as premature.
        if (pressTime + delayMillis > System.currentTimeMillis()) {
            if (delayThread != null) {
                delayThread.interrupt();
            }
            onPrematureRelease(v);
        }
    }

    @Override
    public void onCancel(View v, MotionEvent event) {
        super.onCancel(v, event);
        released = true;
        if (delayThread != null) {
            delayThread.interrupt();
        }
    }
}
