package standin;

import com.google.api.client.http.javanet.DefaultConnectionFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Part of the Drive server stand-in: the app's real Drive client (NetHttpTransport) opens its
 * connections here, and those to https://www.googleapis.com/ go to DriveServer on loopback.
 */
@Implements(value = DefaultConnectionFactory.class, isInAndroidSdk = false)
public class ShadowDefaultConnectionFactory {

    @Implementation
    protected HttpURLConnection openConnection(URL url) throws IOException {
        if (DriveServer.baseUrl != null && url.getHost().equals("www.googleapis.com"))
            url = new URL(DriveServer.baseUrl + url.getFile());
        return (HttpURLConnection) url.openConnection();
    }
}
