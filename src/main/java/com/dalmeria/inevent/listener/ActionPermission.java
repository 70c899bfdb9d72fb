/*
 * Contract for objects that can hand back a PermissionsManager when asked.
 */
package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.helper.PermissionsManager;

public interface ActionPermission {
    public PermissionsManager getPermissionManager();
}
