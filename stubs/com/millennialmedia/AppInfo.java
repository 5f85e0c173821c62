/*
 * Stand-in for the Millennial Media SDK's app info (site id, child-directed flag). With no ad server
 * here, nothing reads them.
 */
package com.millennialmedia;

public final class AppInfo {

    public AppInfo setSiteId(String siteId) {
        return this;
    }

    public AppInfo setCoppa(boolean coppa) {
        return this;
    }
}
