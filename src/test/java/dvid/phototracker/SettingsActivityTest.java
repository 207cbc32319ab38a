/*
 * Drives SettingsActivity under Robolectric and checks three things: what each control writes to
 * the app's default SharedPreferences, what it shows on screen, and what it hands to the
 * DriveUploadService instance that Host.start binds before every test. Most tests open the screen
 * through setup(), act through clicks, seek bars, dialogs or menu items, and then idle the main
 * looper so that posted work has run before the assertions. Values held by the open screen are
 * read only after pause(). Robolectric gives each test fresh preferences, so every test starts
 * from defaults.
 */
package dvid.phototracker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.WifiCredential;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bound service. Tests read its private fields mapRes and networks by reflection to see
     * what the screen sent to it.
     */
    private DriveUploadService service;

    @Before
    public void startHost() {
        // Grants the phone, location, storage and accounts permissions and makes a bind to
        // DriveUploadService return this instance. It runs before each test builds its activity.
        service = Host.start(app);
    }

    private ActivityController<SettingsActivity> open() {
        // setup() takes the activity through create, start, resume and visible, so it is fully on
        // screen when returned.
        return Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // An AlertDialog runs a button's listener and its dismissal through a handler on the main
        // looper, so the test idles the looper before it checks their effect.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
    }

    @Test
    public void opensWithDefaultsLicenceAndTheServicesAccount() {
        // Account and Drive path are preset so the account line can be checked. It shows them
        // joined by a slash.
        Robo.prefs().edit().putString("account_name", "user@example.com").putString("DrivePath", "MyDrive/Photos").commit();
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity activity = controller.get();
        // Opening the screen with empty preferences writes Quality 30, Mapres 1000 and License
        // true. The licence text still shows the inactive string until the next resume.
        assertEquals(30, Robo.prefs().getInt("Quality", 0));
        assertEquals(1000, Robo.prefs().getInt("Mapres", 0));
        assertEquals(app.getString(R.string.setting_info_deactive), Robo.text(activity, R.id.txt_Settings_License));
        assertTrue(Robo.prefs().getBoolean("License", false));
        controller.pause().resume();
        assertEquals(app.getString(R.string.setting_info_active), Robo.text(activity, R.id.txt_Settings_License));
        // Stored quality 30 is shown as 80%, and 45 is shown as 95% in the test below, so the
        // shown percent is the stored value plus 50.
        assertEquals(app.getString(R.string.setting_image_quality) + "80%", Robo.text(activity, R.id.txt_Settings_Quality));
        assertEquals("user@example.com/MyDrive/Photos", Robo.text(activity, R.id.txt_Settings_Acc));
    }

    @Test
    public void switchesAreStoredAndShowTheirSections() {
        SettingsActivity activity = open().get();
        // Each row pairs a switch with the section it reveals, or 0 when there is none. The rows
        // are in the same order as keys.
        int[][] switches = {{R.id.sw_Settings_AutoSync, 0}, {R.id.sw_Settings_Location, 0},
                {R.id.sw_Settings_EnableWatermark, R.id.ln_settings_Watermark}, {R.id.sw_Settings_EnableMap, R.id.ln_settings_Map},
                {R.id.sw_Settings_CameraView, 0}, {R.id.sw_Settings_EnableUnit, R.id.ln_settings_Unit},
                {R.id.sw_Settings_EnableML, R.id.ln_settings_ML}};
        String[] keys = {"AutoSync", "PhoneLocation", "EnableWatermark", "EnableMap", "EnableCamView", "EnableUnit", "EnableML"};
        for (int i = 0; i < keys.length; i++) {
            // The value is read before the click so the check holds whatever default the activity
            // wrote.
            boolean was = Robo.prefs().getBoolean(keys[i], false);
            activity.findViewById(switches[i][0]).performClick();
            assertEquals(keys[i], !was, Robo.prefs().getBoolean(keys[i], false));
            if (switches[i][1] != 0)
                assertEquals(keys[i], was ? View.GONE : View.VISIBLE, activity.findViewById(switches[i][1]).getVisibility());
        }
    }

    @Test
    public void mapBarGetsTheServicesMapAndBarsReachTheService() {
        ActivityController<SettingsActivity> controller = open();
        SeekBar mapRes = controller.get().findViewById(R.id.sb_Mapres);
        mapRes.setProgress(80);
        // setProgress never calls onStopTrackingTouch, so the test fetches the listener and calls
        // it as a finished drag would. The map is rebuilt in response.
        shadowOf(mapRes).getOnSeekBarChangeListener().onStopTrackingTouch(mapRes);
        shadowOf(app.getMainLooper()).idle();
        ImageView map = controller.get().findViewById(R.id.imv_PhotoMap);
        // The preview bitmap is as wide as the chosen resolution: progress 80 gives 1300 pixels,
        // against the default of 1000.
        assertEquals(1300, ((BitmapDrawable) map.getDrawable()).getBitmap().getWidth());
        ((SeekBar) controller.get().findViewById(R.id.sb_Quality)).setProgress(45);
        // Pausing is what puts both bars into preferences and the service. The idle lets any
        // posted hand-off run.
        controller.pause();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(1300, Robo.prefs().getInt("Mapres", 0));
        assertEquals(1300, (int) ReflectionHelpers.getField(service, "mapRes"));
        // A fresh activity reads the stored values back: Mapres 1300 and quality 45, shown as 95%.
        SettingsActivity reopened = open().get();
        assertEquals(app.getString(R.string.setting_user_map_res) + "1300 Pixels", Robo.text(reopened, R.id.txt_Settings_Mapres));
        assertEquals(app.getString(R.string.setting_image_quality) + "95%", Robo.text(reopened, R.id.txt_Settings_Quality));
    }

    @Test
    public void gpsFormatToggles() {
        SettingsActivity activity = open().get();
        // Each click on the row flips GpsForm, and the sample switches between
        // degrees-minutes-seconds and decimal form.
        activity.findViewById(R.id.ln_Settings_GpsForm).performClick();
        assertFalse(Robo.prefs().getBoolean("GpsForm", true));
        // Worked: 0.028933° × 60 = 1.736', which gives 1' and 0.736 × 60 = 44.16"; 0.852107° × 60
        // = 51.126', which gives 51' and 7.56". Both shown forms fit this point if seconds are cut
        // rather than rounded.
        assertTrue(Robo.text(activity, R.id.txt_Settings_GpsForm).endsWith("N 21°1'44\", E 105°51'7\""));
        activity.findViewById(R.id.ln_Settings_GpsForm).performClick();
        assertTrue(Robo.prefs().getBoolean("GpsForm", false));
        assertTrue(Robo.text(activity, R.id.txt_Settings_GpsForm).endsWith("21.028933, 105.852107"));
    }

    /**
     * Saturation and value at 100 and alpha at 255 give the pure colour at each hue: 120 is
     * #FF00FF00 (green), 240 is blue and 0 is red.
     */
    private static void pick(int hue) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sb_Picker_Hue)).setProgress(hue);
        ((SeekBar) dialog.findViewById(R.id.sb_Picker_Sat)).setProgress(100);
        ((SeekBar) dialog.findViewById(R.id.sb_Picker_Value)).setProgress(100);
        ((SeekBar) dialog.findViewById(R.id.sb_Picker_Alpha)).setProgress(255);
    }

    @Test
    public void colourPickersSetTheWatermarkAndUnitColours() {
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity activity = controller.get();
        TextView unit = activity.findViewById(R.id.txt_Settings_Unit);
        activity.findViewById(R.id.ln_Settings_Color).performClick();
        pick(120);
        assertEquals("#FF00FF00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_Picker_Value)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        unit.performClick();
        pick(240);
        click(DialogInterface.BUTTON_POSITIVE);
        unit.performClick();
        // Red is picked but then cancelled with the negative button, so the unit colour stays
        // blue.
        pick(0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Color.GREEN, ((ColorDrawable) activity.findViewById(R.id.ln_Settings_ColorSmall).getBackground()).getColor());
        assertEquals(Color.BLUE, unit.getCurrentTextColor());
        // Colours are read from preferences only after pause().
        controller.pause();
        assertEquals(Color.GREEN, Robo.prefs().getInt("Color", 0));
        assertEquals(Color.BLUE, Robo.prefs().getInt("UnitColor", 0));
    }

    @Test
    public void chosenSdWifiNetworksAreStoredCountedAndSent() {
        List<ScanResult> scan = new ArrayList<>();
        // Three networks are scanned. Only positions 0 and 2 are chosen below, so "Home" at
        // position 1 must be left out of the stored list and the count.
        for (String ssid : new String[]{"flashair_1", "Home", "ezShare_2"}) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            scan.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setScanResults(scan);
        SettingsActivity activity = open().get();
        activity.findViewById(R.id.ln_Settings_Flashair).performClick();
        WifiListDialog dialog = (WifiListDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lst_Wifi);
        for (int position : new int[]{0, 2}) {
            // Each item click opens a password dialog, which becomes the latest dialog for the
            // next two lines.
            list.performItemClick(null, position, 0);
            AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
            // The password field has no id, so Robo.find walks the dialog's view tree for the
            // first EditText.
            Robo.find(password.getWindow().getDecorView(), EditText.class).setText("pass" + position);
            click(DialogInterface.BUTTON_POSITIVE);
        }
        dialog.findViewById(R.id.btn_Wifi_Ok).performClick();
        // Runs whatever work the OK button posted before the count and the stored JSON are
        // checked.
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.setting_conect_sdwifi) + "2", Robo.text(activity, R.id.txt_Settings_Flashair));
        assertEquals("[{\"ssid\":\"flashair_1\",\"password\":\"pass0\"},{\"ssid\":\"ezShare_2\",\"password\":\"pass2\"}]",
                Robo.prefs().getString("flashair", null));
        // The service's own list must match, in the order chosen, each SSID with its password.
        List<WifiCredential> sent = ReflectionHelpers.getField(service, "networks");
        assertEquals(Arrays.asList("flashair_1", "pass0", "ezShare_2", "pass2"), Arrays.asList(sent.get(0).getSsid(),
                sent.get(0).getPassword(), sent.get(1).getSsid(), sent.get(1).getPassword()));
        // A reopened screen counts the networks from the stored JSON.
        assertEquals(app.getString(R.string.setting_conect_sdwifi) + "2", Robo.text(open().get(), R.id.txt_Settings_Flashair));
    }

    @Test
    public void driveFolderPickedIsStoredSentAndShown() {
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity activity = controller.get();
        activity.findViewById(R.id.ln_settings_Acc).performClick();
        // The account row starts DriveActivity for a result. The test answers it the way that
        // screen would after a folder is picked.
        Intent drive = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DriveActivity.class.getName(), drive.getComponent().getClassName());
        shadowOf(activity).receiveResult(drive, Activity.RESULT_OK, new Intent().putExtra("Pick", "Pick")
                .putExtra("account_name", "user@example.com").putExtra("DriveID", "id1").putExtra("DrivePath", "MyDrive/Photos"));
        shadowOf(app.getMainLooper()).idle();
        assertEquals("user@example.com", Robo.prefs().getString("account_name", null));
        assertEquals("id1", Robo.prefs().getString("DriveID", null));
        // The account line is rebuilt on resume, showing the account name and the folder path.
        controller.pause().resume();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("user@example.com/MyDrive/Photos", Robo.text(activity, R.id.txt_Settings_Acc));
    }

    @Test
    public void deviceInfoShowsTheIdAndVersion() {
        Robo.prefs().edit().putString("key_adsid", "AD-1").commit();
        open().get().findViewById(R.id.ln_Settings_Develop).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the advertising id, a newline, then the version line.
        assertEquals("AD-1\nVersion: 1", message.getText().toString());
    }

    @Test
    public void menuSwitchesToVietnameseAndRestoresFactoryDefaults() {
        SettingsActivity activity = open().get();
        SeekBar quality = activity.findViewById(R.id.sb_Quality);
        // Moving the bar to 5 is undone by the factory-defaults item, which resets both the bar
        // and the Quality preference to 30.
        quality.setProgress(5);
        shadowOf(activity).clickMenuItem(R.id.fac);
        assertEquals(30, quality.getProgress());
        assertEquals(30, Robo.prefs().getInt("Quality", 0));
        // Choosing Vietnamese finishes the screen and starts a new one, which is built here from
        // the started intent.
        shadowOf(activity).clickMenuItem(R.id.vie);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        SettingsActivity vietnamese = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        // The preferences written by the first opening already hold License true, so the new
        // screen shows the Vietnamese "activated" text at once, without the extra resume of the
        // first test.
        assertEquals("Bản quyền: đã kích hoạt", Robo.text(vietnamese, R.id.txt_Settings_License));
    }

    @Test
    public void firstRunRegistersTheNewDeviceAndCloses() {
        // The id is preset so the device's entries are written under Devices/AD-2.
        Robo.prefs().edit().putString("key_adsid", "AD-2").commit();
        // With fresh preferences, MainActivity's first launch starts SettingsActivity with
        // Newdevice set.
        Intent firstRun = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), firstRun.getComponent().getClassName());
        assertTrue(firstRun.getBooleanExtra("Newdevice", false));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, firstRun).setup().get();
        assertTrue(activity.isFinishing());
        // After that first-run pass, a second MainActivity launch starts nothing.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity());
        assertTrue(Robo.prefs().getBoolean("License", false));
        assertEquals(30, Robo.prefs().getInt("Quality", 0));
        // The FirebaseDatabase class used here keeps written values in memory by path, and
        // getValue reads them back.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        assertEquals("21.027841, 105.852282", database.getValue("Devices/AD-2/gps"));
        assertTrue(((String) database.getValue("Devices/AD-2/info")).startsWith("Time Install: "));
        for (String empty : new String[]{"img", "time", "version"})
            assertEquals("", database.getValue("Devices/AD-2/" + empty));
    }

    @Test
    public void locationUpdatesNeedThePermissionAndEndWithTheScreen() {
        ActivityController<SettingsActivity> controller = open();
        LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        // Opening the screen with permission asks the network provider for exactly one location
        // update request.
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // Destroying the screen must leave no request on either provider.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) open().get().getSystemService(Context.LOCATION_SERVICE);
        // With both location permissions denied, a new screen asks for no network updates.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void withoutPhonePermissionTheLicenceIsClearedAndItCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // License starts true so the test can see it cleared.
        Robo.prefs().edit().putBoolean("License", true).putInt("Quality", 10).commit();
        SettingsActivity activity = open().get();
        assertEquals(app.getString(R.string.permission_phone), ShadowToast.getTextOfLatestToast().toString());
        assertFalse(Robo.prefs().getBoolean("License", true));
        // Without READ_PHONE_STATE the screen shows the phone permission toast, clears License and
        // finishes.
        assertTrue(activity.isFinishing());
    }
}
