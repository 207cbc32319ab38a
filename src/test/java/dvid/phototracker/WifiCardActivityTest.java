/*
 * Drives WifiCardActivity under Robolectric for both card types chosen by the "type" extra. The
 * activity opens the card's page in its WebView; the test feeds its WebViewClient loaded URLs and
 * checks that only a photo URL ends the screen and fills the result. A separate test checks that
 * the process is bound to the card's network only while the screen lives.
 */
package dvid.phototracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiCardActivityTest {

    /**
     * Checks the first page loaded, then feeds `ignored`, which must leave the screen open, and
     * then `photo`, which must finish it. It returns the result intent so the caller can check the
     * name.
     */
    private Intent answer(int type, String page, String ignored, String photo) {
        Activity activity = Robolectric.buildActivity(WifiCardActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(page, shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onLoadResource(webView, ignored);
        assertFalse(activity.isFinishing());
        shadow.getWebViewClient().onLoadResource(webView, photo);
        assertTrue(activity.isFinishing());
        // The result code stays 0, the value of Activity.RESULT_CANCELED.
        assertEquals(0, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(photo, result.getStringExtra("path"));
        // The date looks like "2024:01:31 12:00:00": four-digit year, colon-separated date, then
        // time.
        assertTrue(result.getStringExtra("date").matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        return result;
    }

    @Test
    public void flashAirAnswersTheFirstPhotoItLoads() {
        // IMG_0001.jpg sits in the same folder but must not end the screen; IMG_0002.JPG does.
        Intent result = answer(1, "http://flashair/DCIM", "http://flashair/DCIM/100__TSB/IMG_0001.jpg",
                "http://flashair/DCIM/100__TSB/IMG_0002.JPG");
        assertEquals("IMG_0002.JPG", result.getStringExtra("name"));
    }

    @Test
    public void ezShareAnswersTheFirstPhotoItLoads() {
        // A thumbnail URL (thumb?fname=) must not end the screen; the download URL does, and the
        // name is taken after fname=.
        Intent result = answer(2, "http://ezshare.card/mphoto?", "http://ezshare.card/thumb?fname=IMG_0007.JPG",
                "http://ezshare.card/download?fname=IMG_0008.JPG");
        assertEquals("IMG_0008.JPG", result.getStringExtra("name"));
    }

    @Test
    public void cardsWifiCarriesTheTrafficOnlyWhileTheScreenLives() {
        ActivityController<WifiCardActivity> controller = Robolectric.buildActivity(WifiCardActivity.class,
                new Intent().putExtra("type", 1)).setup();
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network card = ShadowNetwork.newInstance(7);
        // Every registered callback is told the network came up, since the test does not know
        // which one the activity registered.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(card);
        assertEquals(card, connectivity.getBoundNetworkForProcess());
        // Destroying the screen must unbind the process and unregister every callback.
        controller.pause().stop().destroy();
        assertNull(connectivity.getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }
}
