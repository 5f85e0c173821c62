package com.ixtenix.talkingfriends.gui.dialog;

/**
 * The answer to a message with one OK button: OK, or the message dismissed without it.
 */
public interface OkDialogCallback {
    void onOk();

    void onCancel();
}
