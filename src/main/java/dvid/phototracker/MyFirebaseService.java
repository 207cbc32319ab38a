/*
 * Receives Firebase Cloud Messaging traffic for the app. New registration tokens are written to
 * the Realtime Database under the device's stored id. Each incoming message can raise a status-bar
 * notification and can carry a command in the data field "content". onMessageReceived handles the
 * notification part first and then dispatches the command to an activity launch, a broadcast
 * (CLOSE_ACTION, LOCK_ACTION, ACTIVE_ACTION, DEACTIVE_ACTION) or a flag in the default shared
 * preferences ("Update", "Lock", "License"). showNotification serves both the notification payload
 * and the UPDATE command.
 */
package dvid.phototracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseService extends FirebaseMessagingService {

    /**
     * Save Boolean data to preference cache
     */
    private void saveBooleanPreference(String key, Boolean status) {
        // Uses the same default SharedPreferences file that saveToken reads, so these flags are
        // visible to any code that calls getDefaultSharedPreferences.
        SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        SharedPreferences.Editor editor = sharePreferences.edit();
        editor.putBoolean(key, status);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // receiver of a broadcast sent right after this call already reads the new value.
        editor.apply();
    }

    /**
     * Show notification to title bar
     */
    private void showNotification(PendingIntent intent, String title, String message) {
        // No click action given: open MainActivity
        if(intent==null) {
            Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
            // A Service has no activity task of its own, so NEW_TASK is required to start an
            // activity from it.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ONE_SHOT makes this PendingIntent usable for a single tap only.
            intent = PendingIntent.getActivity(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        // Notification contents
        String channelId = getString(R.string.project_id);
        // The project id string doubles as the channel id, so every notification from this service
        // goes to one channel.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // With auto-cancel off, tapping the notification leaves it in the bar; PRIORITY_HIGH only
        // takes effect below Android 8.0, where channels do not exist.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setSound(soundUri)
                .setContentIntent(intent)
                .setColor(Color.WHITE)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 a notification posted to an unregistered channel is not shown;
            // re-creating an existing channel keeps the same one, so doing this on every call is
            // harmless.
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            if(notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        if(notificationManager != null) {
            // The notification id is fixed at 0, so each new notification replaces the previous
            // one instead of stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    /**
     * Receive a new Firebase registration token
     */
    @Override
    public void onNewToken(String token) {
        saveToken(token);
    }

    /**
     * Write the token to the device's node, under the id that SettingsActivity registers it with
     */
    private void saveToken(String token) {
        String deviceId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("key_adsid", " ");
        // " " is the default when key_adsid is unset; while it is still the default the token is
        // not written anywhere.
        if (deviceId.compareTo(" ") != 0)
            FirebaseDatabase.getInstance().getReference("Devices").child(deviceId).child("token").setValue(token);
    }

    /**
     * Handle a received Firebase remote message (data or notification format)
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getData returns an empty map for a notification-only message, so command is null then
        // and only the notification branch below runs.
        String command = remoteMessage.getData().get("content");
        Log.e("MyFirebaseService", "FCM Messenger: " + command);
        if (remoteMessage.getNotification() != null) {
            String message = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            Log.e("MyFirebaseService", "FCM Notification: " + title + message);
            // A notification without a body is only logged, not shown.
            if (message != null)
                showNotification(null, title, message);
        }

        if (command != null) {
            // This single Intent gets an action only in the branches that broadcast it.
            Intent intent = new Intent();
            // Matching is exact and case-sensitive; any other value falls through to the default
            // log line.
            switch (command) {
                case "OPEN":
                    // Open application
                    Intent openIntent = new Intent(getApplicationContext(), MainActivity.class);
                    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starting an activity from a Service needs FLAG_ACTIVITY_NEW_TASK, as above.
                    startActivity(openIntent);
                    break;
                case "CLOSE":
                    // Ask application to close
                    intent.setAction("CLOSE_ACTION");
                    sendBroadcast(intent);
                    break;
                case "PAUSE":
                    // Go to home screen
                    Intent pause = new Intent();
                    pause.setAction(Intent.ACTION_MAIN);
                    pause.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pause.addCategory(Intent.CATEGORY_HOME);
                    startActivity(pause);
                    break;
                case "UPDATE":
                    // Notify user to update application from Google Play
                    saveBooleanPreference("Update", true);
                    String appPackageName = getPackageName();
                    Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appPackageName));
                    playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Tapping the notification opens this package's store page through the market:
                    // scheme.
                    PendingIntent pending =PendingIntent.getActivity(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_ONE_SHOT);
                    showNotification(pending, "Thông báo:", "Phiên bản ứng dụng Phototracker hiện tại đã lỗi thời. Vui lòng cập nhật ứng dụng lên phiên bản mới để tiếp tục sử dụng.");
                    break;
                case "LOCK":
                    // Save lock state and broadcast lock request
                    saveBooleanPreference("Lock", true);
                    intent.setAction("LOCK_ACTION");
                    sendBroadcast(intent);
                    break;
                case "UNLOCK":
                    // Clear lock state
                    saveBooleanPreference("Lock", false);
                    // UNLOCK only clears the flag and sends no broadcast.
                    break;
                case "UNINSTALL":
                    // Close application and ask user to uninstall it
                    intent.setAction("CLOSE_ACTION");
                    sendBroadcast(intent);
                    // ACTION_DELETE only opens the system uninstall prompt; removal still needs
                    // the user's confirmation.
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                    uninstallIntent.setData(Uri.parse("package:dvid.phototracker"));
                    uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(uninstallIntent);
                    // The service stops itself after launching the prompt.
                    stopSelf();
                    break;
                case "ACTIVE":
                    // Same pattern as LOCK: flag first, then broadcast; DEACTIVE mirrors it with
                    // false.
                    saveBooleanPreference("License", true);
                    intent.setAction("ACTIVE_ACTION");
                    sendBroadcast(intent);
                    break;
                case "DEACTIVE":
                    saveBooleanPreference("License", false);
                    intent.setAction("DEACTIVE_ACTION");
                    sendBroadcast(intent);
                    break;
                default:
                    Log.e("MyFirebaseService", "FCM Messenger: Not Define Action!");
            }
        }
    }
}
