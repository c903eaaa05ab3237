/*
 * Posts a short-lived, minimum-priority status notification that opens the initial activity when
 * tapped, and returns that notification to the caller.
 */
package app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.cyvirel.luckyclockfree2.R;
import com.cyvirel.luckyclockfree2.initial;

public class NotificationHelper {
    public static Notification showNotification(Context contex, String title, String message, boolean quietMode) {
        if (contex == null)
            return null;

        NotificationManager notificationManager = (NotificationManager) contex.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return null;

        //Android O or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = contex.getString(R.string.app_name);
            // On API 26 and later a channel must exist before posting. The "default" channel is
            // created on every call with IMPORTANCE_NONE, vibration disabled in quiet mode and
            // private lock-screen visibility.
            NotificationChannel notificationChannel = new NotificationChannel("default",
                    name,
                    NotificationManager.IMPORTANCE_NONE);
            notificationChannel.enableVibration(!quietMode);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        Intent intent = new Intent(contex, initial.class);
        // TaskStackBuilder adds the activity's declared parent stack, so Back from the opened
        // screen goes through its parents. FLAG_UPDATE_CURRENT with request code 0 reuses one
        // PendingIntent and refreshes it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(contex);
        stackBuilder.addNextIntentWithParentStack(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(contex.getApplicationContext(), "default");
        // setTimeoutAfter(1000) cancels the notification one second after posting, and
        // setAutoCancel removes it on tap. setSilent(quietMode) suppresses sound in quiet mode.
        Notification notify = builder
                .setOngoing(false)
                .setContentTitle(contex.getString(R.string.str_hide_it))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setTimeoutAfter(1000)
                .setLargeIcon(BitmapFactory.decodeResource(contex.getResources(), R.drawable.ic_launcher))
                .setSilent(quietMode)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        // The fixed id 1 means each call replaces the previous notification rather than adding
        // another.
        notificationManager.notify(1, notify);

        return notify;
    }
}
