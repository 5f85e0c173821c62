/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) VAST tracking event names: the values of
 * the event attribute of a VAST Tracking element that the players report.
 */
package o7.org.nexage.sourcekit.vast.model;

public enum TRACKING_EVENTS_TYPE {
    creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, pause, resume, fullscreen, close
}
