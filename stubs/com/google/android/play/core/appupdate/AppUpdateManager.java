// Stand-in for Play Core, a Play Store service that is not rebuilt here.
// It compares the store's version code with the installed app's.
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {

    // The store holds no newer version unless one is set.
    private static long storeVersionCode = 0;

    /** Sets the version code of the app that the store holds. */
    public static void setStoreVersionCode(long versionCode) {
        storeVersionCode = versionCode;
    }

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            long installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            return new Task<>(new AppUpdateInfo(storeVersionCode > installed
                    ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE), true);
        } catch (PackageManager.NameNotFoundException e) {
            return new Task<>(null, false);
        }
    }
}
