/*
 * Home screen that opens the settings or the Wi-Fi card screen, shows the name and date of the
 * photo the card screen returns, and closes itself on close or lock broadcasts or when the Lock
 * preference is set. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * listens for the activity's whole life.
 */
package dvid.phototracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    private TextView photoText;
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        photoText = findViewById(R.id.txt_Main_Photo);
        findViewById(R.id.btn_Main_Settings).setOnClickListener(this::openSettings);
        findViewById(R.id.btn_Main_Flashair).setOnClickListener(this::openWifiCard);
        findViewById(R.id.btn_Main_Ezshare).setOnClickListener(this::openWifiCard);
        IntentFilter filter = new IntentFilter("CLOSE_ACTION");
        filter.addAction("LOCK_ACTION");
        registerReceiver(closeReceiver, filter);
        // First run: nothing has set the licence yet, so the settings register this device
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("License"))
            startActivity(new Intent(this, SettingsActivity.class).putExtra("Newdevice", true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(closeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a lock set while the screen was paused closes it as soon as
        // it returns.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Lock", false)) {
            Toast.makeText(this, R.string.main_locked, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    // Type 1 is FlashAir, type 2 is ezShare
    private void openWifiCard(View view) {
        int type = view.getId() == R.id.btn_Main_Flashair ? 1 : 2;
        // The type also serves as the request code, so FlashAir requests use 1 and ezShare
        // requests use 2.
        startActivityForResult(new Intent(this, WifiCardActivity.class).putExtra("type", type), type);
    }

    // WifiCardActivity answers with code 0 (RESULT_CANCELED), so its data is read whatever the code
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null data leaves the text unchanged, while a missing extra shows up as the word null
        // because of string concatenation.
        if (data != null)
            photoText.setText(data.getStringExtra("name") + "\n" + data.getStringExtra("date"));
    }
}
