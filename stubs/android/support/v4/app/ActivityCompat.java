// Stand-in for android.support.v4.app.ActivityCompat of the old Android support library (not served here).
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Before API 23 permissions are granted at install: answer at once with the current grants.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
                }
                // The support library delivers this answer only to an activity that implements its
                // OnRequestPermissionsResultCallback, but this stub calls
                // onRequestPermissionsResult on any activity.
                activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }
}
