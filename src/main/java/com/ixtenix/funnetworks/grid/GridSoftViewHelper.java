/*
 * Shows a grid web page inside a container view of the activity or of the current dialog, leaving
 * hiding to subclasses through hideImpl. showInternal inflates a WebView only into an empty
 * container, may force portrait, and builds the URL with query parameters. setupURL may swap that
 * URL for a locally extracted copy whose index.html matches a stored SHA-1. Link clicks are routed
 * through O7WebViewClient, and page impressions reported from JavaScript advance the stored
 * gridPage. hideInternal undoes the rotation, empties the container and marks the grid as shown,
 * so the next show rebuilds it.
 */
package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Simplest GridSoftViewHelper that shows provided url in WebView
 */
public abstract class GridSoftViewHelper extends AbstractSoftViewHelper {

    /**
     * Activity used for views, preferences, resources and orientation changes.
     */
    public Activity main;

    /**
     * Id of the ViewGroup that receives the grid layout. It is looked up in the dialog when there
     * is one, otherwise in the activity.
     */
    private int includeID;

    /**
     * True while showInternal has forced portrait. hideInternal then restores landscape, and the
     * URL omits landscape=true.
     */
    private boolean rotated = false;

    /**
     * When null, canShowInternal is false and showInternal builds nothing.
     */
    private String loadUrl = null;

    private String urlToOpen;

    /**
     * When false, loadUrl is used exactly as given: no local swap and no extra parameters.
     */
    private boolean passParams = true;

    private int closeButton = R.drawable.close_news;

    private final SoftNewsManager.NewsReportingClient newsReportingClient;

    public GridSoftViewHelper(Activity context, SoftNewsManager.NewsReportingClient newsReportingClient, int includeLayoutId) {
        this.main = context;
        this.newsReportingClient = newsReportingClient;
        this.includeID = includeLayoutId;
    }

    /**
     * The activity is cast to NewsReportingClient, so it must implement it or construction throws
     * ClassCastException.
     */
    public GridSoftViewHelper(Activity context, int includeLayoutId) {
        this(context, (SoftNewsManager.NewsReportingClient)context, includeLayoutId);
    }

    public void init() {
        //Do nothing here
    }

    public abstract void hideImpl();

