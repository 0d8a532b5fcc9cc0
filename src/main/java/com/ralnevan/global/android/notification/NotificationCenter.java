/*
 * Routes notifications by their exact runtime class. Observers register per Class in one
 * process-wide static map, and post looks up the posted object's own class and calls each observer
 * synchronously. Registrations persist until removed.
 */
package com.ralnevan.global.android.notification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps an observer list per notification type and hands each posted notification to them. */
public class NotificationCenter {

    public interface INotificationCenterCallback {
        void onNotificationReceived(Notification note);
    }

    /**
     * Copy-on-write lists let post iterate while other threads add or remove. A loop already
     * running sees the list as it was when the loop began.
     */
    private static final Map<Class<? extends Notification>, CopyOnWriteArrayList<INotificationCenterCallback>> observers =
            new ConcurrentHashMap<>();

    /** Adds the observer once; adding it again changes nothing. */
    public static void addObserver(Class<? extends Notification> type, INotificationCenterCallback callback) {
        // computeIfAbsent on a ConcurrentHashMap creates the list atomically, so two first
        // registrations for one type end up sharing a single list.
        observers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).addIfAbsent(callback);
    }

    public static void removeObserver(Class<? extends Notification> type, INotificationCenterCallback callback) {
        List<INotificationCenterCallback> callbacks = observers.get(type);
        if (callbacks != null) {
            // Removing a callback that was never added changes nothing, and a list that becomes
            // empty stays in the map.
            callbacks.remove(callback);
        }
    }

    /** Calls each observer of the notification's type on the posting thread. */
    public static void post(Notification note) {
        // Lookup uses getClass, so a subclass of a notification type does not reach observers of
        // its parent type. A null note throws NullPointerException here.
        List<INotificationCenterCallback> callbacks = observers.get(note.getClass());
        if (callbacks != null) {
            for (INotificationCenterCallback callback : callbacks) {
                callback.onNotificationReceived(note);
            }
        }
    }
}
