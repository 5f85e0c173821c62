/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) VAST video clicks: the click-through URL
 * (a) and the click tracking URLs (a()) of a VAST ad.
 */
package o7.org.nexage.sourcekit.vast.model;

import java.util.ArrayList;
import java.util.List;

public class VideoClicks {
    /** The ClickThrough URL, or null. */
    public String a;
    final List<String> clickTracking = new ArrayList<String>();

    /** The ClickTracking URLs. */
    public List<String> a() {
        return clickTracking;
    }
}
