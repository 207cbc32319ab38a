/*
 * Lets the user pick a photo from the web page served by a Wi-Fi SD card and hands it back to the
 * calling activity. The "type" extra selects one of two card pages, 1 or 2; any other value leaves
 * the WebView blank. While the activity lives, the whole process is bound to a Wi-Fi network so
 * the card's host names are reached over it, and onDestroy releases that binding. A WebViewClient
 * watches every resource the page loads, and the first .JPG URL matching the card's pattern is
 * returned as name, timestamp and full path before the activity finishes.
 */
package dvid.phototracker;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WifiCardActivity extends AppCompatActivity {
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Gives the local time of the pick, not of the photo, in the EXIF-style layout with colons in
     * the date part as well.
     */
    private String getTimestamp() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_card);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Keeps the screen on while the user browses the card.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.e("WifiCardActivity", "FlashAir onCreate: ");
        setTitle(R.string.wificard_activity_name);
        // The default 0 matches neither branch below, so no page is loaded.
        int type = this.getIntent().getIntExtra("type", 0);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                //Process all network traffic over WiFi, until this activity is destroyed
                connectivityManager.bindProcessToNetwork(network);
            }
        };
        // requestNetwork returns at once; onAvailable runs later, whenever a matching network
        // appears.
        connectivityManager.requestNetwork(builder.build(), networkCallback);

        WebView myWebView = findViewById(R.id.webview);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);


        if (type == 1) {
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    if (url.contains("flashair/DCIM/") && url.contains(".JPG")) {
                        // URL Filter
                        Intent intent = new Intent();
                        // Takes the text from after the last slash up to the first .JPG, then
                        // appends .JPG: ".../DCIM/100/IMG_0001.JPG" gives "IMG_0001.JPG".
                        intent.putExtra("name", url.substring(url.lastIndexOf("/") + 1, url.indexOf(".JPG")) + ".JPG");
                        intent.putExtra("date", getTimestamp());
                        intent.putExtra("path", url);
                        // The result code is RESULT_CANCELED, so the caller must read the data
                        // whatever the code is.
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                }
            });
            myWebView.loadUrl("http://flashair/DCIM");
        } else if (type == 2) {
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                    if (url.contains("ezshare.card/download?fname=") && url.contains(".JPG")) {
                        // URL Filter
                        Intent intent = new Intent();
                        // "fname=" is six characters long, so +6 starts right after it:
                        // "...download?fname=IMG_0001.JPG" gives "IMG_0001.JPG".
                        intent.putExtra("name", url.substring(url.indexOf("fname=") + 6, url.indexOf(".JPG")) + ".JPG");
                        intent.putExtra("date", getTimestamp());
                        intent.putExtra("path", url);
                        // Same result convention as the type 1 branch.
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                }
            });
            myWebView.loadUrl("http://ezshare.card/mphoto?");
        }
    }

    @Override
    public void onBackPressed() {
        // No result is set here, so the caller receives RESULT_CANCELED with null data, which it
        // can tell apart from a pick by the missing Intent.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering drops the Wi-Fi request, and binding to null sends the process's traffic
        // back over the default network.
        connectivityManager.unregisterNetworkCallback(networkCallback);
        connectivityManager.bindProcessToNetwork(null);
    }
}
