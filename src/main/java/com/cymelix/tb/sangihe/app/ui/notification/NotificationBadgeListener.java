/*
 * Callback through which code reports the current unread-notification count for a badge.
 */
package com.cymelix.tb.sangihe.app.ui.notification;

/**
 * Implemented by the activity that shows the unread-notification badge.
 */
public interface NotificationBadgeListener {
    void onNotificationBadgeChanged(int count);
}
