/*
 * Dialog that lists nearby Wi-Fi names; tapping one asks for a password and adds that credential
 * to a chosen list. OK hands the list to the listener and closes the dialog. onCreate binds the
 * adapter to the ssids list once, and onStart refills ssids and resets the choice each time the
 * dialog is shown. setNetworksListener must be called before OK is pressed, because onOkClick
 * calls the listener without a null check.
 */
package dvid.phototracker;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import model.WifiCredential;

public class WifiListDialog extends Dialog {
    public interface NetworksListener {
        void onNetworksFound(List<WifiCredential> networks);
    }

    /**
     * The adapter wraps this list directly, so it is cleared and refilled in place and never
     * replaced.
     */
    private final List<String> ssids = new ArrayList<>();
    private List<WifiCredential> chosen;
    private ArrayAdapter<String> adapter;
    private TextView chosenText;
    private NetworksListener listener;

    public WifiListDialog(Context context, String title) {
        super(context);
        setTitle(title);
    }

    public void setNetworksListener(NetworksListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi_list);
        ListView list = findViewById(R.id.lst_Wifi);
        chosenText = findViewById(R.id.txt_Wifi_Chosen);
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, ssids);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this::onNetworkClick);
        findViewById(R.id.btn_Wifi_Ok).setOnClickListener(this::onOkClick);
    }

    // Each show starts a new choice from the networks last scanned
    @Override
    protected void onStart() {
        super.onStart();
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
        ssids.clear();
        for (ScanResult result : wifiManager.getScanResults())
            if (!result.SSID.isEmpty() && !ssids.contains(result.SSID)) ssids.add(result.SSID);
        adapter.notifyDataSetChanged();
        // A new list rather than clear(), so a list already handed to the listener is not emptied
        // by a later show.
        chosen = new ArrayList<>();
        chosenText.setText(getContext().getString(R.string.wifi_list_chosen, 0));
    }

    private void onNetworkClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes ssids, which is the same list and order the adapter shows.
        String ssid = ssids.get(position);
        EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.wifi_list_password);
        new AlertDialog.Builder(getContext())
                .setTitle(ssid)
                .setView(input)
                .setPositiveButton(R.string.wifi_list_ok, (dialog, which) -> addNetwork(ssid, input.getText().toString()))
                .setNegativeButton(R.string.wifi_list_cancel, null)
                .show();
    }

    private void addNetwork(String ssid, String password) {
        // Tapping the same network twice adds two entries; nothing removes duplicates.
        chosen.add(new WifiCredential(ssid, password));
        chosenText.setText(getContext().getString(R.string.wifi_list_chosen, chosen.size()));
    }

    private void onOkClick(View view) {
        listener.onNetworksFound(chosen);
        dismiss();
    }
}
