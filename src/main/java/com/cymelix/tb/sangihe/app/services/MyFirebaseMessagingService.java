/*
 * Receives Firebase Cloud Messaging traffic and turns it into in-app broadcasts and system
 * notifications that open DashboardActivity. onMessageReceived hands a data payload to
 * handleDataMessage, which routes on its "type" value; the consultation-status, doctor-joined and
 * new-message handlers first send a LocalBroadcastManager broadcast so open screens can react,
 * then post a notification. Every posting path builds through getNotificationBuilder, which
 * creates the shared channel first. Consultation notifications take their id from consultation_id,
 * so a newer one for the same consultation replaces the older, while generic and reminder
 * notifications take a clock-derived id and stack. onNewToken forwards a refreshed token to the
 * server only when an auth token is stored.
 */
package com.cymelix.tb.sangihe.app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cymelix.tb.sangihe.app.R;
import com.cymelix.tb.sangihe.app.data.network.ApiClient;
import com.cymelix.tb.sangihe.app.data.network.ApiService;
import com.cymelix.tb.sangihe.app.models.FcmTokenRequest;
import com.cymelix.tb.sangihe.app.ui.dashboard.DashboardActivity;
import com.cymelix.tb.sangihe.app.utils.PreferencesManager;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Firebase Cloud Messaging Service
 * Handle notifikasi dari Firebase
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";
    private static final String CHANNEL_ID = "cymelix_tb_channel";
    private static final String CHANNEL_NAME = "CYMELIX TB Notifications";
    private static final String CHANNEL_DESC = "Notifikasi dari aplikasi CYMELIX TB";

    // Notification types
    private static final String TYPE_CONSULTATION_STATUS = "consultation_status";
    private static final String TYPE_DOCTOR_JOINED = "doctor_joined";
    private static final String TYPE_NEW_MESSAGE = "new_message";
    private static final String TYPE_REMINDER = "reminder";

    /**
     * A message whose data payload has a type gets its notification from the data path, so its
     * notification payload is not posted again. While the app is in the background, the system
     * usually shows notification payloads itself and does not call this method for them.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Message received from: " + remoteMessage.getFrom());

        // Handle data payload
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            Log.d(TAG, "Data payload: " + data.toString());

            // A map without "type" makes handleDataMessage return having posted nothing; such a
            // message is shown only if it also carries a notification payload, which the next
            // branch then handles.
            handleDataMessage(data);
        }

        // Handle notification payload
        if (remoteMessage.getNotification() != null && remoteMessage.getData().get("type") == null) {
            // Reached only when the data has no "type", either because the map is empty or because
            // it lacks that key; any remaining data entries still travel as extras of the tap
            // Intent.
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            Map<String, String> data = remoteMessage.getData();

            Log.d(TAG, "Notification payload: " + title + " - " + body);

            // Show notification with data payload
            sendNotification(title, body, data);
        }
    }

    /**
     * Handle data payload by notification type
     */
    private void handleDataMessage(Map<String, String> data) {
        // Any missing key comes back null; each handler replaces a null title or body with its own
        // fallback text, and getNotificationBuilder supplies a last default.
        String type = data.get("type");
        String consultationId = data.get("consultation_id");
        String status = data.get("status"); // Get consultation status
        String doctorName = data.get("doctor_name");
        String title = data.get("title");
        String body = data.get("body"); // Get notification body if available

        Log.d(TAG, "Handling data message - Type: " + type + ", ConsultationId: " + consultationId);

        if (type == null) {
            return;
        }

        switch (type) {
            case TYPE_CONSULTATION_STATUS:
                handleConsultationStatusChange(consultationId, status, doctorName, title, body);
                break;

            case TYPE_DOCTOR_JOINED:
                handleDoctorJoined(consultationId, doctorName, title, body);
                break;

            case TYPE_NEW_MESSAGE:
                handleNewMessage(consultationId, title, body);
                break;

            case TYPE_REMINDER:
                handleReminder(title, body, data);
                break;

            // An unrecognised type gets a generic notification carrying every data entry, "type"
            // included, as an extra; its notification payload, if any, goes unused because
            // onMessageReceived skips typed messages.
            default:
                // Show generic notification
                sendNotification(title, body, data);
                break;
        }
    }

    /**
     * Handle consultation status change
     */
    private void handleConsultationStatusChange(String consultationId, String status, String doctorName, String title, String body) {
        // The broadcast goes out for every status, null included, and before any notification, so
        // a screen listening for "CONSULTATION_STATUS_CHANGED" updates whether or not a
        // notification follows; receivers must register exactly this action string.
        Log.d(TAG, "Consultation status changed: " + consultationId + " -> " + status);

        // Broadcast to app
        Intent intent = new Intent("CONSULTATION_STATUS_CHANGED");
        intent.putExtra("consultation_id", consultationId);
        intent.putExtra("status", status);
        intent.putExtra("doctor_name", doctorName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Play notification sound and vibrate
        if ("in_progress".equals(status) || "completed".equals(status)) {
            // This extra sound and vibration play apart from the notification's own alert, and
            // only for the two statuses that get a consultation notification below.
            playNotificationSoundAndVibrate();
        }

        // Show notification for important status changes
        String notifTitle;
        String notifBody;

        // Only in_progress and completed get a consultation notification; any other status, null
        // included, falls to a generic notification with no extras, so tapping it opens the
        // dashboard without a consultation id. A sent title or body wins over the fallback text;
        // in_progress is high priority, which adds the reply action and sets auto_open_keyboard.
        if ("in_progress".equals(status)) {
            notifTitle = title != null ? title : "Konsultasi Dimulai";
            notifBody = body != null ? body :
                    (doctorName != null ? "Dokter " + doctorName + " telah bergabung" : "Dokter telah bergabung");
            sendConsultationNotification(consultationId, notifTitle, notifBody, true);
        } else if ("completed".equals(status)) {
            notifTitle = title != null ? title : "Konsultasi Selesai";
            notifBody = body != null ? body : "Konsultasi Anda telah selesai";
            sendConsultationNotification(consultationId, notifTitle, notifBody, false);
        } else {
            // Other status changes
            sendNotification(title, body, null);
        }
    }

    /**
     * Handle doctor joined notification
     */
    private void handleDoctorJoined(String consultationId, String doctorName, String title, String body) {
        // Unlike the status handler, this path always plays the sound and vibration and always
        // posts a high-priority notification with a reply action.
        Log.d(TAG, "Doctor joined consultation: " + consultationId + ", Doctor: " + doctorName);

        Intent intent = new Intent("DOCTOR_JOINED");
        intent.putExtra("consultation_id", consultationId);
        intent.putExtra("doctor_name", doctorName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Play notification sound and vibrate
        playNotificationSoundAndVibrate();

        // Show notification with doctor-specific message
        String notifTitle = title != null ? title : "Dokter Telah Bergabung";
        String notifBody = body != null ? body :
                (doctorName != null ? "Dokter " + doctorName + " telah bergabung ke konsultasi Anda"
                        : "Dokter telah bergabung, Anda bisa mulai chatting");

        sendConsultationNotification(consultationId, notifTitle, notifBody, true); // High priority
    }

    /**
     * Handle new message notification
     */
    private void handleNewMessage(String consultationId, String title, String body) {
        // No extra sound is played for new messages, and the notification is normal priority, so
        // it carries no reply action.
        Log.d(TAG, "New message in consultation: " + consultationId);

        Intent intent = new Intent("NEW_MESSAGE_RECEIVED");
        intent.putExtra("consultation_id", consultationId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        String notifTitle = title != null ? title : "Pesan Baru";
        String notifBody = body != null ? body : "Anda menerima pesan baru dari dokter";

        // Because the notification id is derived from consultationId, this replaces any
        // notification still showing for the same consultation, such as an earlier doctor-joined
        // one.
        sendConsultationNotification(consultationId, notifTitle, notifBody, false);
    }

    /**
     * Handle reminder notification
     */
    private void handleReminder(String title, String body, Map<String, String> data) {
        Log.d(TAG, "Reminder received: " + title);

        // Every data entry, "type" included, is copied as a String extra; unlike the other paths,
        // no activity flags are added.
        Intent intent = new Intent(this, DashboardActivity.class);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // A clock-derived id, as in sendNotification, keeps reminders from replacing each other.
        // It is also the request code, so each reminder keeps its own PendingIntent and extras.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = getNotificationBuilder(title, body, pendingIntent, false);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Send consultation notification (with open_consultation flag)
     */
    private void sendConsultationNotification(String consultationId, String title, String body, boolean isHighPriority) {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("open_consultation", true);
        intent.putExtra("consultation_id", consultationId);
        intent.putExtra("auto_open_keyboard", isHighPriority); // Auto-open keyboard for high priority
        // With CLEAR_TOP plus SINGLE_TOP, an existing DashboardActivity in the task is brought
        // forward and receives the intent through onNewIntent, and activities above it are
        // finished, instead of a new dashboard being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int requestCode = 0;
        try {
            // The request code doubles as the notification id. A numeric id such as "42" gives 42;
            // a non-numeric one such as "abc" falls back to its String hashCode; null gives 0,
            // which every consultation notification without an id then shares.
            requestCode = consultationId != null ? Integer.parseInt(consultationId) : 0;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid consultation_id: " + consultationId, e);
            // Use hashCode as fallback
            requestCode = consultationId != null ? consultationId.hashCode() : 0;
        }

        // FLAG_UPDATE_CURRENT makes a repeat notification for the same consultation reuse this
        // PendingIntent with its extras replaced by the new ones, so a tap carries the latest
        // auto_open_keyboard value.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = getNotificationBuilder(title, body, pendingIntent, isHighPriority);

        // Add reply action for high priority notifications
        if (isHighPriority) {
            Intent replyIntent = new Intent(this, DashboardActivity.class);
            replyIntent.putExtra("open_consultation", true);
            replyIntent.putExtra("consultation_id", consultationId);
            replyIntent.putExtra("auto_open_keyboard", true);
            replyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Both Intents target the same activity with the same flags, and PendingIntent
            // matching ignores extras, so the reply needs a different request code to stay
            // distinct: consultation 42 uses 42 for the tap and 1042 for the reply.
            PendingIntent replyPendingIntent = PendingIntent.getActivity(
                    this,
                    requestCode + 1000,
                    replyIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );

            // The action only opens the dashboard with the keyboard flag set; no inline text input
            // is attached.
            builder.addAction(R.drawable.ic_reply, "Balas", replyPendingIntent);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestCode, builder.build());
    }

    /**
     * Every notification is posted on CHANNEL_ID, so the channel is created (Android 8.0+) before
     * any builder is made.
     */
    private void createNotificationChannel() {
        // Below Android 8.0 channels do not exist and nothing is done. Creating a channel whose id
        // already exists does not recreate it, so importance, lights and vibration set here take
        // effect only for a channel not yet created on the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESC);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(ContextCompat.getColor(this, R.color.primary));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Get notification builder
     */
    private NotificationCompat.Builder getNotificationBuilder(String title, String body, PendingIntent pendingIntent, boolean isHighPriority) {
        // Creating the channel here, instead of once elsewhere, makes it exist on every path that
        // posts, including the first message after install.
        createNotificationChannel();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // A null title falls back to the app name and a null body to a generic text; AutoCancel
        // removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title != null ? title : "CYMELIX TB")
                .setContentText(body != null ? body : "Anda memiliki notifikasi baru")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Set priority, vibration and defaults
        if (isHighPriority) {
            // On Android 8.0 and later the channel's IMPORTANCE_HIGH decides how the notification
            // alerts, and these priority, vibration and defaults settings govern older versions.
            // The pattern means a 0 ms wait, 500 ms on, 200 ms off, 500 ms on.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[]{0, 500, 200, 500})
                    .setDefaults(NotificationCompat.DEFAULT_ALL); // Vibrate, sound, lights
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        return builder;
    }

    /**
     * Send generic notification
     */
    private void sendNotification(String title, String body, Map<String, String> data) {
        // data may be null, as on the status-change path for other statuses, and then the intent
        // carries no extras.
        Intent intent = new Intent(this, DashboardActivity.class);
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        // CLEAR_TOP without SINGLE_TOP: if a dashboard is already in the task, it and everything
        // above it are replaced by a fresh instance that receives these extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The id comes from the low 32 bits of the clock, so each generic notification is posted
        // on its own instead of replacing the previous one. It is also the request code, so each
        // keeps its own PendingIntent and extras.
        int notificationId = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder notificationBuilder =
                getNotificationBuilder(title, body, pendingIntent, false);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Play notification sound and vibrate
     */
    private void playNotificationSoundAndVibrate() {
        // Every caller runs this before posting its notification, and any exception is caught and
        // logged, so a sound or vibration failure does not keep the notification from being
        // posted.
        try {
            // Play notification sound
            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationUri);
            if (r != null) {
                r.play();
            }

            // Vibrate
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(500); // Vibrate for 500ms
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing notification sound", e);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Called when FCM issues or rotates this device's token; the new token goes straight to
        // sendTokenToServer and is not stored by this class.
        super.onNewToken(token);
        Log.d(TAG, "New FCM token received");

        // Send token to server
        sendTokenToServer(token);
    }

    /**
     * Send FCM token ke server
     */
    private void sendTokenToServer(String token) {
        // Without a stored, non-empty auth token nothing is sent, so a token issued before login
        // is not registered from here.
        PreferencesManager prefManager = new PreferencesManager(this);
        String authToken = prefManager.getToken();

        if (authToken != null && !authToken.isEmpty()) {
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            FcmTokenRequest request = new FcmTokenRequest(token);

            // enqueue runs the call asynchronously, and both callbacks only log the outcome.
            apiService.updateFcmToken(request).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.d(TAG, "FCM token updated successfully on server");
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.e(TAG, "Failed to update FCM token", t);
                }
            });
        }
    }
}
