/*
 * Robolectric tests of MyFirebaseService. A notification payload must appear as a notification
 * that opens the main screen. Each command in the content field must have its broadcast,
 * preference or activity effect. A new token must be written under the stored advertising id.
 * receive builds the incoming message bundle, and lastBroadcast reads the most recent broadcast
 * action.
 */
package dvid.phototracker;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final MyFirebaseService service = Robolectric.setupService(MyFirebaseService.class);

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Hands the service a message with the command and, where given, a notification. */
    private void receive(String command, String title, String body) {
        Bundle bundle = new Bundle();
        if (command != null) bundle.putString("content", command);
        if (title != null) {
            // Marks the bundle as carrying a notification, read together with the title and body
            // keys.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            if (body != null) bundle.putString("gcm.n.body", body);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Returns the action of the most recent broadcast, or null when none was sent.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void notificationMessageIsShownAndOpensTheMainScreen() {
        // A title alone produces no notification; both title and body are needed.
        receive(null, "Title", null);
        assertTrue(notifications().isEmpty());
        receive(null, "Title", "Body");
        Notification shown = notifications().get(0);
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void commandsDoWhatTheySay() {
        receive("OPEN", null, null);
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        receive("CLOSE", null, null);
        assertEquals("CLOSE_ACTION", lastBroadcast());
        receive("PAUSE", null, null);
        assertTrue(shadowApp.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        receive("LOCK", null, null);
        assertEquals("LOCK_ACTION", lastBroadcast());
        assertTrue(Robo.prefs().getBoolean("Lock", false));
        receive("UNLOCK", null, null);
        // Reading with a default of true means only a stored false passes; the same holds for
        // License after DEACTIVE.
        assertEquals(false, Robo.prefs().getBoolean("Lock", true));
        receive("ACTIVE", null, null);
        assertEquals("ACTIVE_ACTION", lastBroadcast());
        assertTrue(Robo.prefs().getBoolean("License", false));
        receive("DEACTIVE", null, null);
        assertEquals("DEACTIVE_ACTION", lastBroadcast());
        assertEquals(false, Robo.prefs().getBoolean("License", true));
        receive("UPDATE", null, null);
        assertTrue(Robo.prefs().getBoolean("Update", false));
        // UPDATE posts the first notification of this test, and that notification opens the store
        // page for the app's package.
        assertEquals("market://details?id=dvid.phototracker",
                shadowOf(notifications().get(0).contentIntent).getSavedIntent().getDataString());
        receive("UNINSTALL", null, null);
        assertEquals("CLOSE_ACTION", lastBroadcast());
        Intent delete = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:dvid.phototracker", delete.getDataString());
        // Commands are case-sensitive: lower-case open sends no broadcast and starts no activity.
        int broadcasts = shadowApp.getBroadcastIntents().size();
        receive("open", null, null);
        assertEquals(broadcasts, shadowApp.getBroadcastIntents().size());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void newTokenIsWrittenUnderTheStoredId() {
        service.onNewToken("token-1");
        // With no id stored, nothing is found under the path built from a blank id.
        assertNull(FirebaseDatabase.getInstance().getValue("Devices/ /token"));
        Robo.prefs().edit().putString("key_adsid", "AD-3").commit();
        service.onNewToken("token-2");
        assertEquals("token-2", FirebaseDatabase.getInstance().getValue("Devices/AD-3/token"));
    }
}
