/*
 * Stand-in for the in-app billing helper's exception (com.android.vending.billing; not served as a jar).
 */
package com.android.vending.billing;

public class IabException extends Exception {
    public IabException(int response, String message) {
        super(message + " (response: " + response + ")");
    }
}
