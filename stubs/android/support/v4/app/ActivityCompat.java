// Stand-in for android.support.v4.app.ActivityCompat (Android support library v4), which no
// reachable registry serves. Only the two members the code calls, forwarded to the platform.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, there is no fallback below API 23, where the library reports
        // the result itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
