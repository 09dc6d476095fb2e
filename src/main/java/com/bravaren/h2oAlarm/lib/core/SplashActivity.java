/*
 * Launch screen that, on Android M and newer, asks at runtime for every permission the manifest
 * declares that is not yet granted, then opens the activity returned by getNextActivityClass and
 * finishes itself. On older versions it moves on at once. The answers are not examined:
 * onRequestPermissionsResult moves on whatever the user chose.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SplashActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions; the result callback does not check it.
     */
    private static final int REQUEST_PERMISSIONS = 1234;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // If everything is already granted, no dialog is shown and the next screen opens at
            // once.
            if (requiredPermissionsStillNeeded().length == 0) {
                startNextActivity();
            }else{
                checkPermissions();
            }
        } else {
            startNextActivity();
        }
    }

    /**
     * The activity opened after the splash; a subclass can override this to choose another.
     */
    public Class getNextActivityClass()
    {
        return MainActivity.class;
    }

    public String[] getRequiredPermissions() {
        String[] requestedPermissions = null;
        try {
            // GET_PERMISSIONS fills requestedPermissions with every permission declared in the
            // manifest.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            requestedPermissions = packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns an empty array when nothing is declared or the lookup fails, and a copy
        // otherwise.
        if (requestedPermissions == null)
            return new String[0];
        else
            return requestedPermissions.clone();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Moves on regardless of requestCode or the grant results, so denied permissions do not
        // block the app.
        startNextActivity();
    }

    private void startNextActivity() {
        Intent intent = new Intent(this, getNextActivityClass());
        startActivity(intent);
        // finish removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {
        String[] requiredPermissionsStillNeeded = requiredPermissionsStillNeeded();
        if (requiredPermissionsStillNeeded.length == 0) {
            startNextActivity();
        }else{
            requestPermissions(requiredPermissionsStillNeeded, REQUEST_PERMISSIONS);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private String[] requiredPermissionsStillNeeded() {
        // The set removes duplicates, and the iterator's remove drops granted entries; for
        // example, with A and B declared and only A granted, the result is [B].
        Set<String> permissions = new HashSet<String>();
        for (String permission : getRequiredPermissions())
            permissions.add(permission);
        for (Iterator<String> i = permissions.iterator(); i.hasNext();) {
            String permission = i.next();
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.d(SplashActivity.class.getSimpleName(), "Permission: " + permission + " already granted.");
                i.remove();
            } else {
                Log.d(SplashActivity.class.getSimpleName(), "Permission: " + permission + " not yet granted.");
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }
}
