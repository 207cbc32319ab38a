/*
 * Lets the user pick a Google account, connects a Drive client for it, and browses that account's
 * own Drive folders to choose one, returning its id and path to the caller through setResult. The
 * account name lives in default shared preferences, with a single space meaning none; initDrive
 * builds the client from it, and connectDrive probes it with a small folder listing before setting
 * connected. Browsing keeps pathStack as the chain of opened folders, with root first; item
 * clicks, the back row, new-folder creation and an outside broadcast push or pop it and then call
 * startScan. startScan runs listFolders on a worker thread, which posts its list to resultHandler
 * on the main thread, where the list is shown and the result intent refreshed; createFolder posts
 * to createHandler the same way.
 */
package dvid.phototracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import adapters.FolderAdapter;

public class DriveActivity extends AppCompatActivity {
    /**
     * Set only when the probe listing in connectDrive succeeds; while it is false, listFolders and
     * createFolder make no Drive calls and post null.
     */
    private Boolean connected        = false;
    /**
     * Guards connectDrive so that repeated taps do not start a second probe before onPostExecute
     * clears it.
     */
    private Boolean connecting       = false;
    private Boolean scanning         = false;
    /**
     * While true the broadcast receiver ignores broadcasts. It starts true, is cleared by onResume
     * and by a successful connect, and is set again each time the receiver acts, so the receiver
     * acts at most once between those points.
     */
    private Boolean rescanPending    = true;
    private Boolean scanQueued       = false;
    private TextView     infoText, accountText, pathText;
    /**
     * Titles shown by adapter, rebuilt from foundFolders in the same order after each listing.
     */
    private List<String> folderNames;
    private FolderAdapter adapter;
    /**
     * Entries use the key "titl" for the folder name and "gdid" for its Drive id; while browsing,
     * pathStack holds the root entry at index 0 and the opened folder on top.
     */
    private List<ContentValues> foundFolders;
    private List<ContentValues> pathStack;
    private Drive         drive;
    private WifiCheckReceiver wifiReceiver;
    /**
     * Collects the account_name, Pick, DriveID and DrivePath extras and is handed back with
     * RESULT_OK after every finished listing.
     */
    private Intent        resultIntent;
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    private Handler resultHandler;
    private Handler createHandler;

