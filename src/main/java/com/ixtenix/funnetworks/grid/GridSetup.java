/*
 * Keeps the grid's state in the "prefs" SharedPreferences and decides when to fetch a new grid.
 * The constructor clears the cached grid when the stored data version no longer matches. checkGrid
 * starts a GridChecker that either downloads or just refreshes, and that thread later calls
 * showGridButton. showGridButton resolves the button image on the calling thread and then
 * publishes drawable, ready, imagePath and the ready callback on the UI thread. A counter of
 * running downloads, reachable statically through the last constructed instance, blocks new checks
 * while it is above zero.
 */
package com.ixtenix.funnetworks.grid;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class GridSetup {

    /**
     * Set on the UI thread to whether the last showGridButton produced a drawable. It is read by
     * isGridAvailable.
     */
    private boolean ready = false;

    protected GridManager manager;

    protected SharedPreferences prefs;

    /**
     * Absolute path of the local file for the shown button URL, or null when no button is ready.
     */
    public String imagePath;

    private Drawable gridDrawable;

    /**
     * Non-null while a GridChecker runs, which makes checkGrid return early. The checker sets it
     * back to null when it ends.
     */
    protected GridChecker checker;

	/**
	 * Only touched through the synchronized methods below. It rises in downloadStarted and falls
	 * in downloadFinished.
	 */
	private int downloadCount;

	/**
	 * Overwritten by every constructor call, so the static check only sees the most recently built
	 * setup.
	 */
	private static GridSetup instance;

    public GridSetup(GridManager manager) {
		instance = this;
        this.manager = manager;

        prefs = this.manager.activity.getSharedPreferences("prefs", 0);
        // Applies only when a grid was downloaded before and the stored gridDataVersion (1 when
        // absent) differs from the app's current data version.
        if(prefs.getLong("lastGridDownload", 0) != 0
        && prefs.getInt("gridDataVersion", 1) != Util.getDataVersion(this.manager.activity)) {
        	SharedPreferences preferences = manager.activity.getSharedPreferences("prefs", 0);
            if (preferences.contains("bsb_pid") == false) {
                PushNotifications.reRegister(manager.activity, true);
            }

        	// Zeroing lastGridDownload here makes the next checkGrid download and makes
        	// pickButtonUrl return null until then.
        	clearGrid();
        }
    }

    /**
     * Resets the download timestamps, marks the grid as shown and deletes the stored grid data and
     * Unity response.
     */
    public void clearGrid() {
        SharedPreferences.Editor edit = prefs.edit();
        if(prefs.contains("updateUrl")) {
            edit.remove("updateUrl");
        }
        edit.putBoolean("shown", true);
        edit.putLong("lastGridDownload", 0L);
        edit.putLong("videoGalleryTs", 0L);
        edit.remove("gts");
        edit.commit();
        Util.removeData(manager.activity, "gridData");
        Util.removeData(manager.activity, "jsonResponseUnity");
    }

    /**
     * Returns null when no grid has been downloaded, when "buttons" is missing, or when parsing or
     * indexing throws (an empty array throws on the modulo by zero).
     */
    private String pickButtonUrl() throws JSONException {
    	String buttonResult = null;
    	if(prefs.getLong("lastGridDownload", 0) != 0) {
	    	if(prefs.contains("buttons")) {
	            JSONArray buttons;
	            try {
	                buttons = new JSONArray(prefs.getString("buttons", null));
	                // p is 1-based and wraps around the array. With 3 buttons and gridPage 4, p =
	                // 5 > 3, so p = 1 + (4 % 3) = 2 and index 1 is used.
	                int p = prefs.getInt("gridPage", 0) + 1;
	                if(p > buttons.length()) {
	                	p = 1 + ((p-1) % buttons.length());
	                }
	                buttonResult = buttons.getString(p-1);
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        if(buttonResult != null){
	        	// Swaps the "60.png" suffix for the size taken from the grid_button_size string
	        	// resource.
	        	buttonResult = buttonResult.replace("60.png", manager.activity.getString(R.string.grid_button_size)+".png");
	        }
    	}
        return buttonResult;
    }
    
    public void showGridButton() {
    	try {
            // get the next button
    		String buttonUrl = pickButtonUrl();
            URL buttonImageUrl = null;
            if(buttonUrl != null) {
                try {
                    // A malformed URL leaves no button and no drawable.
                    buttonImageUrl = new URL(buttonUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    buttonUrl = null;
                    gridDrawable = null;
                }
            }
            if (buttonUrl != null) {
            	// Tries the local copy first, then fetches it to the cache and loads again. If the
            	// fetch fails, it falls back to a file named F_button*.
            	gridDrawable = Util.loadDrawable(manager.activity, buttonImageUrl);
            	if(gridDrawable == null) {
                    if(Util.fetchToCache(manager.activity, buttonImageUrl) != null) {
	            		gridDrawable = Util.loadDrawable(manager.activity, buttonImageUrl);
                    }
                    else {
		                File[] files = manager.activity.getFilesDir()
		                                               .listFiles(new FilenameFilter() {
		                            @Override
		                            public boolean accept(File dir, String filename) {
		                                if(filename.startsWith("F_button")) {
		                                    return true;
		                                }
		                                return false;
		                            }});
		                // fall back to the first cached button
		                if(files != null && files.length > 0) {
		                    // Uses whichever matching file listFiles returns first; File.listFiles
		                    // gives no order.
		                    buttonImageUrl = Util.urlFromFileName(files[0].getName());
		                    gridDrawable = Util.loadDrawable(manager.activity, buttonImageUrl);
		                }
                    }
            	}
            }
            // Copied into a final variable so the UI runnable can read it.
            final URL finalUrl = buttonImageUrl;
            final ImageView imageView = (ImageView) manager.activity.findViewById(manager.slot);
			manager.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					GridManager.init(manager.softViewHelper);
					if(imageView != null){
						imageView.setImageDrawable(gridDrawable);
					}					
					// imagePath is only set when a drawable exists and a URL is known, built from
					// that URL's local file name.
					ready = gridDrawable != null;
					imagePath = (ready && finalUrl != null) ?
						manager.activity.getFileStreamPath(Util.fileNameFromUrl(finalUrl)).getAbsolutePath() : null;
					// Fired on the UI thread after ready and imagePath are updated, so listeners
					// see the new state.
					if(manager.gridReadyCallback != null) {
						manager.gridReadyCallback.onGridReady();
					}
				}
			});
        }
    	catch(Exception e) {
            // ignored
        }
    }

    /**
     * Synchronized, so two callers cannot both pass the checker == null test and start two
     * checkers.
     */
    public synchronized void checkGrid(
    		boolean force, 
    		String source, 
    		boolean ignoreTime) {
        if(isDownloadRunning() || checker  != null) {
            return;
        }
        long lastGridDownload = prefs.getLong("lastGridDownload", 0);
        boolean lastConnectivityWasWifi = prefs.getBoolean("lastConnectivityWasWifi", true);
        // True when the grid was marked shown, the last recorded connection was not Wi-Fi and the
        // device is on Wi-Fi now.
        boolean chargingLimitEnabled = 
        	prefs.getBoolean("shown", true) 
        	&& !lastConnectivityWasWifi 
        	&& Util.isOnWifi(manager.activity);
        // The default next time is 24 hours after the last download. A parsable nextGridTs
        // replaces it; a missing or unparsable one leaves the default.
        long next = lastGridDownload + (24*3600*1000);
        String nextGt = prefs.getString("nextGridTs", "" + next);
        try {
            next = Long.parseLong(nextGt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The min caps the wait at 24 hours. With lastGridDownload 1000 and nextGridTs 999999999,
        // the limit is min(999999999, 86401000) = 86401000. A flag or a never-downloaded grid (0)
        // forces the download.
        boolean download = System.currentTimeMillis() >= Math.min(next, lastGridDownload + (24*3600*1000)) ||
                force || ignoreTime || chargingLimitEnabled || lastGridDownload == 0;
        if (download) {
            // Counting the download here means downloadFinished must be called once it ends.
            // Otherwise isDownloadRunning stays true and every later checkGrid returns early.
            checker = new GridChecker(this, true, force, source);
            ((SoftNewsManager.NewsReportingClient)manager.activity).getReport().logEvent("ReadyForNewGrid");
            downloadStarted();
            
        } else {
            checker = new GridChecker(this, false, force, source);
        }
        // Started only after the field is assigned, so the thread's finally clears the right
        // reference.
        checker.start();
    }
    
    public synchronized void downloadStarted() {
		++downloadCount;
	}
	
	public synchronized void downloadFinished() {
		--downloadCount;
	}
	
	private synchronized boolean isDownloadRunning(){
		return downloadCount>0;
	}
	
	/**
	 * Returns false until some GridSetup has been constructed.
	 */
	public static boolean isAnyDownloadRunning() {
		return instance == null ? false : instance.isDownloadRunning();
	}

    /**
     * Needs both a loaded button and a grid HTML URL.
     */
    public final boolean isGridAvailable() {
    	return ready && GridManager.getGridHtmlUrl(manager.activity) != null;
    }
}
