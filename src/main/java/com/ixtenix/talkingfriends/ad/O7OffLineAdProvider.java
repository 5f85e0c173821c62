/*
 * Supplies a banner ad that needs no network, built from bundled images. setup creates a clickable
 * ImageView on the UI thread, sized from the requested width and the screen density, and blocks a
 * non-UI caller until that view is laid out. requestFreshAd then shows the next image from
 * AdParams.O7Offline.bgndRes, wrapping at the end. A click is reported to the manager as a
 * house-ad click.
 */
package com.ixtenix.talkingfriends.ad;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class O7OffLineAdProvider extends AdProviderBase {
	private static final String TAG = O7OffLineAdProvider.class.getName();

	private Condition adReceivedCond;
	private ReentrantLock adReceivedLock;
	private Condition adShownCond;
	private ImageView adView;
	
	private int currBgnd;

	public O7OffLineAdProvider(BaseAdManager adManager, int width) {
		super(adManager, width);
	}

	@Override
	public void setup() {
		// A repeated setup keeps the existing view and defers to the base class.
		if (adView != null) {
			super.setup();
			return;
		}

		adReceivedLock = new ReentrantLock();
		adReceivedCond = adReceivedLock.newCondition();
		adShownCond = adReceivedLock.newCondition();
		// The lock is taken before posting: the UI runnable must acquire it to signal, and await
		// releases it, so the signal cannot be sent before the wait starts.
		adReceivedLock.lock();
		try {
			adManager.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adView = new ImageView(adManager.getActivity());
					
					adView.setScaleType(ImageView.ScaleType.CENTER_CROP);

					
					Display display = adManager.getActivity().getWindowManager().getDefaultDisplay();    
					
					DisplayMetrics displayMetrics = new DisplayMetrics();
					display.getMetrics(displayMetrics);
					
					float zoom = displayMetrics.density;
					float w = width * zoom;
					// The height is 50 dp for width 320 and 90 dp otherwise; at density 2.0 and
					// width 320 the view is 640 x 100 pixels.
					float h = (width == 320) ? (50 * zoom) : (90 * zoom);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) w, (int) h);
					adView.setLayoutParams(layoutParams);

					adView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							adManager.houseAdClicked();
						}
					});
					
					setupLayout(adView);
					adReceivedLock.lock();
					try {
						adReceivedCond.signal();
					} finally {
						adReceivedLock.unlock();
					}
				}
			});
			
			// Off the UI thread, blocks until the UI thread has built and laid out the view; an
			// interrupt returns with adView possibly still null. On the UI thread the view was built above.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				adReceivedCond.await();
			}
		} catch (InterruptedException e) {
			return;
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	protected View getAdView() {
		return adView;
	}

	@Override
	public boolean requestFreshAd() {
			if (AdParams.O7Offline.bgndRes.length <= 0) {
				return false;
			}
			else {
				adManager.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Wraps the index so that with three images the order is 0, 1, 2, 0.
						// currBgnd is only touched on the UI thread.
						if (currBgnd >= AdParams.O7Offline.bgndRes.length) {
							currBgnd = 0;
						}
						adView.setImageBitmap(BitmapFactory.decodeResource(
								adManager.getActivity().getResources(), AdParams.O7Offline.bgndRes[currBgnd++]));
						
						int visibility = adView.getVisibility();
						// Posts a GONE and then a VISIBLE change, which run after this runnable; a
						// hidden view is left hidden.
						if (visibility == View.VISIBLE) {
							adView.post(new Runnable() {
								public void run() {
									adView.setVisibility(View.GONE);
								}
							});
							adView.post(new Runnable() {
								public void run() {
									adView.setVisibility(View.VISIBLE);
								}
							});
						}						
					}
				});
				// Returns true before the image is set, because the update runs later on the UI
				// thread.
				return true;
			}
	}

	@Override
	public void markLoadedOK() {
	}

	@Override
	public void markLoadFailed() {
	}
	
	@Override
	public boolean isOffLine() {
		return true;
	}

	@Override
	public int getFingerPrint() {
		return 0; // don't track
	}
}