    @Override
    protected void showInternal() {
        // Logged on every call, even when nothing is built afterwards.
        newsReportingClient.getReport().logEvent("grid_click", "promo_type", "grid");

        if(loadUrl != null){
            ViewGroup bsbInclude = null;
            if (getDialog() == null) {
                bsbInclude = (ViewGroup) main.findViewById(includeID);
            } else {
                bsbInclude = (ViewGroup) getDialog().findViewById(includeID);
            }

            // Only an empty container is filled, so repeated calls while the grid is showing add
            // nothing. hideInternal empties it again.
            if(bsbInclude.getChildCount() <= 0){
                // update as grid appears to prevent from touching
                bsbInclude.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                // Forces portrait only in landscape when the scaleFactor string resource is
                // exactly "1.0".
                if ( main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && 
                		main.getString(R.string.scaleFactor).equals("1.0") ) {
                	rotated = true;
                	main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                if(getDialog() == null) {
                    main.getLayoutInflater().inflate(R.layout.grid_html, bsbInclude);
                } else {
                    getDialog().getLayoutInflater().inflate(R.layout.grid_html, bsbInclude);
                }

                WebView bsbWebView = (WebView) bsbInclude.findViewById(R.id.gridWebView);

                bsbWebView.setWebViewClient(new O7WebViewClient());
                // Software layer rendering is requested only on API level 11 and above, where
                // setLayerType exists.
                if (Build.VERSION.SDK_INT >= 11) {
                    bsbWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                bsbWebView.getSettings().setJavaScriptEnabled(true);
                
                SharedPreferences prefs = main.getSharedPreferences("prefs", 0);
                
                // startAt is the stored gridPage plus one. It stays empty when no "buttons" list
                // is stored.
                String startAt = "";
                if(prefs.contains("buttons")) {
                	int gridPage = prefs.getInt("gridPage", 0) + 1;
                	startAt = "&startAt="+gridPage;
                }

                // Exposes JSInterface to the page's script as the object "O7".
                bsbWebView.addJavascriptInterface(new JSInterface(), "O7");
                
                String url = loadUrl;
                if(passParams) {
	                url = setupURL(url);
	                url += (main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !rotated) ? "&landscape=true" : "";
					url += "&requestTs=" + System.currentTimeMillis()+startAt;
                }

                bsbWebView.loadUrl(url);

                ImageView bsbCloseBut = (ImageView)bsbInclude.findViewById(R.id.closeGridHtml);
                bsbCloseBut.setImageResource(closeButton);
                ((View)bsbInclude.findViewById(R.id.closeGridHtml)).setOnTouchListener(new ButtonOnActionTouchListener(){
                    @Override
                    public void onRelease(View v, MotionEvent event) {
                        super.onRelease(v, event);
                        hideImpl();
                        logEvent("GridClose");
                    }
                });

                bsbInclude.setVisibility(View.VISIBLE);
                
                // Subclass hook, called after the container is made visible.
                notifyGridShown();
            }
        }
    }
    
    protected void notifyGridShown() {
    	// empty for override
    }
    
    protected void notifyGridHidden() {
    	// empty for override
    }
    
    /**
     * Only URLs containing "/index.html" are rewritten, and only when the stored "jsonResponse"
     * has a container SHA-1. A read failure or a missing response leaves s unchanged unless the
     * fresh GridResponse carries a SHA-1.
     */
    public String setupURL(String s) {
		SoftNewsManager.GridResponse r = null;
		try {
			r = Util.readData(main, "jsonResponse", SoftNewsManager.GridResponse.class);
		} catch (IOException e) {
		}
		if(r == null) {
			r = new SoftNewsManager.GridResponse();
		}
		String sha1 = r.newsContainerSha1;
		if(s.contains("/index.html")) {
			if(sha1 != null) {
				File downloadDir = new File(Util.getStorageDir(main), "html/download");
				downloadDir.mkdirs();
				File extractDir = new File(Util.getStorageDir(main), "html/extract");
				extractDir.mkdirs();
	
				String name = sha1 + ".zip";
				// The zip is named after the expected SHA-1. When it does not exist, s is returned
				// unchanged.
				File zip = new File(downloadDir, name);
				if(zip.exists()) {
					try {
						MessageDigest md = MessageDigest.getInstance("SHA1");
						ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
						try {
						ZipEntry zentry = zis.getNextEntry();
						boolean verified = false;
						boolean mismatch = false;
						while( zentry != null ) {
							// Each entry name goes through Util.sanitizePath before it is joined
							// to the extract folder.
							String entryName = Util.sanitizePath(zentry.getName());
							// Only the entry named exactly index.html is hashed; every other entry
							// is copied unchecked.
							boolean index = "index.html".equals(entryName);
							
							File entryFile = new File(extractDir, entryName);
							if(zentry.isDirectory()) {
								entryFile.mkdirs();
								zentry = zis.getNextEntry();
								continue;
							}
							new File(entryFile.getParent()).mkdirs();
							FileOutputStream fos = new FileOutputStream(entryFile);
							try {
								byte[] bytes = new byte[16 * 1024];
								int len = 0;
								// read returns -1 at the end of the current entry, which ends this
								// copy loop.
								while((len = zis.read(bytes)) > 0) {
									fos.write(bytes, 0, len);
									if(index) {
										md.update(bytes, 0, len);
									}
								}
								if(index) {
									// The hex digest is compared with the expected SHA-1 ignoring
									// case.
									String hash = Util.toHexString(md.digest());
									if(!hash.equalsIgnoreCase(sha1)) {
										mismatch = true;
									} else {
										verified = true;
									}
								}
							} finally {
								fos.close();
							}
							// On a mismatch the written index.html is deleted and extraction
							// stops. Entries written earlier stay on disk.
							if(mismatch) {
								entryFile.delete();
								break;
							}
							zentry = zis.getNextEntry();
						}
						zis.closeEntry();
						zis.close();
						if(verified && !mismatch) {
							s = "file://" + new File(extractDir, "index.html") + s.substring(s.indexOf('?'));
						}
						} finally {
							zis.close();
						}
					} catch (Exception e) {
						// keep the original url
					}
				}
			}
		}
		return s;
    }

    public boolean isRotated() {
    	return rotated;
    }

    /**
     * Restores landscape only if showInternal rotated, using sensor landscape on API 9 and above.
     * Removing the children lets the next showInternal rebuild the grid.
     */
    @Override
    protected void hideInternal() {
    	if ( rotated ) {
    		rotated = false;
        	if (Build.VERSION.SDK_INT >= 9) {
        		main.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
        	}else{
        		main.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        	}
    	}

        ViewGroup bsbPopUpViewGroup = null;
        if (getDialog() == null) {
            bsbPopUpViewGroup = (ViewGroup) main.findViewById(includeID);
        } else {
            bsbPopUpViewGroup = (ViewGroup) getDialog().findViewById(includeID);
        }

        bsbPopUpViewGroup.setVisibility(View.GONE);
        if(bsbPopUpViewGroup.getChildCount() > 0) {
            bsbPopUpViewGroup.removeAllViews();
        }
        
        logEvent("GridClose");

        // Marks the grid as shown when it is hidden.
        GridManager.markGridShown(main, true);
        notifyGridHidden();
    }

    @Override
    protected boolean canShowInternal() {
        return loadUrl != null;
    }

    /**
     * Subclasses may return true to route clicks through showInstruction instead of opening the
     * link at once.
     */
    public boolean isChildMode() {
        return false;
    }

    public void showInstruction() {
        // Do nothing here
    }

    public void setUrlToOpen(String url) {
        this.urlToOpen = url;
    }

    public String getUrlToOpen() {
        return this.urlToOpen;
    }

    /**
     * Opens the URL saved by a child-mode click.
     */
    public void openUrl() {
        openUrl(getUrlToOpen());
    }

    /**
     * Always returns true.
     */
    public boolean openUrl(String url) {
        ActionUtils.openUri(main, Uri.parse(url));
        return true;
    }

    /**
     * Does nothing with its argument and returns this, so configuration calls can be chained.
     */
    public GridSoftViewHelper setRows(int rows) {
        return this;
    }

    public GridSoftViewHelper setCols(int cols) {
        return this;
    }

    public GridSoftViewHelper setBgnd(int... backgroundColors) {
        return this;
    }

    @Override
    protected void cancelInternal() {

    }

    /**
     * Back closes the grid and reports the key as handled.
     */
    @Override
    protected boolean onBackPressedInternal() {
        hideImpl();
        return true;
    }

    /**
     * Defaults passParams to true.
     */
    public void setLoadUrl(String url){
        setLoadUrl(url, true);
    }

    public void setLoadUrl(String url, boolean passParams){
        this.loadUrl = url;
        this.passParams = passParams;
    }

    public void setCloseButton(int drawableClose) {
        this.closeButton = drawableClose;
    }

    /**
     * Handles link clicks and runs the page's Init() once.
     */
    private class O7WebViewClient extends WebViewClient {

        /**
         * Makes Init() run only after the first page finish for this client.
         */
        boolean pageLoaded = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("o7urlhttp://")){
                url = url.replace("o7urlhttp://", "http://");
            }

            newsReportingClient.getReport().logEvent("creative-click", "promo_type", "grid");
            
            // Child mode hides the grid, stores the URL and shows instructions. Otherwise the grid
            // closes unless gridCloseAfterClick is false, and the URL is opened. Returning true
            // keeps the WebView from navigating by itself.
            if(isChildMode()) {
                hideImpl();
                setUrlToOpen(url);
                showInstruction();
            } else {
            	SharedPreferences prefs = main.getSharedPreferences("prefs", 0);
            	if(prefs.getBoolean("gridCloseAfterClick", true)) {
            		hideImpl();
            	}
                openUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view,
                String url) {
            if(!pageLoaded){
                pageLoaded = true;
                try {
                    view.loadUrl("javascript:Init();");
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
    
    /**
     * A new instance is created for each grid shown. It starts from the stored gridPage, which is
     * 1 when absent.
     */
    public class JSInterface {
        
        SharedPreferences prefs = main.getSharedPreferences("prefs", 0);
        int gridPage = prefs.getInt("gridPage", 1);
        boolean stop = false;
        
        /**
         * Stores the page query value while it does not go back. The first lower page sets stop,
         * and later values are ignored. With gridPage 2 and pages 2, 3, 1, 4, the stored value
         * goes 2, then 3, and stops at 1. A non-numeric page throws and is only printed.
         */
        @JavascriptInterface
        public void imp(String urlStr) {
            try {
                Uri url = Uri.parse(urlStr);
                
                String pageStr = url.getQueryParameter("page");
                if(pageStr != null) {
                    int newPage = Integer.parseInt(pageStr);
                    if(!stop) {
	                    if(newPage >= gridPage) {
	                        gridPage = newPage;
	                        prefs.edit().putInt("gridPage", newPage).commit();
	                    } else {
	                        stop = true;
	                    }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        @JavascriptInterface
        public void preload(String urlStr) {
           
        }
    }
}
