package net.talvoza.ball;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

/**
 * Woken by the hourly alarm that MainActivity.startCookieReciver sets. It posts a reminder only
 * when the stored "LastVisit" is more than 48 hours old.
 */
public class CookieReceiver extends BroadcastReceiver {

    public CookieReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Whether the notification should be shown
        boolean snowNotificatoin = false;
        // Get current time System
        long currentTime = System.currentTimeMillis();
        // Init read data manager
        SharedPreferences mSettings = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Get time last visit
        long lastVisit = mSettings.getLong("LastVisit", 0);
        // Notify when the last visit was more than 48 hours ago
        if (currentTime > lastVisit + 1000 * 60 * 60 * 48 ) {
            // 48 hours is 172,800,000 ms. When no visit is stored, the default of 0 lets any
            // current time pass this check.
            snowNotificatoin = true;
        }

        if (snowNotificatoin){
            showNotification(context);
        }

    }


    /**
     * Posts the reminder, then stamps LastVisit with the current time. The next reminder then
     * waits another full 48 hours even if the app is never opened.
     */
    private void showNotification(Context context) {

        GAnalistics.getInstance(context).trackEvent("Push Notification", "");
        // Set message of push
        String message = context.getString(R.string.cookies_on);
        // Setup intent for show main activity
        Intent openIntent = new Intent(context, MainActivity.class);
        // Init notification manager
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Setup action for notification
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // Build notification
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                context).setDefaults(NotificationCompat.DEFAULT_ALL)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.push_icon).setContentTitle(
                        context.getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true);
        // DEFAULT_ALL turns all default effects on. setAutoCancel removes the notice once it is
        // tapped. The fixed id 1 means a new reminder replaces one still
        // showing.
        mBuilder.setContentIntent(contentIntent);
        // Send notification on screen
        mNotificationManager.notify(1, mBuilder.build());

        SharedPreferences mSettings = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Store the notification time as the last visit
        mSettings.edit()
                .putLong("LastVisit", System.currentTimeMillis())
                .apply();

    }
}
