package com.ixtenix.talkingfriends.event;

import android.util.SparseArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one event bus: listeners are added under an event id and are called, in the order they were
 * added, with each event fired under that id, on the thread that fires it.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    private final SparseArray<CopyOnWriteArrayList<EventListener>> listeners =
            new SparseArray<CopyOnWriteArrayList<EventListener>>();

    public static EventBus getInstance() {
        return instance;
    }

    public void addListener(int id, EventListener listener) {
        synchronized (listeners) {
            CopyOnWriteArrayList<EventListener> list = listeners.get(id);
            if (list == null) {
                list = new CopyOnWriteArrayList<EventListener>();
                listeners.put(id, list);
            }
            list.addIfAbsent(listener);
        }
    }

    public void removeListener(int id, EventListener listener) {
        synchronized (listeners) {
            List<EventListener> list = listeners.get(id);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    /** Removes the listener from every event id it was added under. */
    public void removeListener(EventListener listener) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.valueAt(i).remove(listener);
            }
        }
    }

    public void fireEvent(int id) {
        fireEvent(id, null);
    }

    public void fireEvent(int id, Object data) {
        List<EventListener> list;
        synchronized (listeners) {
            list = listeners.get(id);
        }
        if (list == null) {
            return;
        }
        for (EventListener listener : list) {
            listener.onEvent(id, data);
        }
    }
}
