/*
 * Robolectric tests of MainActivity. The buttons must start the settings and card screens with the
 * right type, a card result must fill the photo text even when canceled, and close or lock
 * broadcasts and the Lock preference must finish the screen.
 */
package dvid.phototracker;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonsOpenTheScreensAndTheCardsPhotoShows() {
        // With License set, onCreate starts no first-run settings screen, so the next started
        // activity is the one the button opened.
        Robo.prefs().edit().putBoolean("License", true).commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btn_Main_Settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_Main_Ezshare).performClick();
        assertEquals(2, shadow.getNextStartedActivityForResult().intent.getIntExtra("type", 0));
        activity.findViewById(R.id.btn_Main_Flashair).performClick();
        Intent card = shadow.getNextStartedActivityForResult().intent;
        assertEquals(WifiCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(1, card.getIntExtra("type", 0));
        // Delivered as canceled on purpose: the text must still show name and date joined by a
        // newline.
        shadow.receiveResult(card, Activity.RESULT_CANCELED,
                new Intent().putExtra("name", "IMG_0002.JPG").putExtra("date", "2026:12:16 10:00:00"));
        assertEquals("IMG_0002.JPG\n2026:12:16 10:00:00", Robo.text(activity, R.id.txt_Main_Photo));
    }

    @Test
    public void closesOnCloseAndLockAndWhileLocked() {
        for (String action : new String[]{"CLOSE_ACTION", "LOCK_ACTION"}) {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
            // Broadcasts arrive on the main looper, so it is idled before finishing is checked.
            shadowOf(activity.getMainLooper()).idle();
            assertTrue(action, activity.isFinishing());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lock is set while paused, so only the resume check can close the screen. After Lock is
        // cleared, a fresh screen stays open.
        controller.pause();
        Robo.prefs().edit().putBoolean("Lock", true).commit();
        assertTrue(controller.resume().get().isFinishing());
        Robo.prefs().edit().putBoolean("Lock", false).commit();
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
