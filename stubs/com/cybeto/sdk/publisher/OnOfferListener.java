/* Stand-in for the Bee7 SDK's com.cybeto.sdk.publisher.OnOfferListener: told about offered apps being installed, removed or opened. */
package com.cybeto.sdk.publisher;

public interface OnOfferListener {
    void onOfferConnected(String packageName);

    void onOfferDisconnected(String packageName);

    void onConnectedOfferClick(String packageName);
}
