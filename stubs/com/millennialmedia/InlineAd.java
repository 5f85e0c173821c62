/*
 * Stand-in for the Millennial Media SDK's inline (banner) ad, which fills the container it was given.
 * request puts a plain placeholder (the network's name and the placement id, at the requested size)
 * into the container and reports onRequestSucceeded on the main thread; without a placement id, a
 * container or a size it reports error code 1 (bad request). A tap reports onClicked.
 */
package com.millennialmedia;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import adplaceholder.Placeholder;

public final class InlineAd {

    public enum AdSize {
        BANNER(50),
        LEADERBOARD(90);

        final int height;

        AdSize(int height) {
            this.height = height;
        }
    }

    public static final class InlineAdMetadata {
        AdSize adSize;

        public InlineAdMetadata setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }
    }

    public static final class InlineErrorStatus {
        private final int errorCode;

        InlineErrorStatus(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd ad);

        void onRequestFailed(InlineAd ad, InlineErrorStatus status);

        void onClicked(InlineAd ad);

        void onResize(InlineAd ad, int width, int height);

        void onResized(InlineAd ad, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd ad);

        void onCollapsed(InlineAd ad);

        void onAdLeftApplication(InlineAd ad);
    }

    private final String placementId;
    private final ViewGroup container;
    private InlineListener listener;

    private InlineAd(String placementId, ViewGroup container) {
        this.placementId = placementId;
        this.container = container;
    }

    /**
     * The Millennial Media SDK's createInstance throws MMException, for example when the SDK has
     * not been initialized; this stub never throws and never checks initialization.
     */
    public static InlineAd createInstance(String placementId, ViewGroup container) {
        return new InlineAd(placementId, container);
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    /**
     * The SDK fetches the ad over the network and can fail for lack of fill. Here every request
     * with a placement id, a container and a size succeeds after one post to the main thread.
     */
    public void request(InlineAdMetadata metadata) {
        final InlineListener l = listener;
        final AdSize size = metadata == null ? null : metadata.adSize;
        Placeholder.post(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(placementId) || container == null || size == null) {
                    if (l != null) {
                        l.onRequestFailed(InlineAd.this, new InlineErrorStatus(1));
                    }
                    return;
                }
                TextView view = new TextView(container.getContext());
                Placeholder.fill(view, "Millennial Media\n" + placementId, 0xFF2E7D32, size.height,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if (l != null) {
                                    l.onClicked(InlineAd.this);
                                }
                            }
                        });
                container.removeAllViews();
                container.addView(view);
                if (l != null) {
                    l.onRequestSucceeded(InlineAd.this);
                }
            }
        });
    }
}
