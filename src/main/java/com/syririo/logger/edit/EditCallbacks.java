package com.syririo.logger.edit;

/**
 * Receives the outcome of an edit: saved or cancelled.
 */
public interface EditCallbacks {
    void onSave();
    void onCancel();
}
