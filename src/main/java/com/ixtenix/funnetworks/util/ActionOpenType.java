package com.ixtenix.funnetworks.util;

/** How ActionUtils.openAction opened an action: as a message to send, in a viewer, or not at all. */
public enum ActionOpenType {
    O7MSG, VIEW, NONE
}
