/*
 * Stand-in for the Urban Airship SDK's MessageCenter (not served here): the one inbox.
 */
package com.urbanairship.messagecenter;

public class MessageCenter {
    private static final MessageCenter shared = new MessageCenter();
    private final Inbox inbox = new Inbox();

    public static MessageCenter shared() {
        return shared;
    }

    public Inbox getInbox() {
        return inbox;
    }
}
