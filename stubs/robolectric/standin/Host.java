package standin;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;

import dvid.phototracker.DriveUploadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android itself plays on a phone, played here under Robolectric: the user
 * has granted the app's permissions, and binding DriveUploadService reaches a running instance.
 */
public class Host {

    public static DriveUploadService start(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        DriveUploadService service = Robolectric.setupService(DriveUploadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriveUploadService.class),
                service.onBind(null));
        return service;
    }
}
