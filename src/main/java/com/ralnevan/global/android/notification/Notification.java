package com.ralnevan.global.android.notification;

/** Something that happened, posted through NotificationCenter to the observers of its type. */
public class Notification {
}