    /**
     * Handles the "SDWIFI_CHECK_ACTION" broadcast registered in onCreate by listing the folders
     * again, but only while connected and not already pending.
     */
    class WifiCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connected) {
                if (!rescanPending) {
                    rescanPending = true;
                    infoText.setText(R.string.drive_activity_scanning);
                    // Below root, the top folder is dropped and its parent is listed, e.g.
                    // [MyDrive, A, B] becomes [MyDrive, A] and A's id is scanned; at root, root
                    // itself is listed again.
                    if (pathStack.size() > 1) {
                        pathStack.remove(pathStack.size() - 1);
                        updatePathText(pathStack);
                        startScan(pathStack.get(pathStack.size() - 1).getAsString("gdid"));
                    } else startScan("root");
                }
            }
        }
    }

    /**
     * Probes the stored account with one small listing of root folders on an AsyncTask and sets
     * connected from the outcome. It does nothing while a probe runs, and it returns at once,
     * clearing connecting, when no account is stored or no client has been built.
     */
    @SuppressLint("StaticFieldLeak")
    private void connectDrive() {
        if (!connecting) {
            connecting = true;
            String strAccountName = getPreference("account_name");
            if (strAccountName.compareTo(" ") == 0) Log.e("QUYEN", "getEmail() is NULL!");
            if (drive == null) Log.e("QUYEN", "mGOOSvc is NULL!");
            Log.e("DRIVE", "Drive Connecting: " + strAccountName);
            infoText.setText(getResources().getString(R.string.drive_activity_connecting));
            if ((strAccountName.compareTo(" ") != 0) && (drive != null)) {
                // A one-element array lets the anonymous task report success from doInBackground
                // to onPostExecute separately from the returned exception.
                final Boolean[] res = {false};
                new AsyncTask<Void, Void, Exception>() {
                    @Override
                    protected Exception doInBackground(Void... params) {
                        try {
                            String parent = "root";
                            String query = "'me' in owners and " + "'" + parent + "' in parents and ";
                            query += "mimeType = 'application/vnd.google-apps.folder'";

                            // The reply is discarded; only whether execute throws matters, and the
                            // page size and field list keep the probe small.
                            drive.files().list()
                                    .setQ(query)
                                    .setPageSize(10)
                                    .setFields("nextPageToken,files(mimeType,trashed,name)")
                                    .execute();

                            res[0] = true;
                        } catch (UserRecoverableAuthIOException e) {
                            Log.e("QUYEN", "UserRecoverableAuthIOException");
                            return e;
                        } catch (GoogleAuthIOException e) {
                            Log.e("QUYEN", "GoogleAuthIOException");
                            return e;
                        } catch (IOException e) {
                            if (e instanceof GoogleJsonResponseException) {
                                GoogleJsonResponseException jsonError = (GoogleJsonResponseException) e;
                                // A 404 reply still counts as connected; any other IOException
                                // leaves res false and returns null, which onPostExecute logs as
                                // "UNSPECD 1".
                                if (HttpURLConnection.HTTP_NOT_FOUND == jsonError.getStatusCode()) {
                                    res[0] = true;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("QUYEN", "\"the name must not be empty\" indicates");
                            Log.e("QUYEN", e.toString());
                            return e;
                        }
                        return null;
                    }

                    @SuppressLint("SetTextI18n")
                    @Override
                    protected void onPostExecute(Exception e) {
                        super.onPostExecute(e);
                        if (res[0]) {
                            Log.e("DRIVE", "CONNECTED TO: " + strAccountName);
                            infoText.setText(getResources().getString(R.string.drive_activity_connected) + strAccountName);
                            connected        = true;
                            rescanPending = false;
                        } else {
                            connected = false;
                            infoText.setText(R.string.drive_activity_disconnected);
                            if (e == null) {
                                Log.e("DRIVE", "connFail - UNSPECD 1");
                            } else if (e instanceof UserRecoverableAuthIOException) {
                                Log.e("DRIVE", "connFail - has res");
                                // Opens the consent screen carried by the exception; request code
                                // 2 routes its outcome to onActivityResult, which retries
                                // connectDrive on RESULT_OK.
                                startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 2);
                            } else if (e instanceof GoogleAuthIOException) {
                                Log.e("DRIVE", "connFail - SHA1?");
                                if (e.getMessage() != null) {
                                    Log.e("DRIVE", e.getMessage());
                                } else {
                                    // With no message the stored account is reset to the
                                    // single-space "none" value, so later connectDrive calls skip
                                    // the probe until an account is picked again.
                                    saveAccountName(" ");
                                }
                            } else {
                                Log.e("DRIVE", "connFail - UNSPECD 2");
                            }
                        }
                        // Cleared on every outcome, so connectDrive can run again afterwards.
                        connecting = false;
                    }
                }.execute();
            } else {
                connecting = false;
            }
        }
    }

    /**
     * Sets up the analytics ids, network binding, views and listeners, then asks for an account
     * when none is stored. With a stored account the client is built here, but connecting waits
     * for a tap on infoText or an account-picker result; the handlers and the receiver are created
     * last.
     */
    @Override
    @SuppressLint({"HandlerLeak", "SetTextI18n"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);

        Log.e("QUYEN", "Drive onCreate: ");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setTitle(R.string.drive_activity_name);

        FirebaseApp.initializeApp(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        // Up to API 28, with READ_PHONE_STATE granted, the telephony device id becomes the
        // analytics and crash user id; otherwise loadUserId uses the advertising id.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                analytics.setUserId(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                crashlytics.setUserId(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
            } else {
                loadUserId();
            }
        } else {
            loadUserId();
        }

        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Binds the whole process to the network offered here, which has internet
                // capability, so Drive traffic goes over it; the callback is released in
                // onDestroy.
                connectivityManager.bindProcessToNetwork(network);
            }
        };
        connectivityManager.requestNetwork(builder.build(), networkCallback);

        resultIntent = new Intent();

        infoText = findViewById(R.id.txt_Drive_Info);
        accountText = findViewById(R.id.txt_Drive_acc);
        pathText = findViewById(R.id.txt_Drive_path);
        infoText.setText(R.string.drive_activity_connecting);

        ListView folderList = findViewById(R.id.lst_Drive);
        foundFolders = new ArrayList<>();
        pathStack    = new ArrayList<>();
        folderNames  = new ArrayList<>();
        adapter = new FolderAdapter(this, folderNames);
        folderList.setAdapter(adapter);

        // Add event listeners
        accountText.setOnClickListener(this::pickAccount);
        infoText.setOnClickListener(this::onConnectClicked);
        findViewById(R.id.rl_Drive_back).setOnClickListener(this::navigateUp);
        findViewById(R.id.btn_Drive_add).setOnClickListener(this::showNewFolderDialog);
        folderList.setOnItemClickListener(this::onFolderItemClick);

        // initDrive returns true when no client could be built, which includes no stored account;
        // request code 1 brings the picked account back to onActivityResult.
        if (initDrive()) {
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    true, null, null, null, null);
            startActivityForResult(intent, 1);
        }

        // Created on the main thread, so this Handler posts to the main looper. That lets scan
        // results touch views, the lists and the adapter here.
        resultHandler = new Handler()
        {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (scanQueued) {
                    // pathStack changed while this scan ran: its list is stale, so the folder now
                    // on top of pathStack is scanned instead.
                    scanQueued = scanning = false;
                    startScan(pathStack.get(pathStack.size() -1).getAsString("gdid"));
                    return;
                }
                // A null list (not connected, or no listing made) shows the previous folders again.
                if (msg.obj != null) foundFolders = (List<ContentValues>) msg.obj;
                folderNames.clear();
                for (ContentValues folder : foundFolders)
                    folderNames.add(folder.getAsString("titl"));
                adapter.notifyDataSetChanged();
                infoText.setText(R.string.drive_activity_scanned);
                scanning=false;

                // The chosen folder is the one on top of pathStack, and the result is refreshed
                // after every listing, so finishing at any point returns the folder shown.
                resultIntent.putExtra("DriveID", pathStack.get(pathStack.size() -1).getAsString("gdid"));
                String shownPath = pathText.getText().toString();
                // Keeps the shown path after its first nine characters, minus the final "/" that
                // updatePathText appends.
                resultIntent.putExtra("DrivePath", shownPath.substring(9, shownPath.length() -1));
                setResult(RESULT_OK, resultIntent);
            }
        };

        // Receives createFolder's outcome on the main thread: a new folder entry is pushed onto
        // pathStack and opened at once, while null shows the error text.
        createHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    ContentValues folder = (ContentValues) msg.obj;
                    pathStack.add(folder);
                    updatePathText(pathStack);
                    String id = folder.getAsString("gdid");
                    startScan(id);
                } else {
                    infoText.setText(R.string.drive_activity_error);
                }
            }
        };

        wifiReceiver = new WifiCheckReceiver();
        // Unregistered in onDestroy; broadcasts take effect only after a successful connect or
        // onResume has cleared rescanPending.
        registerReceiver(wifiReceiver, new IntentFilter("SDWIFI_CHECK_ACTION"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wifiReceiver);
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes the activity just as back does, keeping any result
        // already set.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes asynchronously through apply. The single space is the "no account" value that
     * getPreference reads, and null removes the key, which then also reads back as a single space.
     */
    private void saveAccountName(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("account_name", name);
        editor.apply();
    }

    /**
     * Shows the same picker as onCreate; request code 1 leads to onActivityResult, which saves the
     * pick, rebuilds the client and connects.
     */
    private void pickAccount(View view) {
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                true, null, null, null, null);
        startActivityForResult(intent, 1);
    }

    private void savePreference(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Shows the drive_activity_folder text followed by each title and a "/", e.g. [MyDrive,
     * Photos] gives the prefix plus "MyDrive/Photos/". An empty list leaves the text as it was.
     */
    private void updatePathText(List<ContentValues> path) {

        if (path.size() > 0) {
            StringBuilder text = new StringBuilder();
            text.append(getResources().getString(R.string.drive_activity_folder));
            for (ContentValues folder : path) {
                text.append(folder.getAsString("titl")).append("/");
            }
            pathText.setText(text.toString());
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent) {
        // Code 1 is the account picker and code 2 is the consent screen started by connectDrive.
        switch (requestCode) {
            case 1:
                // A cancelled picker leaves the saved account untouched; the client below is still
                // rebuilt from whatever is stored.
                if (intent != null) {
                    if (intent.getStringExtra("authAccount") != null) {
                        String strAccountName = intent.getStringExtra("authAccount");
                        Log.e("DRIVE", "ACC selected: " + strAccountName);
                        saveAccountName(strAccountName);
                        accountText.setText(getResources().getString(R.string.drive_activity_acc) + strAccountName);
                        resultIntent.putExtra("account_name", strAccountName);
                        resultIntent.putExtra("Pick", "Pick");
                    }
                }
                // True means no account is stored or the build threw; the name is reset to a
                // single space, so connectDrive below returns without probing.
                if (initDrive()) {
                    Log.e("DRIVE", "act result - NO ACCOUNT");
                    saveAccountName(" ");
                }
                connectDrive();
                break;

            case 2:
                if (resultCode == RESULT_OK) {
                    connectDrive();
                } else {
                    Log.e("DRIVE", "act result - NO AUTH");
                    // Refused consent removes the stored account, so the next getPreference reads
                    // a single space.
                    saveAccountName(null);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The typed name is read only when Add is pressed, and the new folder goes under the folder on
     * top of pathStack at that moment.
     */
    private void showNewFolderDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.drive_activity_newfolder);
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton(R.string.drive_activity_add,
                (dialog, which) -> onNewFolderConfirmed(input, dialog, which));
        builder.setNegativeButton(R.string.drive_activity_cancel,
                (dialog, which) -> onDialogCancel(dialog, which));
        builder.create().show();
    }

    private void onNewFolderConfirmed(EditText input, DialogInterface dialog, int which) {
        String parentId = pathStack.get(pathStack.size() -1).getAsString("gdid");
        String name = input.getEditableText().toString();
        createFolderAsync(parentId, name);
    }

    /**
     * Android forbids network calls on the main thread, so creation runs on a new thread and
     * reports back through createHandler; note that createFolder takes the name first.
     */
    private void createFolderAsync(String parentId, String name) {
        new Thread(() -> createFolder(name, parentId)).start();
    }

    private void onConnectClicked(View view) {
        connectDrive();
    }

    /**
     * The position indexes foundFolders directly, because folderNames is built from it in the same
     * order.
     */
    private void onFolderItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
        infoText.setText(R.string.drive_activity_scanning);
        ContentValues folder = foundFolders.get(position);
        // The folder is pushed before the scan, so resultHandler and any queued rescan read it as
        // the top of pathStack.
        pathStack.add(folder);
        updatePathText(pathStack);
        String id = folder.getAsString("gdid");
        startScan(id);
    }

    private void navigateUp(View view) {
        // The root entry at index 0 is never popped, so pathStack stays non-empty for the get
        // calls elsewhere.
        if (pathStack.size()>1) {
            infoText.setText(R.string.drive_activity_scanning);
            pathStack.remove(pathStack.size() -1);
            updatePathText(pathStack);
            String id = pathStack.get(pathStack.size() -1).getAsString("gdid");
            startScan(id);
        }
    }

    /**
     * A missing key reads as a single space, the value every caller compares against to mean "not
     * set".
     */
    private String getPreference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(key, " ");
    }

    /**
     * Builds drive for the stored account with full Drive scope and the timeouts from
     * withTimeouts. It returns false on success and true when no account is stored or the build
     * throws; a failed rebuild leaves any earlier client in drive.
     */
    private boolean initDrive() {
        try {
            String accName = getPreference("account_name");
            if (accName.compareTo(" ") != 0) {
                drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                        withTimeouts(GoogleAccountCredential.usingOAuth2(getApplicationContext(),
                                Collections.singletonList(DriveScopes.DRIVE))
                                .setSelectedAccountName(accName))).build();
                return false;
            }
        } catch (Exception e) {
            Log.e("DRIVE", "driveInit Exception: " + e.toString());
        }
        return true;
    }

    /**
     * Uses the advertising id cached under key_adsid if there is one; otherwise fetchAdsId gets
     * and caches it on a worker thread, since the Play services lookup must not run on the main
     * thread.
     */
    private void loadUserId() {
        String storedAdsId = getPreference("key_adsid");
        if (storedAdsId.compareTo(" ") == 0) {//Didn't have ADS ID? Then get it
            new Thread(this::fetchAdsId).start();
        } else {
            analytics.setUserId(storedAdsId);
            crashlytics.setUserId(storedAdsId);
            Log.e("DRIVE", "LOAD ID: " + storedAdsId);
        }
    }

    /**
     * Runs the credential's own initializer first, then sets a 30 s connect timeout and a 60 s
     * read timeout, so these values override any that the initializer set.
     */
    private static void applyTimeouts(HttpRequestInitializer original, HttpRequest httpRequest) throws IOException {
        original.initialize(httpRequest);
        httpRequest.setConnectTimeout(30000);
        httpRequest.setReadTimeout(60000);
    }

    /**
     * Wraps the credential so that every Drive request gets these timeouts.
     */
    private HttpRequestInitializer withTimeouts(HttpRequestInitializer requestInitializer) {
        return httpRequest -> applyTimeouts(requestInitializer, httpRequest);
    }

    private void startScan(String id) {
        // Only one listing runs at a time. A call made while scanning is queued: resultHandler
        // then drops the stale list and scans the folder on top of pathStack. The flag is cleared
        // only in resultHandler.
        if (!scanning) {
            scanning = true;
            new Thread(()->listFolders(id)).start();
        } else scanQueued = true;
    }

    /**
     * Runs on a worker thread. It creates a folder named name under parent, or under root when
     * parent is null, and posts either an entry with the new id or null to createHandler. Null is
     * posted when not connected, when name is null, or when the create call fails or returns no
     * id.
     */
    private void createFolder(String name, String parent){
        com.google.api.services.drive.model.File uploadedFolder = null;
        String folderId = null;

        try {
            if ((drive != null) && (connected) && (name != null)) {
                com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File();
                String parentId;
                if (parent == null) parentId = "root"; else parentId = parent;
                metadata.setParents(Collections.singletonList(parentId));
                metadata.setName(name);
                metadata.setMimeType("application/vnd.google-apps.folder");
                try { uploadedFolder = drive.files().create(metadata).execute();
                } catch (Exception e) { Log.e("DRIVE", e.toString()); }
                if (uploadedFolder != null) if (uploadedFolder.getId() != null) {
                    folderId = uploadedFolder.getId();
                }
            }
        } catch (Exception e) {
            Log.e("DRIVE", e.toString());
        }
        if (folderId == null) {
            Message msgObj = createHandler.obtainMessage();
            msgObj.obj = null;
            createHandler.sendMessage(msgObj);
        } else {
            Message msgObj = createHandler.obtainMessage();
            ContentValues folder = new ContentValues();
            folder.put("titl", name);
            folder.put("gdid", folderId);
            folder.put("mime", "application/vnd.google-apps.folder");
            msgObj.obj = folder;
            createHandler.sendMessage(msgObj);
        }
    }

    /**
     * Runs on the worker thread started by loadUserId. The id is upper-cased and saved under
     * key_adsid, so later launches read it from preferences; on failure nothing is set or saved,
     * and the next launch tries again.
     */
    private void fetchAdsId() {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException | IOException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            Log.e("DRIVE", "getAdsID: " + e.toString());
        }
        String advertId = null;
        try {
            if (idInfo != null) advertId = idInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("DRIVE", "getAdsID: " + e.toString());
        }
        if (advertId != null) {
            analytics.setUserId(advertId.toUpperCase());
            crashlytics.setUserId(advertId.toUpperCase());
            savePreference("key_adsid", advertId.toUpperCase());
            Log.e("DRIVE", "GET ID: " + advertId.toUpperCase());
        }
    }

    /**
     * Runs on a worker thread and hands a new list of folders to resultHandler, which puts it in
     * foundFolders and folderNames, shown by the adapter, on the main thread. When not connected,
     * it hands on null, and the previous foundFolders are republished unchanged.
     */
    private void listFolders(String parent) {
        List<ContentValues> folders = null;
        try {
            if ((drive != null) && (connected)) {
                // For parent "root" the query becomes "'me' in owners and 'root' in parents and
                // mimeType = 'application/vnd.google-apps.folder'", so only the user's own folders
                // directly inside parent are listed; a null parent drops the parent filter.
                String query = "'me' in owners and ";
                if (parent != null)
                    query += "'" + parent + "' in parents and ";
                query += "mimeType = 'application/vnd.google-apps.folder'";
                Drive.Files.List list = drive.files().list().setQ(query).setFields("nextPageToken,files(id,trashed,name)");
                if (null != list) {
                    // A new list, so results from the last folder don't mix in. If a page fails,
                    // the folders gathered so far are still shown.
                    folders = new ArrayList<>();
                    String pageToken = null;
                    // Each execute fetches one page; the page token from the reply is set on the
                    // same request, and the loop stops once a page returns no token or an empty
                    // one.
                    do {
                        FileList files = list.execute();
                        if (files != null) {
                            for (com.google.api.services.drive.model.File file : files.getFiles())
                            {
                                // Trashed folders are skipped; trashed is among the requested
                                // fields, so it arrives with each file.
                                if (!file.getTrashed()) {
                                    ContentValues folder = new ContentValues();
                                    folder.put("titl", file.getName());
                                    folder.put("gdid", file.getId());
                                    folders.add(folder);
                                }
                            }
                            pageToken = files.getNextPageToken();
                            list.setPageToken(pageToken);
                        }
                    } while (pageToken != null && pageToken.length() > 0);
                }
            }
        } catch (Exception e) {
            Log.e("listTheard", e.toString());
        }
        // Posted even after a caught exception or when not connected, so resultHandler gets a
        // message and clears scanning.
        Message msgObj = resultHandler.obtainMessage(0, folders);
        resultHandler.sendMessage(msgObj);
    }

    /**
     * Back closes the activity at once instead of moving up a folder; the back row in the layout
     * does that through navigateUp.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each time the activity comes back to the foreground, browsing restarts at the root entry,
     * and root is listed again once connected.
     * The root entry uses the same "titl"/"gdid"/"mime" keys as scanned folders. Clearing
     * rescanPending lets the broadcast receiver act again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pathStack.clear();
        ContentValues root = new ContentValues();
        root.put("titl", "MyDrive");
        root.put("gdid", "root");
        root.put("mime", "application/vnd.google-apps.folder");
        pathStack.add(root);
        updatePathText(pathStack);
        if (connected) {
            infoText.setText(R.string.drive_activity_scanning);
            startScan("root");
        }
        // With no account set, this shows the prefix followed by the single-space value.
        accountText.setText(getResources().getString(R.string.drive_activity_acc) + getPreference("account_name"));
        rescanPending = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
