/*
 * Defines the app's three notification channels and the builders that post to them. ensureChannels
 * must run before the builders' notifications are posted on API 26+. The ID constants pair each
 * kind with a fixed slot, so notify replaces and cancel removes it. notify and cancel swallow
 * SecurityException so callers need no permission checks of their own.
 */
package com.lorlania.calls.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorlania.calls.MainActivity;
import com.lorlania.calls.R;

/**
 * Centralises notification channels and builders so the service and the
 * incoming-call flow agree on visuals and importance.
 *
 * <p>Incoming calls get a dedicated high-importance channel with a strong
 * vibration pattern.
 */
public final class Notifications {

    /**
     * On Android, once a channel exists its importance, vibration and sound stay as first created.
     * Changing them in ensureChannels has no effect on devices where that ID already exists.
     */
    public static final String CHANNEL_SERVICE = "service";
    public static final String CHANNEL_INCOMING = "incoming";
    public static final String CHANNEL_CALL = "call";

    /**
     * Posting again with the same ID replaces the shown notification rather than adding a second
     * one.
     */
    public static final int ID_SERVICE = 1001;
    public static final int ID_INCOMING = 1002;
    public static final int ID_CALL = 1003;

    private Notifications() {
        // Utility class; not instantiable.
    }

    /** Creates all channels. */
    public static void ensureChannels(Context context) {
        // Channels do not exist before API 26, and NotificationCompat ignores the channel ID on
        // those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Background service presence. Quiet: it is an ongoing indicator, not an alert.
        NotificationChannel service = new NotificationChannel(
                CHANNEL_SERVICE,
                context.getString(R.string.channel_service),
                NotificationManager.IMPORTANCE_LOW);
        service.setDescription(context.getString(R.string.channel_service_desc));
        service.setShowBadge(false);
        // Calling this again with an existing ID creates no duplicate; only the name and
        // description are refreshed.
        manager.createNotificationChannel(service);

        // Incoming call: high importance, vibrating, lockscreen-visible.
        NotificationChannel incoming = new NotificationChannel(
                CHANNEL_INCOMING,
                context.getString(R.string.channel_incoming),
                NotificationManager.IMPORTANCE_HIGH);
        incoming.setDescription(context.getString(R.string.channel_incoming_desc));
        incoming.enableVibration(true);
        // The first value is the delay before vibrating, then on and off times alternate. This
        // gives three 700 ms pulses separated by 500 ms pauses, starting immediately.
        incoming.setVibrationPattern(new long[] { 0, 700, 500, 700, 500, 700 });
        incoming.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The channel itself plays no sound.
        incoming.setSound(null, null);
        manager.createNotificationChannel(incoming);

        // Active-call status.
        NotificationChannel call = new NotificationChannel(
                CHANNEL_CALL,
                context.getString(R.string.channel_call),
                NotificationManager.IMPORTANCE_LOW);
        call.setDescription(context.getString(R.string.channel_call_desc));
        call.setShowBadge(false);
        manager.createNotificationChannel(call);
    }

    /** Builds the persistent service notification. */
    public static Notification serviceNotification(Context context, String title, String text) {
        Intent open = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new copy.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update the same
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        PendingIntent openPi = PendingIntent.getActivity(
                context, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(context, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openPi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Builds the incoming-call alert with a full-screen intent and a decline
     * action.
     */
    public static Notification incomingNotification(Context context, String title, String text,
                                                    PendingIntent fullScreenIntent,
                                                    PendingIntent declineAction) {
        // Ongoing with auto-cancel off, so the alert stays until cancelled with ID_INCOMING. The
        // full-screen intent doubles as the tap target. PRIORITY_MAX stands in for channel
        // importance before API 26.
        return new NotificationCompat.Builder(context, CHANNEL_INCOMING)
                .setSmallIcon(R.drawable.ic_phone_in)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(fullScreenIntent, true)
                .setContentIntent(fullScreenIntent)
                .addAction(R.drawable.ic_call_end,
                        context.getString(R.string.action_decline), declineAction)
                .build();
    }

    /** Builds the ongoing-call notification. */
    public static Notification callNotification(Context context, String text,
                                                PendingIntent openIntent, PendingIntent endIntent) {
        // The title is always the app name; only the text line varies between updates.
        return new NotificationCompat.Builder(context, CHANNEL_CALL)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(openIntent)
                .addAction(R.drawable.ic_call_end,
                        context.getString(R.string.notify_call_action_end), endIntent)
                .build();
    }

    /**
     * Any SecurityException from the manager is dropped, so a missing permission leaves the
     * notification in place without failing the caller.
     */
    public static void cancel(Context context, int id) {
        try {
            NotificationManagerCompat.from(context).cancel(id);
        } catch (SecurityException ignored) {
            // Ignored: nothing to do without permission.
        }
    }

    public static void notify(Context context, int id, Notification notification) {
        try {
            NotificationManagerCompat.from(context).notify(id, notification);
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS may be revoked on API 33+; the notification is skipped.
        }
    }

    /** System default ringtone for incoming calls. */
    public static Uri defaultRingtone() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * USAGE_NOTIFICATION_RINGTONE makes playback follow the ring volume instead of the media
     * volume.
     */
    public static AudioAttributes ringtoneAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }
}
