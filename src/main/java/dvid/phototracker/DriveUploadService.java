/*
 * Bound service that takes Messenger commands from clients and, for as long as it exists,
 * broadcasts a Wi-Fi check action every five seconds. onCreate starts the repeating check and
 * onDestroy stops it. onBind hands out a messenger whose handler sends every message to onMessage.
 * Message codes register or drop the reply client (1, 2), return a map bitmap (4), store Drive and
 * map settings (5), replace the Wi-Fi list (6), or report the stored account and path (11).
 * Replies go to the registered client if there is one, otherwise to the sender.
 */
package dvid.phototracker;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import model.WifiCredential;

public class DriveUploadService extends Service {
    private static final String TAG = "DriveUploadService";
    /**
     * Runs on the main looper, so messages and the repeating check share the fields on one thread
     * without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::onMessage);
    private final Messenger messenger = new Messenger(handler);
    private final Runnable wifiCheck = this::sendWifiCheck;
    private final List<WifiCredential> networks = new ArrayList<>();
    private Messenger client;
    private String accountName, imei, driveId, drivePath, wifiBssid;
    private boolean autoSync, active;
    private int mapRes, mapSize, mapZoom;

    @Override
    public void onCreate() {
        super.onCreate();
        // The first check fires after 5000 ms, and sendWifiCheck posts itself again each time,
        // which makes the loop.
        handler.postDelayed(wifiCheck, 5000);
    }

    @Override
    public void onDestroy() {
        // Without this removal the self-posting check would go on broadcasting after the service
        // is gone.
        handler.removeCallbacks(wifiCheck);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    // DriveActivity listens for this every 5 seconds while the service runs
    private void sendWifiCheck() {
        sendBroadcast(new Intent("SDWIFI_CHECK_ACTION"));
        handler.postDelayed(wifiCheck, 5000);
    }

    /**
     * Returns true for every code, including unknown ones, so the Handler never passes the message
     * on to handleMessage.
     */
    private boolean onMessage(Message msg) {
        Bundle data = msg.getData();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        switch (msg.what) {
            case 1:
                client = msg.replyTo;
                break;
            case 2:
                client = null;
                break;
            case 4:
                // The map renderer is not rebuilt: this is a blank white placeholder
                int res = data.getInt("Mapres");
                // The bitmap is square, with Mapres pixels on each side. A message without Mapres
                // reads 0, and createBitmap rejects a zero size.
                Bitmap map = Bitmap.createBitmap(res, res, Bitmap.Config.ARGB_8888);
                map.eraseColor(Color.WHITE);
                Bundle mapData = new Bundle();
                mapData.putParcelable("Map", map);
                reply(msg, 4, mapData);
                break;
            case 5:
                // Drive folder kept in preferences, as the service is created anew on each bind
                SharedPreferences.Editor editor = prefs.edit();
                // Only keys that are present overwrite stored values, so a message without DriveID
                // keeps the folder saved earlier.
                if (data.containsKey("DriveID")) editor.putString("DriveID", data.getString("DriveID"));
                if (data.containsKey("DrivePath")) editor.putString("DrivePath", data.getString("DrivePath"));
                editor.apply();
                driveId = prefs.getString("DriveID", " ");
                drivePath = prefs.getString("DrivePath", " ");
                // These settings live only in fields, so they last only as long as this service
                // instance.
                accountName = data.getString("account_name");
                imei = data.getString("imei");
                wifiBssid = data.getString("WifiBSSID");
                autoSync = data.getBoolean("AutoSync");
                active = data.getBoolean("Active");
                mapRes = data.getInt("Mapres");
                mapSize = data.getInt("Mapsize");
                mapZoom = data.getInt("Mapzoom");
                break;
            case 6:
                networks.clear();
                // Entries are read as SSID0/PASS0, SSID1/PASS1 and so on, up to ListSize. A
                // missing ListSize reads 0 and leaves the list empty.
                for (int i = 0; i < data.getInt("ListSize"); i++)
                    networks.add(new WifiCredential(data.getString("SSID" + i), data.getString("PASS" + i)));
                break;
            case 11:
                Bundle info = new Bundle();
                // The account comes from preferences, not from the field set by code 5, so it
                // reflects whatever other code stored there.
                info.putString("account_name", prefs.getString("account_name", " "));
                info.putString("DrivePath", prefs.getString("DrivePath", " "));
                reply(msg, 11, info);
                break;
        }
        return true;
    }

    /**
     * Sends one message with the given code and data. A failed send is only logged, so the caller
     * gets no reply and no error.
     */
    private void reply(Message msg, int what, Bundle data) {
        Message answer = Message.obtain(null, what);
        answer.setData(data);
        try {
            (client != null ? client : msg.replyTo).send(answer);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException: " + e.toString());
        }
    }
}
