/*
 * Tracks UI resources tied to an Activity so they can be dropped together. ImageViewIDScope blanks
 * its collected image views, and BitmapIDScope releases reference-counted bitmaps by integer id
 * and recycles a further set of bitmaps. Both do this work in exit, which posts it to the
 * Activity's UI thread, so the cleanup runs after exit returns.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Scope {
	private static final String TAG = Scope.class.getName();
	
	public static class ImageViewIDScope {	
		private Set<ImageView> views = new HashSet<ImageView>();
		private Activity activity;
	
		public ImageViewIDScope(Activity activity) {
			this.activity = activity; 
		}
		
		public synchronized void exit() {
			activity.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					for(ImageView view : views) {
						view.setImageDrawable(null);	
					}
					views.clear();
				}
			});	
		}
	}	
	
	public static class BitmapIDScope {	
		private Map<Integer, CountedBitmap> entries = new HashMap<Integer, CountedBitmap>();
		private Set<Bitmap> bitmaps = new HashSet<Bitmap>();
		private Activity activity;
		
		public BitmapIDScope(Activity activity) {
			this.activity = activity; 
		}
		
		synchronized public void unloadBitmap(Bitmap bitmap) {
			bitmap.recycle();
		}
		
		/**
		 * Drops one reference to the bitmap under id and returns true only while references
		 * remain. With refCount 2, the first call leaves 1 and returns true; the second leaves 0,
		 * recycles the bitmap and returns false. A missing id, or a count already at zero, also
		 * returns false.
		 */
		synchronized public final boolean release(int id) {
			CountedBitmap countedBitmap = entries.get(id);
			if (countedBitmap == null) {
				return false;
			}
			
			if (countedBitmap.refCount == 0) {
				return false;
			}
			
			countedBitmap.refCount--; 
			
			if (countedBitmap.refCount != 0) {
				return true;
			}
			
			if (countedBitmap.bitmap == null) {
				return false;
			}
			
			countedBitmap.bitmap.recycle();
			
			return false;
		}
		
	    synchronized public void exit() {
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                // Release all resources...
	            	Set<Integer> ids = entries.keySet();
	            	// Calling release until it returns false takes each count to zero, which
	            	// recycles that entry's bitmap.
	            	for (int i : ids) {
	            		while(release(i)) {};
	            	}
	            	entries.clear();

	            	
	            	for (Bitmap b : bitmaps) {
	            		unloadBitmap(b);
	            	}
	            	bitmaps.clear();
	            }
	        });
	    }	
	    
	    private final class CountedBitmap {
	    	Bitmap bitmap;
	    	int refCount;
	    }
	}	
	
	
}
