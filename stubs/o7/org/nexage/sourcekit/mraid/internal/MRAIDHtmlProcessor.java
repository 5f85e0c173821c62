/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) markup processor: a(markup) makes an ad's
 * markup ready for an MRAID web view. A fragment is wrapped into an html page; the page gets the mraid
 * object (the MRAID 2.0 calls, which go to the view's "mraidBridge") in place of the ad's own mraid.js
 * reference. Markup that is already processed passes through; empty markup is rejected (null).
 */
package o7.org.nexage.sourcekit.mraid.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MRAIDHtmlProcessor {
    static final String MRAID_JS = "<script>(function(){"
            + "var s='loading',p='inline',f=[],l={},rp={width:0,height:0,offsetX:0,offsetY:0},b=window.mraidBridge;"
            + "function fire(e,a){var h=(l[e]||[]).slice();for(var i=0;i<h.length;i++)h[i].apply(null,a);}"
            + "window.mraid={getVersion:function(){return '2.0';},getState:function(){return s;},"
            + "getPlacementType:function(){return p;},"
            + "isViewable:function(){return s=='default'||s=='expanded'||s=='resized';},"
            + "supports:function(x){return f.indexOf(x)>=0;},"
            + "addEventListener:function(e,h){(l[e]=l[e]||[]).push(h);},"
            + "removeEventListener:function(e,h){var a=l[e]||[],i=a.indexOf(h);if(i>=0)a.splice(i,1);},"
            + "open:function(u){b.open(u);},close:function(){b.close();},expand:function(){b.expand();},"
            + "setResizeProperties:function(r){rp=r;},getResizeProperties:function(){return rp;},"
            + "resize:function(){b.resize(rp.width,rp.height,rp.offsetX||0,rp.offsetY||0);},"
            + "useCustomClose:function(){},playVideo:function(u){b.playVideo(u);},"
            + "storePicture:function(u){b.storePicture(u);},"
            + "createCalendarEvent:function(e){b.createCalendarEvent(JSON.stringify(e));},"
            + "_init:function(pt,fs){p=pt;f=fs;s='default';fire('stateChange',[s]);"
            + "fire('viewableChange',[true]);fire('ready',[]);},"
            + "_state:function(n){s=n;fire('stateChange',[n]);},"
            + "_error:function(m,a){fire('error',[m,a]);}};})();</script>";

    private static final Pattern MRAID_JS_TAG =
            Pattern.compile("<script[^>]*mraid\\.js[^>]*>\\s*</script>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HEAD = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern HTML = Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);

    public static String a(String markup) {
        if (markup == null || markup.trim().length() == 0) {
            return null;
        }
        if (markup.contains(MRAID_JS)) {
            return markup;
        }
        String html = MRAID_JS_TAG.matcher(markup).replaceAll("");
        Matcher head = HEAD.matcher(html);
        if (head.find()) {
            return html.substring(0, head.end()) + MRAID_JS + html.substring(head.end());
        }
        Matcher page = HTML.matcher(html);
        if (page.find()) {
            return html.substring(0, page.end()) + "<head>" + MRAID_JS + "</head>" + html.substring(page.end());
        }
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, "
                + "user-scalable=no\">" + MRAID_JS + "</head><body style=\"margin:0;padding:0\">" + html
                + "</body></html>";
    }
}
