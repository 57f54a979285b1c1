package app.lantatec;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Verifies that the specified packages have the specified UIDs and other
 * properties.
 */
public class PackageVerifier {
    public final Context context;

    /**
     * Returns {@code true} if the specified package is associated with the
     * specified UID, {@code false otherwise}.
     *
     * @param uid The UID to verify.
     * @param packageName The package name to verify.
     * @return {@code true} if the specified package is associated with the
     *         specified UID, {@code false otherwise}.
     */
    @TargetApi(19)
    public final boolean isPackageOfUid(int uid, String packageName) {
        // AppOpsManager exists from API 19 on; the annotation only quiets lint, so this runtime
        // check keeps older releases on the PackageManager path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The AppOpsManager.checkPackage() API throws a SecurityException
            // if the package does not belong to the UID.
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(
                        Context.APP_OPS_SERVICE);
                appOpsManager.checkPackage(uid, packageName);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            // getPackagesForUid may return null; that, or a null packageName, gives false here
            // rather than throwing.
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packageName != null && packages != null) {
                for (int i = 0; i < packages.length; i++) {
                    if (packageName.equals(packages[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public PackageVerifier(Context context) {
        this.context = context;
    }

    /**
     * Throws NameNotFoundException when no installed package has this name; flags pass straight
     * through to PackageManager.
     */
    public ApplicationInfo getApplicationInfo2(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }
}
