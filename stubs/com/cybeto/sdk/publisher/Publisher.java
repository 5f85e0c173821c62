/* Stand-in for the Bee7 SDK's com.cybeto.sdk.publisher.Publisher: the kinds of app offers a game wall asks for. */
package com.cybeto.sdk.publisher;

public interface Publisher {
    enum AppOffersType {
        ANY, XPROMO, OTHER, NONE
    }
}
