/*
 * Receives push messages and routes each one with a non-empty data map by which companion apps
 * QubeUtils reports as installed. With isHighHomeInstalled, it sends an intent broadcast and saves
 * a launch record. Otherwise, with isSmartTabInstalled, it shows the message text as a toast. With
 * neither, it posts a system notification. The notification path opens LauncherActivity with the
 * message's meta value. It draws its notification id from shared preferences and advances and
 * saves that id after each post, so consecutive messages get separate notifications.
 */
package net.garrafen.qube.Message;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.garrafen.qube.LauncherActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages whose data map is empty are ignored entirely. Any of meta, title or message may
        // be absent and then passes on as null.
        if(remoteMessage.getData().size() > 0) {
            String meta = remoteMessage.getData().get("meta");
            final String title = remoteMessage.getData().get("title");
            final String message = remoteMessage.getData().get("message");

            // The checks are exclusive and ordered: when isHighHomeInstalled is true, the title
            // and text are never shown, even if the other app is installed too.
            if (QubeUtils.isHighHomeInstalled(MyFirebaseMessagingService.this)) {
                sendCubeBroadcast();
                QubeUtils.saveLaunchRecord(this, MemberSession.getInstance().getEncKey(this), MemberSession.getInstance().getStoredMemKey(this), 1);
            } else {
                if (QubeUtils.isSmartTabInstalled(MyFirebaseMessagingService.this)) {
                    // onMessageReceived runs on a background thread, so the toast is posted to the
                    // main looper; message is final so this Runnable can capture it.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    showNotification(meta, title, message);
                }
            }
        }

    }

    private void showNotification(String meta, String title, String message) {

        SharedPreferences pref = getSharedPreferences("pref_for_qube", MODE_PRIVATE);
        // Defaults to 1 when nothing is stored. The same number is both the notification id and
        // the PendingIntent request code, so each notification keeps its own intent and meta extra
        // instead of replacing an earlier one.
        int notificationId = pref.getInt("pref_notification_id", 1);

        Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("meta", meta);
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code before
        // creating the new one, so a reused id never carries an earlier message's meta extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // API 23 and below get the ic_push icon with an accent color; later versions use the
        // launcher icon with no color set.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            notificationBuilder.setSmallIcon(R.drawable.ic_push);
            notificationBuilder.setColor(Color.rgb(74, 43, 187));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists makes no duplicate, so doing this
                // before every notify is harmless; on Oreo and later the channel must exist before
                // notify or the notification is not shown.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "일반 알림",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        // Advances the id for the next message: 5 becomes 6, 10000 becomes 10001, and 10001 wraps
        // to 1, so ids cycle through 1 to 10001. The id advances even when no NotificationManager
        // was available.
        if( notificationId > 10000 ) { notificationId = 1; }
        else { notificationId++; }

        // apply() writes to disk asynchronously, but the new value is visible to the next read of
        // these preferences at once.
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("pref_notification_id", notificationId);
        ed.apply();

    }

    private void sendCubeBroadcast() {
        // An implicit broadcast with no extras; the message's title, text and meta are not passed
        // along.
        Intent intent = new Intent("com.awesomeit.garrafen_high_home.action.CUBE_NOTIFICATION");
        sendBroadcast(intent);
    }
}
