/*
 * Groups notification types as nested classes. BalanceUpdate carries no data, and its static
 * helpers register or unregister observers under BalanceUpdate.class, so callers need not pass the
 * key themselves.
 */
package com.ralnevan.global.android.notification;

/** The notifications that the platform's social services post. */
public class SocialServiceNotifications {

    /** Posted when the player's balance has changed. */
    public static class BalanceUpdate extends Notification {
        public static void addObserver(NotificationCenter.INotificationCenterCallback callback) {
            NotificationCenter.addObserver(BalanceUpdate.class, callback);
        }

        public static void removeObserver(NotificationCenter.INotificationCenterCallback callback) {
            NotificationCenter.removeObserver(BalanceUpdate.class, callback);
        }
    }
}
