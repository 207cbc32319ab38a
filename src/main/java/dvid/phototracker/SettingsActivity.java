/*
 * Lets the user view and change the photo-stamping, map, unit-label, ML-box and sync settings,
 * stores them in the default SharedPreferences, and pushes them to a bound DriveUploadService over
 * Messenger. onResume reads the stored values into the switches, seek bars and live previews, and
 * onPause writes them back from the widgets, applying the same offset formulas in reverse.
 * Outgoing messages carry a numeric code and replyTo set to replyMessenger, and IncomingHandler
 * receives the service's replies: a rendered map bitmap and account details. Device location from
 * GPS and network providers feeds the map request. A device id, either IMEI or advertising ID,
 * tags analytics, crash reports and a per-device record in Firebase Realtime Database.
 */
package dvid.phototracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import colorpicker.ColorPicker;
import model.WifiCredential;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Registers itself as the location listener for both providers and as the click listener for every
 * switch and clickable row, so onLocationChanged and onClick dispatch on provider updates and view
 * ids.
 */
public class SettingsActivity extends AppCompatActivity implements LocationListener, View.OnClickListener {
    /**
     * Fallback colors, used when loadInt returns its missing-key default of 1 for "Color" or
     * "UnitColor".
     */
    private static final int DEFAULT_COLOR = Color.parseColor("#FFA300");
    private static final int DEFAULT_UNIT_COLOR = Color.parseColor("#88FF0000");
    /**
     * Coordinates sent with map requests until the first location fix overwrites them.
     */
    private Double latitude = 21.034868, longitude = 105.767231;
    /**
     * serviceBound is set when binding starts and cleared on unbind, and every send method checks
     * it. locationFixed makes only the first fix trigger a map request. newDevice comes from the
     * launching intent.
     */
    private Boolean serviceBound, locationFixed = false, newDevice = false;
    /**
     * deviceId is either the IMEI or the upper-cased advertising ID, or null. driveId and
     * drivePath come back from DriveActivity and are forwarded to the service.
     */
    private String deviceId, driveId, drivePath;
    private Messenger serviceMessenger = null;
    /**
     * Passed as replyTo on every outgoing message so the service's answers reach IncomingHandler.
     */
    private final Messenger replyMessenger = new Messenger(new IncomingHandler());
    private int selectedColor, selectedUnitColor;
    private LinearLayout colorLayout, watermarkLayout, mapLayout, unitLayout, mlLayout;
    private TextView flashAirText, gpsFormText, qualityText, photoSizeText, mapResText, mapSizeText, mapZoomText,
            unitText, unitXText, unitYText, unitSizeText, mlWidthText, mlHeightText, mlPosText, licenseText;
    private SeekBar qualityBar, photoSizeBar, mapResBar, mapSizeBar, mapZoomBar, unitXBar, unitYBar, unitSizeBar,
            mlWidthBar, mlHeightBar, mlPosBar;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private Switch autoSyncSwitch, locationSwitch, watermarkSwitch, mapSwitch, cameraViewSwitch, unitSwitch, mlSwitch;
    private EditText watermarkEdit;
    private RelativeLayout unitPreviewLayout, mlSizeLayout;
    private WifiListDialog flashAirDialog;
    /**
     * Filled once in onCreate. Its widthPixels scales every preview box, margin and text size, so
     * all previews are sized relative to screen width.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Kept as a field because the ML position bar changes its bottom margin and re-applies the
     * same object to mlSizeLayout.
     */
    private RelativeLayout.LayoutParams mlLayoutParams;
    private ImageView photoMapView;
    private DatabaseReference devicesReference;
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    private FirebaseCrashlytics crashlytics;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Log.e("TRACKER", "SETTINGS onCreate: ");
        this.setTitle(R.string.setting_activity_name);
        // Asks for any of these permissions not yet granted. Grants arrive asynchronously, so the
        // checks just below may still see them as denied on first launch.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE});
        FirebaseApp.initializeApp(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        // Up to Android 9 the IMEI is read directly when phone-state permission is granted. On
        // later versions initUserId falls back to the advertising ID, which may be filled in later
        // on a background thread.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
                analytics.setUserId(deviceId);
                crashlytics.setUserId(deviceId);
            } else deviceId = null;
        } else initUserId();
        // When true, onResume applies defaults and finishes immediately instead of showing the
        // screen.
        newDevice = getIntent().getBooleanExtra("Newdevice",false);
        // Binding is started early so that a connection may exist by the time onResume and onPause
        // try to send. Every sender silently returns while serviceMessenger is still null.
        bindDriveService();
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers are requested with zero interval and distance, so any change triggers
        // onLocationChanged. Each provider is gated on its own permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && locationManager != null)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && locationManager != null)
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this);
        devicesReference = FirebaseDatabase.getInstance().getReference("Devices");
        // The app folder on shared external storage is only created below Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            File appDir = new File(Environment.getExternalStorageDirectory() .getAbsolutePath() + "/PhotoTracker");
            if (!appDir.exists()) appDir.mkdir();
        }
        flashAirText = findViewById(R.id.txt_Settings_Flashair);
        gpsFormText = findViewById(R.id.txt_Settings_GpsForm);
        qualityText = findViewById(R.id.txt_Settings_Quality);
        photoSizeText = findViewById(R.id.txt_Settings_Photosize);
        mapResText = findViewById(R.id.txt_Settings_Mapres);
        mapSizeText = findViewById(R.id.txt_Settings_Mapsize);
        mapZoomText = findViewById(R.id.txt_Settings_Mapzoom);
        unitXText = findViewById(R.id.txt_Settings_UnitX);
        unitYText = findViewById(R.id.txt_Settings_UnitY);
        unitSizeText = findViewById(R.id.txt_Settings_UnitSize);
        mlWidthText = findViewById(R.id.txt_Settings_MLwidthSize);
        mlHeightText = findViewById(R.id.txt_Settings_MLheightSize);
        mlPosText = findViewById(R.id.txt_Settings_MLpos);
        licenseText = findViewById(R.id.txt_Settings_License);

        autoSyncSwitch = findViewById(R.id.sw_Settings_AutoSync);
        locationSwitch = findViewById(R.id.sw_Settings_Location);
        watermarkSwitch = findViewById(R.id.sw_Settings_EnableWatermark);
        mapSwitch = findViewById(R.id.sw_Settings_EnableMap);
        cameraViewSwitch = findViewById(R.id.sw_Settings_CameraView);
        unitSwitch = findViewById(R.id.sw_Settings_EnableUnit);
        mlSwitch = findViewById(R.id.sw_Settings_EnableML);

        colorLayout = findViewById(R.id.ln_Settings_ColorSmall);

        watermarkLayout = findViewById(R.id.ln_settings_Watermark);
        mapLayout = findViewById(R.id.ln_settings_Map);
        unitLayout = findViewById(R.id.ln_settings_Unit);
        mlLayout = findViewById(R.id.ln_settings_ML);

        RelativeLayout unitImage = findViewById(R.id.rl_Unitimage);
        unitImage.requestLayout();
        // The unit preview box is 3/4 of the screen wide and 1/2 tall, for example 810 x 540 px on
        // a 1080 px wide screen. The unit X/Y bar handlers use these same factors.
        unitImage.getLayoutParams().width = 3 * displayMetrics.widthPixels / 4;
        unitImage.getLayoutParams().height = 2 * displayMetrics.widthPixels / 4;

        RelativeLayout mlImage = findViewById(R.id.rl_MLimage);
        mlImage.requestLayout();
        // The ML preview box is 4/5 of the screen wide and 3/5 tall. The ML width, height and
        // position formulas below are percentages of these dimensions.
        mlImage.getLayoutParams().width = 4 * displayMetrics.widthPixels / 5;
        mlImage.getLayoutParams().height = 3 * displayMetrics.widthPixels / 5;

        mlSizeLayout = findViewById(R.id.rl_MLsize);
        // The ML box starts centered at the bottom of its preview, and its distance from the
        // bottom is later expressed as a bottom margin.
        mlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mlSizeLayout.setLayoutParams(mlLayoutParams);

        unitText = findViewById(R.id.txt_Settings_Unit);
        unitPreviewLayout = findViewById(R.id.rl_Unit);
        photoMapView = findViewById(R.id.imv_PhotoMap);
        photoMapView.requestLayout();
        // Makes the map preview square, as tall as the screen is wide.
        photoMapView.getLayoutParams().height = displayMetrics.widthPixels;

        qualityBar = findViewById(R.id.sb_Quality);
        photoSizeBar = findViewById(R.id.sb_Photosize);
        mapResBar = findViewById(R.id.sb_Mapres);
        mapSizeBar = findViewById(R.id.sb_Mapsize);
        mapZoomBar = findViewById(R.id.sb_Mapzoom);
        unitXBar = findViewById(R.id.sb_UnitX);
        unitYBar = findViewById(R.id.sb_UnitY);
        unitSizeBar = findViewById(R.id.sb_UnitSize);
        mlWidthBar = findViewById(R.id.sb_MLwidthSize);
        mlHeightBar = findViewById(R.id.sb_MLheightSize);
        mlPosBar = findViewById(R.id.sb_MLpos);

        watermarkEdit = findViewById(R.id.edt_Settings_Watermark);

        // Created once and reused. Its networks listener is attached each time it is opened.
        flashAirDialog = new WifiListDialog(this, "");
        findViewById(R.id.ln_settings_Acc).setOnClickListener(this);
        findViewById(R.id.ln_Settings_Flashair).setOnClickListener(this);
        findViewById(R.id.ln_Settings_GpsForm).setOnClickListener(this);
        findViewById(R.id.ln_Settings_Color).setOnClickListener(this);
        findViewById(R.id.ln_Settings_Develop).setOnClickListener(this);
        autoSyncSwitch.setOnClickListener(this);
        locationSwitch.setOnClickListener(this);
        watermarkSwitch.setOnClickListener(this);
        mapSwitch.setOnClickListener(this);
        cameraViewSwitch.setOnClickListener(this);
        unitSwitch.setOnClickListener(this);
        mlSwitch.setOnClickListener(this);
        unitText.setOnClickListener(this);

        qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar stores quality minus 50, so progress 30 is shown as 80%. onPause stores
                // the raw progress.
                qualityText.setText(getResources().getString(R.string.setting_image_quality) + (progress + 50) + "%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        photoSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                photoSizeText.setText(getResources().getString(R.string.setting_image_size) + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mapResBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Bar steps are 10 px from a 500 px base, so progress 50 reads 1000 Pixels.
                // onPause and the senders use the same progress * 10 + 500.
                mapResText.setText(getResources().getString(R.string.setting_user_map_res) + (progress * 10 + 500) + " Pixels");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            // The map is only re-requested when the user lets go of the bar, not on every progress
            // step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendMapSettings();
            }
        });
        mapSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mapSizeText.setText(getResources().getString(R.string.setting_user_map_width) + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendMapSettings();
            }
        });
        mapZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows progress + 1 while stored and sent values are progress + 11, so
                // progress 6 is shown as 7X and sent as 17.
                mapZoomText.setText(getResources().getString(R.string.setting_user_map_zoom) + (progress + 1) + "X");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendMapSettings();
            }
        });
        unitXBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                unitXText.setText(getResources().getString(R.string.setting_user_unit_x) + progress + "%");
                // X progress is a percentage of the 3w/4 preview width, applied as a right margin
                // while keeping the current Y margin. On a 1080 px screen, progress 2 gives 2 *
                // 810 / 100 = 16 px.
                setViewMargins(unitPreviewLayout, progress * (3 * displayMetrics.widthPixels / 4) / 100, unitYBar.getProgress() * (2 * displayMetrics.widthPixels / 4) / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        unitYBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                unitYText.setText(getResources().getString(R.string.setting_user_unit_y) + progress + "%");
                // Y progress is a percentage of the 2w/4 preview height, applied as a bottom
                // margin. Progress 12 on a 1080 px screen gives 12 * 540 / 100 = 64 px.
                setViewMargins(unitPreviewLayout, unitXBar.getProgress() * (3 * displayMetrics.widthPixels / 4) / 100, progress * (2 * displayMetrics.widthPixels / 4) / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        unitSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                unitSizeText.setText(getResources().getString(R.string.setting_user_unit_size) + progress);
                // Integer arithmetic truncates at each step. Size 8 on a 1080 px screen gives 3 *
                // 8 / 2 = 12, then 12 * 1080 / 200 = 64 px, and odd sizes lose half a step, for
                // example 5 gives 7 rather than 7.5.
                unitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3 * progress / 2 * displayMetrics.widthPixels / 200);
                unitPreviewLayout.requestLayout();
                // The label box height tracks the text size. Size 8 gives 120 / 9 = 13, then 13 *
                // 1080 / 200 = 70 px.
                unitPreviewLayout.getLayoutParams().height = 15 * progress / 9 * displayMetrics.widthPixels / 200;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mlWidthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mlWidthText.setText(getResources().getString(R.string.setting_user_ml_width) + progress + "%");
                mlSizeLayout.requestLayout();
                // w * p / 125 equals p percent of the 4w/5 preview width. Progress 35 on 1080 px
                // gives 302 px.
                mlSizeLayout.getLayoutParams().width = displayMetrics.widthPixels * progress / 125;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mlHeightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mlHeightText.setText(getResources().getString(R.string.setting_user_ml_height) + progress + "%");
                mlSizeLayout.requestLayout();
                // w * p * 3 / 500 equals p percent of the 3w/5 preview height. Capping the
                // position bar at 100 - p keeps height plus offset within 100%, so a height of 60
                // allows positions up to 40.
                mlSizeLayout.getLayoutParams().height = displayMetrics.widthPixels * progress * 3 / 500;
                mlPosBar.setMax(100 - progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        mlPosBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mlPosText.setText(getResources().getString(R.string.setting_user_ml_pos) + progress + "%");
                mlSizeLayout.requestLayout();
                // The position uses the same percent-of-3w/5 scale as the height, applied as the
                // bottom margin. Position 25 on 1080 px lifts the box 162 px.
                mlLayoutParams.setMargins(0, 0, 0, displayMetrics.widthPixels * progress * 3 / 500);
                mlSizeLayout.setLayoutParams(mlLayoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the service before unbinding and stops both location providers registered in
        // onCreate.
        unbindDriveService();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        // Only the first fix requests a map. Later fixes just update the coordinates used by the
        // next map request.
        if (!locationFixed) {
            sendMapSettings();
            locationFixed = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Language choices restart the activity via changeLanguage. "fac" resets settings without
        // touching the device record or licence flag.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.eng:
                changeLanguage(new Locale("en", "US"));
                return true;
            case R.id.vie:
                changeLanguage(new Locale("vi", "VN"));
                return true;
            case R.id.fac:
                applyFactoryDefaults();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves every widget value, with each bar's offset added back so the stored value matches what
     * the label showed, then pushes the settings to the service. Because it runs on every pause,
     * the stored values always reflect the last visible state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveString("Watermark", watermarkEdit.getText().toString());
        saveInt("Color", selectedColor);
        saveInt("UnitColor", selectedUnitColor);
        saveInt("Quality", qualityBar.getProgress());
        // Photo size is stored as at least 30, so a bar at 10 is saved and later shown as 30%.
        if (photoSizeBar.getProgress() < 30) saveInt("Photosize", 30);
        else saveInt("Photosize", photoSizeBar.getProgress());
        saveInt("Mapres", mapResBar.getProgress() * 10 + 500);
        saveInt("Mapsize", mapSizeBar.getProgress());
        // Stored zoom is progress + 11. onResume subtracts 11 to restore the bar and 10 for the
        // label.
        saveInt("Mapzoom", mapZoomBar.getProgress() + 11);
        saveInt("UnitX", unitXBar.getProgress());
        saveInt("UnitY", unitYBar.getProgress());
        saveInt("UnitSize", unitSizeBar.getProgress());
        saveInt("MLwidthSize", mlWidthBar.getProgress());
        saveInt("MLheightSize", mlHeightBar.getProgress());
        saveInt("MLpos", mlPosBar.getProgress());
        sendSettingsToService();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();
        // loadNetworks returns null when nothing has been saved under "flashair", in which case
        // the label keeps its layout text.
        if (loadNetworks() != null)
            flashAirText.setText(getResources().getString(R.string.setting_conect_sdwifi) + loadNetworks().size());
        if (loadBoolean("AutoSync")) autoSyncSwitch.setChecked(true);
        else autoSyncSwitch.setChecked(false);
        if (loadBoolean("PhoneLocation")) locationSwitch.setChecked(true);
        else locationSwitch.setChecked(false);
        if (loadBoolean("EnableWatermark")) {
            watermarkSwitch.setChecked(true);
            watermarkLayout.setVisibility(View.VISIBLE);
        } else {
            watermarkSwitch.setChecked(false);
            watermarkLayout.setVisibility(View.GONE);
        }
        if (loadBoolean("EnableMap")) {
            mapSwitch.setChecked(true);
            mapLayout.setVisibility(View.VISIBLE);
        } else {
            mapSwitch.setChecked(false);
            mapLayout.setVisibility(View.GONE);
        }
        if (loadBoolean("EnableUnit")) {
            unitSwitch.setChecked(true);
            unitLayout.setVisibility(View.VISIBLE);
        } else {
            unitSwitch.setChecked(false);
            unitLayout.setVisibility(View.GONE);
        }

        if (loadBoolean("EnableML")) {
            mlSwitch.setChecked(true);
            mlLayout.setVisibility(View.VISIBLE);
        } else {
            mlSwitch.setChecked(false);
            mlLayout.setVisibility(View.GONE);
        }

        if (loadBoolean("EnableCamView")) cameraViewSwitch.setChecked(true);
        else cameraViewSwitch.setChecked(false);

        // The label shows a fixed sample coordinate, in decimal form when true and
        // degrees-minutes-seconds when false.
        if (loadBoolean("GpsForm"))
            gpsFormText.setText(getResources().getString(R.string.setting_user_gpstype) + "21.028933, 105.852107");
        else
            gpsFormText.setText(getResources().getString(R.string.setting_user_gpstype) + "N 21°1'44\", E 105°51'7\"");

        watermarkEdit.setText(loadString("Watermark"));
        selectedColor = loadInt("Color");
        // The value 1 is loadInt's missing-key default, so it is treated as never chosen. An
        // actually picked color equal to 1 would also be replaced.
        if (selectedColor == 1) selectedColor = DEFAULT_COLOR;
        colorLayout.setBackgroundColor(selectedColor);

        selectedUnitColor = loadInt("UnitColor");
        if (selectedUnitColor == 1) selectedUnitColor = DEFAULT_UNIT_COLOR;
        unitText.setTextColor(selectedUnitColor);

        qualityBar.setProgress(loadInt("Quality"));
        qualityText.setText(getResources().getString(R.string.setting_image_quality) + (loadInt("Quality") + 50) + "%");
        photoSizeBar.setProgress(loadInt("Photosize"));
        photoSizeText.setText(getResources().getString(R.string.setting_image_size) + loadInt("Photosize") + "%");
        // The missing-key default 1 falls below 500, so a fresh install shows the 500 px minimum.
        // Otherwise 1000 is mapped back to progress (1000 - 500) / 10 = 50.
        if (loadInt("Mapres") < 500) {
            mapResBar.setProgress(0);
            mapResText.setText(getResources().getString(R.string.setting_user_map_res) + "500 Pixels");
        } else {
            mapResBar.setProgress((loadInt("Mapres") - 500) / 10);
            mapResText.setText(getResources().getString(R.string.setting_user_map_res) + loadInt("Mapres") + " Pixels");
        }
        mapSizeBar.setProgress(loadInt("Mapsize"));
        mapSizeText.setText(getResources().getString(R.string.setting_user_map_width) + loadInt("Mapsize") + "%");
        if (loadInt("Mapzoom") < 11) {
            mapZoomBar.setProgress(0);
            mapZoomText.setText(getResources().getString(R.string.setting_user_map_zoom) + "1X");
        } else {
            mapZoomBar.setProgress(loadInt("Mapzoom") - 11);
            mapZoomText.setText(getResources().getString(R.string.setting_user_map_zoom) + (loadInt("Mapzoom") - 10) + "X");
        }

        int uX = loadInt("UnitX");
        // Out-of-range values, including none stored beyond the default 1 for Y, fall back to 2%
        // for X and 12% for Y. The bars' own max is set in the layout.
        if (uX < 0 | uX > 100) uX = 2;
        unitXBar.setProgress(uX);
        unitXText.setText(getResources().getString(R.string.setting_user_unit_x) + uX + "%");
        int uY = loadInt("UnitY");
        if (uY < 0 | uY > 100) uY = 12;
        unitYBar.setProgress(uY);
        unitYText.setText(getResources().getString(R.string.setting_user_unit_y) + uY + "%");
        int uSize = loadInt("UnitSize");
        // Valid unit size is 5 to 30, else 8. The default 1 from a missing key is out of range, so
        // a fresh install shows 8.
        if (uSize < 5 | uSize > 30) uSize = 8;
        unitSizeBar.setProgress(uSize);
        unitSizeText.setText(getResources().getString(R.string.setting_user_unit_size) + uSize);
        unitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 3 * uSize / 2 * displayMetrics.widthPixels / 200);
        unitPreviewLayout.requestLayout();
        unitPreviewLayout.getLayoutParams().height = 15 * uSize / 9 * displayMetrics.widthPixels / 200;
        int mlWidthSize = loadInt("MLwidthSize");
        // Valid ML width is 10 to 60, else 35. The preview is resized with the same w * p / 125
        // rule as the bar handler.
        if (mlWidthSize < 10 | mlWidthSize > 60) {
            mlWidthBar.setProgress(35);
            mlWidthText.setText(getResources().getString(R.string.setting_user_ml_width) + "35%");
            mlSizeLayout.requestLayout();
            mlSizeLayout.getLayoutParams().width = displayMetrics.widthPixels * 35 / 125;
        } else {
            mlWidthBar.setProgress(mlWidthSize);
            mlWidthText.setText(getResources().getString(R.string.setting_user_ml_width) + mlWidthSize + "%");
            mlSizeLayout.requestLayout();
            mlSizeLayout.getLayoutParams().width = displayMetrics.widthPixels * mlWidthSize / 125;
        }
        int mlHeightSize = loadInt("MLheightSize");
        // Height must be restored before position, because it sets the position bar's max that the
        // position check below reads. The fallback 50 caps position at 50.
        if (mlHeightSize < 10 | mlHeightSize > 60) {
            mlHeightBar.setProgress(50);
            mlHeightText.setText(getResources().getString(R.string.setting_user_ml_height) + "50%");
            mlSizeLayout.requestLayout();
            mlSizeLayout.getLayoutParams().height = displayMetrics.widthPixels * 50 * 3 / 500;
            mlPosBar.setMax(50);
        } else {
            mlHeightBar.setProgress(mlHeightSize);
            mlHeightText.setText(getResources().getString(R.string.setting_user_ml_height) + mlHeightSize + "%");
            mlSizeLayout.requestLayout();
            mlSizeLayout.getLayoutParams().height = displayMetrics.widthPixels * mlHeightSize * 3 / 500;
            mlPosBar.setMax(100 - mlHeightSize);
        }

        int mlPos = loadInt("MLpos");
        // Positions below 5 or above the current max fall back to the middle of the allowed range,
        // for example 25 when the max is 50.
        if (mlPos < 5 | mlPos > mlPosBar.getMax()) {
            mlPos = mlPosBar.getMax() / 2;
            mlPosBar.setProgress(mlPos);
            mlPosText.setText(getResources().getString(R.string.setting_user_ml_pos) + mlPos + "%");
            mlSizeLayout.requestLayout();
            mlLayoutParams.setMargins(0, 0, 0, displayMetrics.widthPixels * mlPos * 3 / 500);
            mlSizeLayout.setLayoutParams(mlLayoutParams);
        } else {
            mlPosBar.setProgress(mlPos);
            mlPosText.setText(getResources().getString(R.string.setting_user_ml_pos) + mlPos + "%");
            mlSizeLayout.requestLayout();
            mlLayoutParams.setMargins(0, 0, 0, displayMetrics.widthPixels * mlPos * 3 / 500);
            mlSizeLayout.setLayoutParams(mlLayoutParams);
        }

        // A launch flagged as a new device only seeds defaults and the device record, then closes
        // without showing the screen.
        if (newDevice) {
            applyDefaults();
            finish();
        } else {
            // Missing phone-state or fine-location permission clears the licence flag, asks again
            // with request code 2 and closes the screen. Both checks can fire in the same pass.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.permission_phone), Toast.LENGTH_LONG).show();
                saveBoolean("License", false);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
                finish();
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getResources().getString(R.string.permission_location), Toast.LENGTH_LONG).show();
                saveBoolean("License", false);
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                finish();
            }
        }

        if (loadBoolean("License"))
            licenseText.setText(getResources().getString(R.string.setting_info_active));
        else licenseText.setText(getResources().getString(R.string.setting_info_deactive));
        // Detects an unconfigured install: all switches off and quality at 1, which is loadInt's
        // missing-key default. Settings are then seeded and saved.
        if (!unitSwitch.isChecked() && !cameraViewSwitch.isChecked() && !mapSwitch.isChecked() && !mlSwitch.isChecked()
                && !watermarkSwitch.isChecked() && !locationSwitch.isChecked() && qualityBar.getProgress() == 1)
            applyDefaults();
        // Asks the service for account details. The reply, code 11, updates the account row in
        // IncomingHandler.
        sendAccountInfoRequest();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Missing keys read as false, so every switch starts off on a fresh install.
     */
    private Boolean loadBoolean(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(key, false);
    }

    private void saveBoolean(String key, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Missing keys read as 1. onResume treats 1 as "not set" for colors, the quality reset check
     * and several range checks.
     */
    private int loadInt(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(key, 1);
    }

    private void saveInt(String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Missing keys read as a single space. initUserId uses that value to tell that no advertising
     * ID has been cached.
     */
    private String loadString(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(key, " ");
    }

    private void saveString(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Overrides the app resources' locale, then restarts this activity so every string is reloaded
     * in the new language.
     */
    private void changeLanguage(Locale locale) {
        Configuration configuration = new Configuration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }

    private void saveNetworks(List<WifiCredential> networks) {
        saveNetworkJson(new Gson().toJson(networks));
    }

    private void saveNetworkJson(String json) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("flashair", json);
        editor.apply();
    }

    /**
     * Reverses saveNetworks through Gson with a list type token. It yields null when no JSON is
     * stored.
     */
    private List<WifiCredential> loadNetworks() {
        Gson gson = new Gson();
        String json = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("flashair", null);
        return gson.fromJson(json, new TypeToken<List<WifiCredential>>() {
        }.getType());
    }

    /**
     * Seeds settings on first use. Bars are set first and then read back through the same progress
     * formulas onPause uses, so stored values match what the screen shows. It also activates the
     * licence flag and creates the device's database record.
     */
    @SuppressLint("SetTextI18n")
    private void applyDefaults() {
        qualityBar.setProgress(30);
        photoSizeBar.setProgress(100);
        autoSyncSwitch.setChecked(true);
        saveBoolean("AutoSync", true);
        locationSwitch.setChecked(true);
        saveBoolean("PhoneLocation", true);
        cameraViewSwitch.setChecked(false);
        watermarkSwitch.setChecked(true);
        saveBoolean("EnableWatermark", true);
        watermarkLayout.setVisibility(View.VISIBLE);
        mapSwitch.setChecked(true);
        saveBoolean("EnableMap", true);
        mapLayout.setVisibility(View.VISIBLE);
        unitSwitch.setChecked(false);
        saveBoolean("EnableUnit", false);
        unitLayout.setVisibility(View.GONE);

        mlSwitch.setChecked(false);
        saveBoolean("EnableML", false);
        mlLayout.setVisibility(View.GONE);

        gpsFormText.setText(getResources().getString(R.string.setting_user_gpstype) + "21.028933, 105.852107");
        saveBoolean("GpsForm", true);
        mapResBar.setProgress(50);
        mapZoomBar.setProgress(6);
        mapSizeBar.setProgress(40);
        unitXBar.setProgress(2);
        unitYBar.setProgress(12);
        unitSizeBar.setProgress(8);
        mlWidthBar.setProgress(35);
        mlHeightBar.setProgress(50);
        mlPosBar.setProgress(20);

        saveInt("Quality", qualityBar.getProgress());
        saveInt("Photosize", photoSizeBar.getProgress());
        saveInt("Mapres", mapResBar.getProgress() * 10 + 500);
        saveInt("Mapsize", mapSizeBar.getProgress());
        saveInt("Mapzoom", mapZoomBar.getProgress() + 11);
        saveInt("UnitX", unitXBar.getProgress());
        saveInt("UnitY", unitYBar.getProgress());
        saveInt("UnitSize", unitSizeBar.getProgress());
        saveInt("MLwidthSize", mlWidthBar.getProgress());
        saveInt("MLheightSize", mlHeightBar.getProgress());
        saveInt("MLpos", mlPosBar.getProgress());
        // Marks the licence active, which sendSettingsToService forwards as "Active" and onResume
        // shows in licenseText.
        saveBoolean("License", true);
        // Creates the node Devices/<deviceId> with placeholder fields and an install time, then
        // requests the instance token, which onInstanceIdResult adds to the same node.
        if (deviceId != null) {
            devicesReference.child(deviceId).child("gps").setValue("21.027841, 105.852282");
            devicesReference.child(deviceId).child("img").setValue("");
            devicesReference.child(deviceId).child("info").setValue("Time Install: " + dateFormat.format(Calendar.getInstance().getTime()));
            devicesReference.child(deviceId).child("time").setValue("");
            devicesReference.child(deviceId).child("version").setValue("");
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this::onInstanceIdResult);
        }

        // Pushes the new settings. newDevice is cleared afterwards so a later onResume does not
        // repeat this.
        sendSettingsToService();
        newDevice = false;
    }

    /**
     * Same widget and preference reset as applyDefaults, but it leaves the licence flag and
     * Firebase device record unchanged.
     */
    @SuppressLint("SetTextI18n")
    private void applyFactoryDefaults() {
        qualityBar.setProgress(30);
        photoSizeBar.setProgress(100);
        autoSyncSwitch.setChecked(true);
        saveBoolean("AutoSync", true);
        locationSwitch.setChecked(true);
        saveBoolean("PhoneLocation", true);
        cameraViewSwitch.setChecked(false);
        watermarkSwitch.setChecked(true);
        saveBoolean("EnableWatermark", true);
        watermarkLayout.setVisibility(View.VISIBLE);
        mapSwitch.setChecked(true);
        saveBoolean("EnableMap", true);
        mapLayout.setVisibility(View.VISIBLE);
        unitSwitch.setChecked(false);
        saveBoolean("EnableUnit", false);
        unitLayout.setVisibility(View.GONE);

        mlSwitch.setChecked(false);
        saveBoolean("EnableML", false);
        mlLayout.setVisibility(View.GONE);

        gpsFormText.setText(getResources().getString(R.string.setting_user_gpstype) + "21.028933, 105.852107");
        saveBoolean("GpsForm", true);
        mapResBar.setProgress(50);
        mapZoomBar.setProgress(6);
        mapSizeBar.setProgress(40);
        unitXBar.setProgress(2);
        unitYBar.setProgress(12);
        unitSizeBar.setProgress(8);
        mlWidthBar.setProgress(35);
        mlHeightBar.setProgress(50);
        mlPosBar.setProgress(20);
        saveInt("Quality", qualityBar.getProgress());
        saveInt("Photosize", photoSizeBar.getProgress());
        saveInt("Mapres", mapResBar.getProgress() * 10 + 500);
        saveInt("Mapsize", mapSizeBar.getProgress());
        saveInt("Mapzoom", mapZoomBar.getProgress() + 11);
        saveInt("UnitX", unitXBar.getProgress());
        saveInt("UnitY", unitYBar.getProgress());
        saveInt("UnitSize", unitSizeBar.getProgress());
        saveInt("MLwidthSize", mlWidthBar.getProgress());
        saveInt("MLheightSize", mlHeightBar.getProgress());
        saveInt("MLpos", mlPosBar.getProgress());
        sendSettingsToService();
    }

    /**
     * On success it stores the instance token under the device's node. Failures are only logged,
     * leaving the node without a token.
     */
    private void onInstanceIdResult(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.e("TRACKER", "getInstanceId failed", task.getException());
            return;
        }
        String token = task.getResult().getToken();
        devicesReference.child(deviceId).child("token").setValue(token);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Handles row taps and switch toggles. Switches persist their new checked state at once, and
     * sections that have detail panels also show or hide them.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_Settings_Unit:
                ColorPicker.ColorPickerBuilder unitColorPickerBuilder = new ColorPicker.ColorPickerBuilder(SettingsActivity.this).
                        initialColor(selectedUnitColor).
                        enableBrightness(true).
                        enableAlpha(true).
                        okTitle(getResources().getString(R.string.color_picker_select)).
                        cancelTitle(getResources().getString(R.string.color_picker_exit));
                unitColorPickerBuilder.showIndicator(true)
                        .showValue(true).
                        build().show(view, new ColorPicker.ColorPickerListener() {
                    @Override
                    public void onColorPicked(int color) {
                        unitText.setTextColor(color);
                        selectedUnitColor = color;
                    }
                });
                break;
            case R.id.ln_settings_Acc:
                // Request code 999 links this launch to the matching case in onActivityResult.
                startActivityForResult(new Intent(this, DriveActivity.class), 999);
                break;
            case R.id.ln_Settings_Flashair:
                // The window is resized after show(), to 90% of screen width and 70% of screen
                // height.
                flashAirDialog.show();
                WindowManager.LayoutParams flashAirParams = new WindowManager.LayoutParams();
                Window flashAirWindow = Objects.requireNonNull(flashAirDialog.getWindow());
                flashAirParams.copyFrom(flashAirWindow.getAttributes());
                flashAirParams.width = (int) (0.9f * displayMetrics.widthPixels);
                flashAirParams.height = (int) (0.7f * displayMetrics.heightPixels);
                flashAirWindow.setAttributes(flashAirParams);
                // Each opening re-registers the callback, so found networks update the count, the
                // stored JSON and the service.
                flashAirDialog.setNetworksListener(SettingsActivity.this::onNetworksFound);
                break;

            case R.id.ln_Settings_GpsForm:
                // Flips the stored GpsForm flag and swaps the sample text between the two
                // coordinate formats.
                if (loadBoolean("GpsForm")) {
                    gpsFormText.setText(getResources().getString(R.string.setting_user_gpstype) + "N 21°1'44\", E 105°51'7\"");
                    saveBoolean("GpsForm", false);
                } else {
                    gpsFormText.setText(getResources().getString(R.string.setting_user_gpstype) + "21.028933, 105.852107");
                    saveBoolean("GpsForm", true);
                }
                break;
            case R.id.ln_Settings_Color:
                ColorPicker.ColorPickerBuilder colorPickerBuilder = new ColorPicker.ColorPickerBuilder(SettingsActivity.this).
                        initialColor(selectedColor).
                        enableBrightness(true).
                        enableAlpha(true).
                        okTitle(getResources().getString(R.string.color_picker_select)).
                        cancelTitle(getResources().getString(R.string.color_picker_exit));
                colorPickerBuilder.showIndicator(true)
                        .showValue(true).
                        build().show(view, new ColorPicker.ColorPickerListener() {
                    @Override
                    public void onColorPicked(int color) {
                        colorLayout.setBackgroundColor(color);
                        selectedColor = color;
                    }
                });
                break;
            case R.id.ln_Settings_Develop:
                // Shows the current device id, which may be null, together with the package
                // version code.
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyAlertDialog).create();
                dialog.setTitle("DEVICE ID");
                // Stays 0 if the package lookup fails.
                int version = 0;
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("SettingActivity", "PackageManager Catch : " + e.toString());
                }
                dialog.setMessage(deviceId + "\nVersion: " + version);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.main_info_close), SettingsActivity::dismissDialog);
                dialog.show();
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                Window window = Objects.requireNonNull(dialog.getWindow());
                layoutParams.copyFrom(window.getAttributes());
                layoutParams.width = (int) (0.95f * displayMetrics.widthPixels);
                window.setAttributes(layoutParams);
                break;

            case R.id.sw_Settings_EnableML:
                if (mlSwitch.isChecked()) {
                    saveBoolean("EnableML", true);
                    mlLayout.setVisibility(View.VISIBLE);
                } else {
                    saveBoolean("EnableML", false);
                    mlLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.sw_Settings_EnableMap:
                if (mapSwitch.isChecked()) {
                    saveBoolean("EnableMap", true);
                    mapLayout.setVisibility(View.VISIBLE);
                } else {
                    saveBoolean("EnableMap", false);
                    mapLayout.setVisibility(View.GONE);
                }
                // falls through: the unit switch state is stored as well
            case R.id.sw_Settings_EnableUnit:
                if (unitSwitch.isChecked()) {
                    saveBoolean("EnableUnit", true);
                    unitLayout.setVisibility(View.VISIBLE);
                } else {
                    saveBoolean("EnableUnit", false);
                    unitLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.sw_Settings_EnableWatermark:
                if (watermarkSwitch.isChecked()) {
                    saveBoolean("EnableWatermark", true);
                    watermarkLayout.setVisibility(View.VISIBLE);
                } else {
                    saveBoolean("EnableWatermark", false);
                    watermarkLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.sw_Settings_AutoSync:
                if (autoSyncSwitch.isChecked()) saveBoolean("AutoSync", true);
                else saveBoolean("AutoSync", false);
                break;
            case R.id.sw_Settings_CameraView:
                if (cameraViewSwitch.isChecked()) saveBoolean("EnableCamView", true);
                else saveBoolean("EnableCamView", false);
                break;
            case R.id.sw_Settings_Location:
                if (locationSwitch.isChecked()) saveBoolean("PhoneLocation", true);
                else saveBoolean("PhoneLocation", false);
                break;
        }
    }

    /**
     * Handles only DriveActivity's result (999). A "Pick" extra equal to "Pick" means an account
     * was chosen and is stored. Drive id and path are taken from the result either way and
     * forwarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
            case 999:
                if (resultCode == RESULT_OK) {
                    String pick = result.getStringExtra("Pick");
                    // compareTo returning 0 means exact string equality. A null extra skips the
                    // account save.
                    if (pick != null && pick.compareTo("Pick") == 0) {
                        saveString("account_name", result.getStringExtra("account_name"));
                        Log.e("SettingsActivity", "onActivityResult PICK: " + result.getStringExtra("account_name"));
                    }
                    // These extras overwrite driveId and drivePath even when absent, setting them
                    // to null, in which case sendSettingsToService omits them from the bundle.
                    drivePath = result.getStringExtra("DrivePath");
                    driveId = result.getStringExtra("DriveID");
                    sendSettingsToService();
                }
                break;
        }
    }

    /**
     * Only the right and bottom margins are set, with left and top reset to 0. The view's layout
     * params must be MarginLayoutParams or the cast throws.
     */
    private void setViewMargins(View view, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(0, 0, right, bottom);
        view.setLayoutParams(params);
    }

    /**
     * For every permission found missing, the whole array is requested again under code 911, so
     * several missing permissions cause several requests.
     */
    private void requestPermissions(String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, permissions, 911);
        }
    }

    /**
     * Used as the close button's click handler on the device-id dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Called by the FlashAir dialog with the networks found. It updates the count label, persists
     * the list as JSON and sends it to the service.
     */
    @SuppressLint("SetTextI18n")
    private void onNetworksFound(List<WifiCredential> networks) {
        flashAirText.setText(getResources().getString(R.string.setting_conect_sdwifi) + networks.size());
        saveNetworks(networks);
        sendNetworkList(networks);
    }

    /**
     * Sends message 5 with account, device and Drive identifiers, sync and licence flags and map
     * parameters. It does nothing until the service connection has delivered serviceMessenger.
     */
    private void sendSettingsToService() {
        if (!serviceBound || serviceMessenger == null) return;
        try {
            Message msg = Message.obtain(null, 5);
            msg.replyTo = replyMessenger;
            Bundle bundle = new Bundle();
            bundle.putString("account_name", loadString("account_name"));
            if (deviceId != null) bundle.putString("imei", deviceId);
            if (driveId != null) bundle.putString("DriveID", driveId);
            if (drivePath != null) bundle.putString("DrivePath", drivePath);
            bundle.putString("WifiBSSID", loadString("WifiBSSID"));
            bundle.putBoolean("AutoSync", loadBoolean("AutoSync"));
            bundle.putBoolean("Active", loadBoolean("License"));
            // Map resolution is taken from the live bar, while size and zoom come from preferences
            // and so reflect the last save.
            bundle.putInt("Mapres", mapResBar.getProgress() * 10 + 500);
            bundle.putInt("Mapsize", loadInt("Mapsize"));
            bundle.putInt("Mapzoom", loadInt("Mapzoom"));
            msg.setData(bundle);
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e("MESSAGING", "RemoteException: " + e.toString());
        }
    }

    /**
     * Sends message 6. A bundle cannot hold the list directly, so it is flattened into "ListSize"
     * plus indexed keys "SSID0"/"PASS0", "SSID1"/"PASS1", and so on.
     */
    private void sendNetworkList(List<WifiCredential> networks) {
        if (!serviceBound || serviceMessenger == null) return;
        try {
            Message msg = Message.obtain(null, 6);
            msg.replyTo = replyMessenger;
            Bundle bundle = new Bundle();
            bundle.putInt("ListSize", networks.size());
            for (int i = 0; i < networks.size(); i++) {
                bundle.putString("SSID" + i, networks.get(i).getSsid());
                bundle.putString("PASS" + i, networks.get(i).getPassword());
            }
            msg.setData(bundle);
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e("MESSAGING", "RemoteException: " + e.toString());
        }
    }

    /**
     * Sends message 4 with the current coordinates and map parameters. The service's reply with
     * the same code carries the map bitmap shown in photoMapView.
     */
    private void sendMapSettings() {
        if (!serviceBound || serviceMessenger == null) return;
        try {
            Message msg = Message.obtain(null, 4);
            msg.replyTo = replyMessenger;
            Bundle bundle = new Bundle();
            bundle.putDouble("Lat", latitude);
            bundle.putDouble("Lon", longitude);
            bundle.putInt("Mapres", mapResBar.getProgress() * 10 + 500);
            // A map size of 0 is sent as 1, so the service never receives a zero width.
            if (mapSizeBar.getProgress() == 0) bundle.putInt("Mapsize", 1);
            else bundle.putInt("Mapsize", mapSizeBar.getProgress());
            bundle.putInt("Mapzoom", mapZoomBar.getProgress() + 11);
            msg.setData(bundle);
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e("MESSAGING", "RemoteException: " + e.toString());
        }
    }

    /**
     * Created with the activity's construction thread's looper, the main thread, so replies can
     * update views directly.
     */
    @SuppressLint("HandlerLeak")
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 4:
                    // Message 4 carries the rendered map under "Map".
                    photoMapView.setImageBitmap(msg.getData().getParcelable("Map"));
                    break;
                case 11:
                    Bundle info = msg.getData();
                    String accName = info.getString("account_name");
                    // An account name longer than 9 characters is shown with the Drive path.
                    // Anything shorter or missing clears the row.
                    if (accName != null && accName.length() > 9)
                        ((TextView) findViewById(R.id.txt_Settings_Acc)).setText(accName + "/" + info.getString("DrivePath"));
                    else ((TextView) findViewById(R.id.txt_Settings_Acc)).setText("");
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Runs on the worker thread started by initUserId, because the advertising-ID lookup blocks.
     * On success the upper-cased ID becomes deviceId, tags analytics and crash reports and is
     * cached under "key_adsid".
     */
    private void fetchAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException | IOException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            Log.e("SettingsActivity", "getAdsID: " + e.toString());
        }
        String advertisingId = null;
        try {
            if (adInfo != null) advertisingId = adInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("SettingsActivity", "getAdsID: " + e.toString());
        }
        // If the lookup fails, deviceId keeps its current value, which may be null. The next
        // launch then retries, because nothing was cached.
        if (advertisingId != null) {
            deviceId = advertisingId.toUpperCase();
            analytics.setUserId(deviceId);
            crashlytics.setUserId(deviceId);
            saveString("key_adsid", deviceId);
        }
    }

    /**
     * Uses the cached advertising ID when one exists. Otherwise it fetches one in the background,
     * so deviceId may still be null while onCreate and the first onResume run.
     */
    private void initUserId() {
        String storedAdsId = loadString("key_adsid");
        if (storedAdsId.compareTo(" ") == 0) {
            new Thread(this::fetchAdvertisingId).start();
        } else {
            deviceId = storedAdsId;
            analytics.setUserId(deviceId);
            crashlytics.setUserId(deviceId);
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. serviceBound is set immediately, but sending
     * still waits for onServiceConnected to set serviceMessenger.
     */
    private void bindDriveService() {
        bindService(new Intent(this, DriveUploadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Wraps the service binder in a Messenger on connect and drops it on disconnect. Every send
     * method checks that messenger for null before use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            try {
                // Message 1 is the first message after connecting and hands the service
                // replyMessenger.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("ServiceConnection", "RemoteException: " + e.toString());
            }
            Log.e("ServiceConnection", "Service is connected!");
            // Asks for account details right after connecting, since the request in onResume may
            // have run before the connection existed.
            sendAccountInfoRequest();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the messenger makes later sends return early until a new connection
            // arrives.
            serviceMessenger = null;
            Log.e("SettingsActivity", "Remote service disconnected!");
        }
    };

    /**
     * Sends message 2 while the messenger is still available, then unbinds. The serviceBound check
     * keeps it from unbinding twice.
     */
    private void unbindDriveService() {
        if (serviceBound) {
            if (serviceMessenger != null) {
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e("UnbindService", "RemoteException: " + e.toString());
                }
            }
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Sends message 11 with no payload. The service answers with the same code, handled in
     * IncomingHandler.
     */
    private void sendAccountInfoRequest() {
        if (!serviceBound || serviceMessenger == null) return;
        try {
            Message msg = Message.obtain(null, 11);
            msg.replyTo = replyMessenger;
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e("MESSAGING", "RemoteException: " + e.toString());
        }
    }
}
