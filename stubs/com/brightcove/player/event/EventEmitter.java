/*
 * Stand-in for the Brightcove Player SDK's EventEmitter (not served here): listeners by event
 * type, each known by the token that on() returns; emit() calls them on the calling thread.
 */
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventEmitter {
    private final Map<Integer, String> types = new LinkedHashMap<>();
    private final Map<Integer, EventListener> listeners = new LinkedHashMap<>();
    private int nextToken = 1;

    public int on(String eventType, EventListener listener) {
        int token = nextToken++;
        types.put(token, eventType);
        listeners.put(token, listener);
        return token;
    }

    public void off(String eventType, int token) {
        if (eventType.equals(types.get(token))) {
            types.remove(token);
            listeners.remove(token);
        }
    }

    public Event emit(String eventType, Map<String, Object> properties) {
        Event event = new Event(eventType);
        if (properties != null) {
            event.properties.putAll(properties);
        }
        List<EventListener> called = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : types.entrySet()) {
            if (entry.getValue().equals(eventType)) {
                called.add(listeners.get(entry.getKey()));
            }
        }
        for (EventListener listener : called) {
            listener.processEvent(event);
        }
        return event;
    }
}
