/*
 * Gson target for the notifications reply, nested as response, data and items. The data layer
 * carries the server's unread count alongside the list. Each item holds its id, title, read flag,
 * category, message and creation time as sent. Callers check isSuccess, then getData and
 * getNotifications, and each of these may be null when its key is absent.
 */
package com.cymelix.tb.sangihe.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of GET notifications
 */
public class NotificationResponse {

    /**
     * The list is shown only when this is true; a missing key reads as false.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private NotificationData data;

    public boolean isSuccess() {
        return success;
    }

    public NotificationData getData() {
        return data;
    }

    public static class NotificationData {
        /**
         * Taken from the server for the badge, not counted from the list.
         */
        @SerializedName("unread_count")
        private int unreadCount;

        /**
         * Null when the key is absent; an empty JSON array gives an empty list instead.
         */
        @SerializedName("notifications")
        private List<NotificationItem> notifications;

        public int getUnreadCount() {
            return unreadCount;
        }

        public List<NotificationItem> getNotifications() {
            return notifications;
        }
    }

    /**
     * Serializable because a tapped item is handed to NotificationDetailFragment.newInstance.
     */
    public static class NotificationItem implements Serializable {
        /**
         * A String, passed back as the path of POST notifications/{id}/read.
         */
        @SerializedName("id")
        private String id;

        @SerializedName("title")
        private String title;

        /**
         * Primitive, so a missing key reads as false and the item looks unread.
         */
        @SerializedName("is_read")
        private boolean isRead;

        /**
         * Category key as sent; it is not checked here.
         */
        @SerializedName("category")
        private String category;

        @SerializedName("message")
        private String message;

        /**
         * Raw timestamp text, not parsed here.
         */
        @SerializedName("created_at")
        private String createdAt;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isRead() {
            return isRead;
        }

        public String getCategory() {
            return category;
        }

        public String getMessage() {
            return message;
        }

        public String getCreatedAt() {
            return createdAt;
        }
    }
}
