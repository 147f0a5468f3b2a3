package com.syririo.logger.edit;

/**
 * Implemented by the host activity: told when an editor opens and when an entry has changed.
 */
public interface EditCallbacks {
    void onDetailOpening();
    void onEntryChanged();
}
