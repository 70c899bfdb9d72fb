package com.dalmeria.inevent.listener;

import java.util.List;

/**
 * Callbacks for when permissions are granted or denied.
 */
public interface PermissionCallbacks {

    /**
     * Each callback gets the request code of the original ask and the permissions it covers.
     */
    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);

    /**
     * Called when nothing had to be asked because every permission was held already.
     */
    void onPermissionsAlreadyGranted(int requestCode, List<String> perms);
}
