/*
 * Shows the people directory (NetworkingFragment with its chat, people and favorite tabs) for the
 * signed-in user, and redirects to SignInActivity otherwise. The layout gives the tab strip and
 * the floating filter button that the fragment drives. As an ActionPermission it hands the
 * fragment one PermissionsManager (contact sync asks for READ_CONTACTS) and routes the system's
 * permission results into it.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

public class NetworkingActivity extends ToolbarActivity implements ActionPermission {

    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment_and_tabs);

        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The layout's second, wheel-style button is not used on this screen.
        findViewById(R.id.fab2).setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            currentFragment = new NetworkingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
