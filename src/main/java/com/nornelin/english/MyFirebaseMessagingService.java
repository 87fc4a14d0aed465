/*
 * Handles incoming Firebase Cloud Messaging messages by taking the notification body as the
 * message and the data field "url" as an optional link. When an activity of the app is in front,
 * the message appears in a snackbar on that activity. Its button opens the link, or the rating
 * flow for a Play Store details link. With no activity in front, a system notification is posted
 * instead, and it launches SplashScreenActivity with the message and url as extras.
 */
package com.nornelin.english;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nornelin.MyJSON;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * A static flag that is set to true on every received message and is only read for logging in
     * handleNow.
     */
    private static boolean isRunning = false;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        isRunning = true;
        Log.e(TAG, "From: " + remoteMessage.getFrom());
        Log.e(TAG, "" + Helpers.isAppRunning(this.getApplicationContext(), "com.nornelin.english"));
        String receivedAt = "" + System.currentTimeMillis();
        String message = null;
        String url = null;

        if (remoteMessage.getNotification() != null)
            message = remoteMessage.getNotification().getBody();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            remoteMessage.getData();
            // The data map becomes a JSONObject. getString throws when there is no "url" key, and
            // url then stays null.
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());
            try {
                url = jsonObject.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        handleNow(message, url);
        // Reads the stored notification file through the global app instance and only logs it.
        String cached = MyJSON.getData(Globals.instance, "nornelin_notify.json");
        Log.e(TAG, cached);

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    /**
     * Delegates scheduling of behavior performed by long running task to FirebaseJobDispatcher
     */
    private void scheduleJob(String url, String message) {
        Log.e(TAG, "scheduleJob");
        Bundle bundle = new Bundle();
        bundle.putString("Message", message);
        bundle.putString("url", url);
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setExtras(bundle)
                .setTag(TAG)
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow(String message, final String url) {
        Log.e(TAG, "Short lived task is done." + isRunning);
        // The current activity comes from the app's lifecycle callback. A null value means no
        // screen is in front, and the message goes to sendNotification instead.
        final Activity activity = Globals.activityLifeCycleCallback.getCurrentActivity();

        if (activity != null) {
            try {
                final Snackbar snackbar = Snackbar.make(activity.getWindow().getDecorView(), message, Snackbar.LENGTH_LONG);
                Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
                TextView tv = (TextView) layout.findViewById(android.support.design.R.id.snackbar_text);
                Button btn = (Button) layout.findViewById(android.support.design.R.id.snackbar_action);
                tv.setVisibility(View.VISIBLE);
                tv.setLineSpacing(5, 1);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // The duration set at make is replaced by an indefinite one, so the snackbar stays
                // until its button is pressed.
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);

                final boolean isHidden;

                // The link counts as missing when it is null, empty or the literal text "null". In
                // that case the button only dismisses the snackbar and shows the first label
                // instead of the second.
                if (url == null || Objects.equals(url, "") || Objects.equals(url, "null")) {
                    isHidden = true;
                } else {
                    isHidden = false;
                }
                layout.setBackgroundColor(getResources().getColor(R.color.snackbar_color));
                btn.setText(isHidden ? "ẨN" : "XEM");
                btn.setVisibility(View.VISIBLE);
                btn.setTextColor(getResources().getColor(R.color.white));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isHidden) {
                            // Play Store detail links go to the rating flow instead of the generic
                            // URL opener; a link that no app can open is only logged.
                            if (url.contains("play.google.com/store/apps/details?id"))
                                Globals.openAppRating();
                            else {
                                try {
                                    Globals.openUrl(url);
                                } catch (ActivityNotFoundException e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        }
                        snackbar.dismiss();
                    }
                });
                snackbar.show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getLocalizedMessage());
            }
        } else sendNotification(message, url);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String url) {
        Log.e(TAG, "SendNotify.");
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.putExtra("message", messageBody);
        intent.putExtra("url", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The fixed request code 0 combined with FLAG_UPDATE_CURRENT means each new message
        // rewrites the extras of the same pending intent. FLAG_ONE_SHOT lets that pending intent
        // be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e(TAG, String.valueOf(rootIntent.getExtras()));
    }
}
