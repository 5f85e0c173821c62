/*
 * Runs one grid check on its own thread, either downloading through the manager's setupGrid or,
 * without a download, showing the grid button and setting up the banner and video ad providers and
 * refreshing the video gallery. Where the button is shown depends on source: before the ad setup
 * when it is non-null, otherwise after either branch. The owning GridSetup keeps this thread in
 * its checker field and refuses to start another while that field is set.
 */
package com.ixtenix.funnetworks.grid;

import android.util.Log;

public class GridChecker extends Thread {

    protected GridSetup setup;
    private boolean download;
    private boolean forced;
    private String source;

   /**
    * The thread is named after the class. download selects the branch in run, and forced and
    * source are handed on to setupGrid.
    */
   public GridChecker(GridSetup setup, boolean download, boolean forced, String source) {
       super(GridChecker.class.getSimpleName());
       this.setup = setup;
       this.download = download;
       this.forced = forced;
       this.source = source;
   }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        try {
            if(download) {
                setup.manager.setupGrid(forced, source);
            }
            else {
                if(source != null) {
                    setup.showGridButton();
                }
                Runnable update = new Runnable() {
                    @Override
                    public void run() {
                        GridManager.setupAdProviders(setup.manager.adProvidersCallback, setup.manager.activity, false);
                        GridManager.setupVideoAdProviders(setup.manager.videoAdProvidersCallback, setup.manager.activity, false);
                    }
                };
                // The update is run once right away on this thread and is also handed to
                // periodicAdListDownloadMaybe.
                update.run();
                GridManager.periodicAdListDownloadMaybe(update, setup.manager.activity);
            }
            if (source == null) {
                setup.showGridButton();
            }

            if(!download) {
                setup.manager.videoGallery.refresh(false);
            }
        }
        catch(Exception e) {
            // logged, the checker is released below
            Log.e(GridChecker.class.getSimpleName(), "Grid check failed", e);
        }finally{
            // Done in finally so checkGrid can start a new checker even after an exception here.
            setup.checker = null;
        }
    }
}
