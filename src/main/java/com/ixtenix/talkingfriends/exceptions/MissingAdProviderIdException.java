package com.ixtenix.talkingfriends.exceptions;

/** Thrown by a provider's setup when the app has no id for that ad network. */
public class MissingAdProviderIdException extends RuntimeException {

    public MissingAdProviderIdException(String message) {
        super(message);
    }
}
