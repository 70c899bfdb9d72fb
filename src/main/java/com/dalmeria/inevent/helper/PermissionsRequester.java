package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.util.Arrays;

/**
 * Asks the system for permissions. When the user has refused them before, a dialog first tells
 * why they are needed; cancelling it reports them denied to the PermissionsManager. The system's
 * answer arrives in the activity's onRequestPermissionsResult, which hands it to the manager.
 */
public class PermissionsRequester {

    public static void requestPermissions(final PermissionsManager manager, final Activity activity, String rationale,
                                          final int requestCode, final String... permissions) {
        boolean showRationale = false;
        for (String permission : permissions) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }

        if (!showRationale) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] denied = new int[permissions.length];
                        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                        manager.onRequestPermissionsResult(requestCode, permissions, denied);
                    }
                })
                .setCancelable(false)
                .show();
    }
}
