package com.bravaren.h2oAlarm;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Host part, not the app's: on a device the package manager answers from its own records, so the
 * flags that H2oAlarmeApplication clears on its in-process ApplicationInfo (FLAG_INSTALLED among
 * them) don't make the app look uninstalled. Robolectric shares that object with its package
 * manager; this shadow (robolectric.properties) looks past the installed flag as a device would.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowDevicePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return super.getPackageInfo(packageName, flags | PackageManager.MATCH_UNINSTALLED_PACKAGES);
    }

    @Implementation
    @Override
    protected ActivityInfo getActivityInfo(ComponentName component, int flags) throws PackageManager.NameNotFoundException {
        return super.getActivityInfo(component, flags | PackageManager.MATCH_UNINSTALLED_PACKAGES);
    }
}
