/*
 * Robolectric tests of DriveActivity against a DriveServer seeded before each test and stopped
 * after it. They check account selection and connection, folder listing and navigation, the result
 * intent carrying the chosen folder, folder creation, and how wifi-check broadcasts and resumes
 * move the current folder. The helpers chain together: connect stores the account and waits for
 * the connected text, and scanned waits for the scanned text and then reads the list.
 */
package dvid.phototracker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DriveServer;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveActivityTest {
    private static final String ACCOUNT = "user@example.com";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final Application app = RuntimeEnvironment.getApplication();
    private DriveServer server;
    private String photos;
    private ActivityController<DriveActivity> controller;
    private DriveActivity activity;

    /**
     * The seeded tree gives the expected lists. Root shows Photos and Docs, because Old was added
     * with true and notes.txt is not a folder, and Photos shows 2025, 2026 and Trip, because Bin
     * was added with true.
     */
    @Before
    public void startServers() throws Exception {
        Host.start(app);
        server = new DriveServer(2);
        // Keeps the Photos folder id, which is later compared with the DriveID in the result.
        photos = server.addFile("Photos", "root", FOLDER, false);
        server.addFile("Old", "root", FOLDER, true);
        server.addFile("Docs", "root", FOLDER, false);
        server.addFile("notes.txt", "root", "text/plain", false);
        for (String name : new String[]{"2025", "Bin", "2026", "Trip"})
            server.addFile(name, photos, FOLDER, name.equals("Bin"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The account is added before the activity is built, so setup already finds it on the device.
     */
    private void open(boolean accountOnDevice) {
        if (accountOnDevice) shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        controller = Robolectric.buildActivity(DriveActivity.class).setup();
        activity = controller.get();
    }

    private void connect() throws InterruptedException {
        Robo.prefs().edit().putString("account_name", ACCOUNT).commit();
        open(true);
        activity.findViewById(R.id.txt_Drive_Info).performClick();
        waitForInfo(app.getString(R.string.drive_activity_connected) + ACCOUNT);
    }

    private void connectAndListRoot() throws InterruptedException {
        connect();
        // Sends the same action the upload service broadcasts, so the activity lists root without
        // waiting five seconds.
        app.sendBroadcast(new Intent("SDWIFI_CHECK_ACTION"));
        scanned();
    }

    private void waitForInfo(String info) throws InterruptedException {
        Robo.waitFor(() -> Robo.text(activity, R.id.txt_Drive_Info).equals(info));
    }

    /** Waits for the scan that a tap or a broadcast started, then gives the folders listed. */
    private List<String> scanned() throws InterruptedException {
        waitForInfo(app.getString(R.string.drive_activity_scanned));
        return shown();
    }

    private List<String> shown() {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lst_Drive)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add((String) adapter.getItem(i));
        return names;
    }

    private String path() {
        return Robo.text(activity, R.id.txt_Drive_path);
    }

    /**
     * Opening the screen starts the account picker. Feeding back an authAccount result should
     * store the account, show it, and connect.
     */
    @Test
    public void pickedAccountIsStoredShownAndConnected() throws InterruptedException {
        open(true);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", ACCOUNT));
        assertEquals(ACCOUNT, Robo.prefs().getString("account_name", null));
        assertEquals(app.getString(R.string.drive_activity_acc) + ACCOUNT, Robo.text(activity, R.id.txt_Drive_acc));
        waitForInfo(app.getString(R.string.drive_activity_connected) + ACCOUNT);
    }

    /**
     * With the account stored but absent from the device, a tap ends disconnected and destroying
     * the screen leaves no network callback. A canceled result for request 2 then deletes the
     * stored account.
     */
    @Test
    public void tapConnectsOnlyWithTheDevicesAccountAndRefusedConsentClearsIt() throws InterruptedException {
        Robo.prefs().edit().putString("account_name", ACCOUNT).commit();
        open(false);
        activity.findViewById(R.id.txt_Drive_Info).performClick();
        waitForInfo(app.getString(R.string.drive_activity_disconnected));
        controller.destroy();
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        connect();
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertFalse(Robo.prefs().contains("account_name"));
    }

    @Test
    public void firstWifiCheckListsRootThenFoldersOpenAcrossPagesAndGoBack() throws InterruptedException {
        connect();
        // Moves the main looper on five seconds so the delayed first wifi check runs and lists
        // root.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("Photos", "Docs"), scanned());
        ((ListView) activity.findViewById(R.id.lst_Drive)).performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("2025", "2026", "Trip"), scanned());
        assertEquals(app.getString(R.string.drive_activity_folder) + "MyDrive/Photos/", path());
        // The result carries the opened folder's id, and the path in the result has no trailing
        // slash while the path shown does.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(photos, result.getStringExtra("DriveID"));
        assertEquals("MyDrive/Photos", result.getStringExtra("DrivePath"));
        activity.findViewById(R.id.rl_Drive_back).performClick();
        assertEquals(Arrays.asList("Photos", "Docs"), scanned());
        assertEquals("MyDrive", shadowOf(activity).getResultIntent().getStringExtra("DrivePath"));
        // While a scan runs, the list shown stays as it is, and going up is not lost
        ((ListView) activity.findViewById(R.id.lst_Drive)).performItemClick(null, 0, 0);
        // Polls for up to 5 s (500 × 10 ms) until work is queued on the main looper, meaning a
        // scan has started but not finished.
        for (int i = 0; i < 500 && shadowOf(app.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        assertEquals(Arrays.asList("Photos", "Docs"), shown());
        // Going back during that scan must still end at root.
        activity.findViewById(R.id.rl_Drive_back).performClick();
        assertEquals(Arrays.asList("Photos", "Docs"), scanned());
        assertEquals(app.getString(R.string.drive_activity_folder) + "MyDrive/", path());
    }

    /**
     * Taps add, types the name into the dialog's text field and presses the positive button.
     */
    private void addFolder(String name) {
        activity.findViewById(R.id.btn_Drive_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Robo.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newFolderIsMadeInTheCurrentFolderAndOpenedOrTheErrorShows() throws InterruptedException {
        connectAndListRoot();
        ((ListView) activity.findViewById(R.id.lst_Drive)).performItemClick(null, 0, 0);
        scanned();
        addFolder("Summer");
        // The new folder is made inside Photos and opened: the result path includes it and its
        // listing is empty.
        Robo.waitFor(() -> "MyDrive/Photos/Summer".equals(shadowOf(activity).getResultIntent().getStringExtra("DrivePath")));
        assertEquals(Arrays.asList(), scanned());
        activity.findViewById(R.id.rl_Drive_back).performClick();
        // Back in Photos the new folder appears after the existing ones.
        assertEquals(Arrays.asList("2025", "2026", "Trip", "Summer"), scanned());
        // With the server stopped, the next creation fails and the info text switches to the error
        // message.
        server.stop();
        addFolder("Winter");
        waitForInfo(app.getString(R.string.drive_activity_error));
    }

    /**
     * Traces the check rules. After a resume, the first check goes up from Photos to root. A later
     * check inside Photos only rescans Photos. The next resume returns to root and sets DrivePath
     * back to MyDrive.
     */
    @Test
    public void laterWifiCheckGoesUpAndRescansOnlyOnceUntilResume() throws InterruptedException {
        connectAndListRoot();
        controller.pause().resume();
        ListView list = activity.findViewById(R.id.lst_Drive);
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("2025", "2026", "Trip"), scanned());
        app.sendBroadcast(new Intent("SDWIFI_CHECK_ACTION"));
        assertEquals(Arrays.asList("Photos", "Docs"), scanned());
        assertEquals(app.getString(R.string.drive_activity_folder) + "MyDrive/", path());
        list.performItemClick(null, 0, 0);
        scanned();
        app.sendBroadcast(new Intent("SDWIFI_CHECK_ACTION"));
        assertEquals(Arrays.asList("2025", "2026", "Trip"), scanned());
        assertEquals(app.getString(R.string.drive_activity_folder) + "MyDrive/Photos/", path());
        controller.pause().resume();
        assertEquals(app.getString(R.string.drive_activity_folder) + "MyDrive/", path());
        assertEquals(Arrays.asList("Photos", "Docs"), scanned());
        assertEquals("MyDrive", shadowOf(activity).getResultIntent().getStringExtra("DrivePath"));
    }

    @Test
    public void advertisingIdIsStoredUpperCasedAndReused() throws Exception {
        open(false);
        String id = AdvertisingIdClient.getAdvertisingIdInfo(app).getId().toUpperCase();
        // The id is stored upper-cased under key_adsid, and the settings developer dialog must
        // show it at the start of its message.
        Robo.waitFor(() -> id.equals(Robo.prefs().getString("key_adsid", null)));
        Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.ln_Settings_Develop).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(android.R.id.message).toString(),
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().startsWith(id));
    }
}
