/*
 * Hosts ProfileEditFragment, which saves the signed-in user's profile and then finishes this
 * activity. As an ActionPermission it hands the fragment's picture helper one PermissionsManager
 * (camera and storage) and routes the system's permission results into it.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileEditFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

public class ProfileEditActivity extends ToolbarActivity implements ActionPermission {

    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        // The fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            currentFragment = new ProfileEditFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
