package com.ixtenix.funnetworks.ui;

/**
 * The answer to a yes/no question: yes, no, or the question dismissed without an answer.
 */
public interface YesNoDialogCallback {
    void onYes();

    void onNo();

    void onCancel();
}
