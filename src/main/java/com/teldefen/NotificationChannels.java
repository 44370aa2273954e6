/*
 * Wraps construction of an Android NotificationChannel from an id, a name and an int passed as the
 * importance; the returned channel is not registered with any manager.
 */
package com.teldefen;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createNotificationChannel(String channelID, CharSequence channelName, int priority) {
        NotificationChannel notificationChannel =
                new NotificationChannel(channelID, channelName, priority);
        return notificationChannel;
    }
}
