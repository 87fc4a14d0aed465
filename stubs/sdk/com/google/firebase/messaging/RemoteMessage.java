// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message with its sender, notification body (if any) and data map.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Notification notification;
    private final Map<String, String> data;

    // A null notification body makes a data-only message.
    public RemoteMessage(String from, String notificationBody, Map<String, String> data) {
        this.from = from;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
        this.data = data == null ? new HashMap<String, String>() : data;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
