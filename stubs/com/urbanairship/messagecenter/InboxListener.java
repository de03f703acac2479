/*
 * Stand-in for the Urban Airship SDK's InboxListener (not served here): told when the inbox
 * changes.
 */
package com.urbanairship.messagecenter;

public interface InboxListener {
    void onInboxUpdated();
}
