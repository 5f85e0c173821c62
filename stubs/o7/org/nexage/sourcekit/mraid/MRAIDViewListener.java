/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) banner view listener: what an MRAIDView
 * reports to the code that shows it.
 */
package o7.org.nexage.sourcekit.mraid;

public interface MRAIDViewListener {
    void mraidViewLoaded(MRAIDView mraidView, String url);

    void mraidViewExpand(MRAIDView mraidView);

    void mraidViewClose(MRAIDView mraidView);

    /** Asked when the ad wants another size; true lets the view take it. */
    boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY);

    void loadCancelled();
}
