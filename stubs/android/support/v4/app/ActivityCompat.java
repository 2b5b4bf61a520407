// Stand-in for the support library's ActivityCompat: permission calls handed on to the framework.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Runtime permission helpers.
 */
public final class ActivityCompat {
    private ActivityCompat() {
    }

    /**
     * @param context any Context
     * @param permission a permission name
     * @return PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Asks the user; the answer reaches activity.onRequestPermissionsResult with requestCode.
     * @param activity the Activity that asks
     * @param permissions the permission names
     * @param requestCode passed back with the answer
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
