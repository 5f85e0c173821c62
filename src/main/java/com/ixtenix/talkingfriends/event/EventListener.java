package com.ixtenix.talkingfriends.event;

/** Receives the events fired on the {@link EventBus} for the ids it was added under. */
public interface EventListener {
    void onEvent(int id, Object data);
}
