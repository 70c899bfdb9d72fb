package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.dalmeria.inevent.listener.PermissionCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionsManager {

    /**
     * One callback per request code; all lookups below depend on it.
     */
    private final SparseArray<PermissionCallbacks> registredPermissions = new SparseArray<>();

    public boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        for (String perm : permissions) {
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
            if (!hasPerm) {
                return false;
            }
        }

        return true;
    }

    /**
     * Will verify if the specified permissions are granted and call onPermissionsAlreadyGranted
     * with the specified requestCode, otherwise calls
     * PermissionsRequester.requestPermissions(this, activity, rationale, requestCode, permissions) <p>
     * registerPermissionCallbacks need to be called before, otherwise an error is logged
     * and nothing else happens
     *
     * @param activity    passed to PermissionsRequester.requestPermissions
     * @param requestCode the number to identify the request
     * @param rationaleId StringRes to show on request permission dialog
     * @param permissions list of permissions to check
     */
    public void doCheckForPermissions(Activity activity, int requestCode, @StringRes int rationaleId, String... permissions) {
        PermissionCallbacks permissionCallbacks = registredPermissions.get(requestCode);
        if (permissionCallbacks == null) {
            Log.e(this.getClass().getName(), "Permission callbacks not registred for request code " + requestCode);
            return;
        }

        // With no permissions passed, hasPermissions returns true and the already-granted callback
        // fires.
        if (hasPermissions(activity, permissions)) {
            permissionCallbacks.onPermissionsAlreadyGranted(requestCode, Arrays.asList(permissions));
        } else {
            PermissionsRequester.requestPermissions(this, activity, activity.getString(rationaleId), requestCode, permissions);
        }
    }


    /**
     * register a permission callback
     *
     * @param requestCode the number to identify the request, should be an unique requestCode for each registred callback
     */
    public void registerPermissionCallbacks(int requestCode, PermissionCallbacks permissionCallbacks) {
        // A duplicate registration throws inside the check and is caught here, so the new callback
        // replaces the old one instead of failing.
        try {
            checkIfPermissionAlreadyRegistred(requestCode);

            registredPermissions.append(requestCode, permissionCallbacks);
        } catch (Exception e) {
            //Permissioncallbacks are already observing this.
            registredPermissions.remove(requestCode);
            registredPermissions.append(requestCode, permissionCallbacks);
        }
    }

    /**
     * call the registed callbacks for permissions according to the result sent by the dialog
     *
     * @param requestCode  the number to identify the request
     * @param grantResults the results for the requested permissions
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallbacks permissionCallbacks = registredPermissions.get(requestCode);
        if (permissionCallbacks == null) {
            Log.e(this.getClass().getName(), "Permission callbacks not registred for request code " + requestCode);
            return;
        }

        List<String> granteds = new ArrayList<>();
        List<String> rejecteds = new ArrayList<>();

        // Assumes grantResults has the same length as permissions.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granteds.add(permission);
            } else {
                rejecteds.add(permission);
            }
        }

        // A single rejection, or an empty result list (cancelled dialog), reports denied, with
        // only the rejected permissions.
        if (!granteds.isEmpty() && rejecteds.isEmpty()) {
            permissionCallbacks.onPermissionsGranted(requestCode, granteds);
        } else {
            permissionCallbacks.onPermissionsDenied(requestCode, rejecteds);
        }
    }

    /**
     * remove a permission callback
     *
     * @param requestCode the number to identify the request
     */
    public void removePermissionCallbacks(int requestCode) {
        registredPermissions.remove(requestCode);
    }

    /**
     * remove all registred callbacks
     */
    public void removeAllPermissionsCallbacks() {
        registredPermissions.clear();
    }

    /**
     * get registred permission callbacks
     *
     * @param requestCode the number to identify the request
     * @return PermissionCallbacks
     */
    public PermissionCallbacks getPermissionCallbacks(int requestCode) {
        return registredPermissions.get(requestCode);
    }

    private void checkIfPermissionAlreadyRegistred(int requestCode) {
        PermissionCallbacks permissionCallbacks = registredPermissions.get(requestCode);
        if (permissionCallbacks != null) {
            throw new RuntimeException("Request code already registed!");
        }
    }
}
