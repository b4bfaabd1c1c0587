/*
 * Wraps the API 23 app-ops calls: maps a permission to its op name and notes that op for a package
 * without throwing, returning null or mode 1 on older platforms.
 */
package app.compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public abstract class AppOpsCompat {

    public static String opForPermission(String permission) {
        if (Build.VERSION.SDK_INT >= 23)
            return AppOpsManager.permissionToOp(permission);
        else
            return null;
    }

    /**
     * @return the AppOpsManager mode of the op; 1 (ignored) below API 23
     */
    public static int checkOp(Context context, String op, String packageName) {
        if (Build.VERSION.SDK_INT >= 23)
            return context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
        else
            return 1;
    }

}
