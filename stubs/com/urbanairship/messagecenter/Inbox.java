/*
 * Stand-in for the Urban Airship SDK's Inbox (not served here). There is no message server:
 * messages given to addMessage wait until fetchMessages takes them in, which then tells the
 * listeners on the main thread, as Airship does after a fetch. It keeps each message's read state,
 * for the unread count.
 */
package com.urbanairship.messagecenter;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Inbox {
    private final List<InboxListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> waiting = new ArrayList<>();
    /** Message id to read state, in arrival order. */
    private final Map<String, Boolean> messages = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void addListener(InboxListener listener) {
        listeners.add(listener);
    }

    public void removeListener(InboxListener listener) {
        listeners.remove(listener);
    }

    public synchronized int getUnreadCount() {
        int unread = 0;
        for (boolean read : messages.values()) {
            if (!read) {
                unread++;
            }
        }
        return unread;
    }

    public void fetchMessages() {
        synchronized (this) {
            for (String id : waiting) {
                messages.put(id, false);
            }
            waiting.clear();
        }
        handler.post(() -> {
            for (InboxListener listener : listeners) {
                listener.onInboxUpdated();
            }
        });
    }

    /** A message sent to this user, unread, taken in by the next fetchMessages. */
    public synchronized void addMessage(String messageId) {
        waiting.add(messageId);
    }

    public synchronized void markMessagesRead(Collection<String> messageIds) {
        for (String id : messageIds) {
            if (messages.containsKey(id)) {
                messages.put(id, true);
            }
        }
    }
}
