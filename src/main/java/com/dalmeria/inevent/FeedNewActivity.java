/*
 * Hosts FeedNewFragment under a toolbar that hides the default title and shows a cancel icon as
 * its up button. The fragment fills in its own title and subtitle through setToolbarTitle and
 * setToolbarSubtitle. As an ActionPermission, the activity hands out one PermissionsManager and
 * routes the system's permission results into it. It also forwards configuration changes to the
 * current fragment.
 */
package com.dalmeria.inevent;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.FeedNewFragment;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;

public class FeedNewActivity extends ToolbarActivity implements ActionPermission {
    /**
     * Request codes for picking, taking a picture, cropping and taking a video. Each must stay
     * unique so the results can be told apart.
     */
    public static final int FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_PICK = 0;
    public static final int FEED_NEW_FRAG_TAKE_PICTURE_REQ_CODE = 1;
    public static final int FEED_NEW_FRAG_ACCESS_STORAGE_REQ_CODE_CROP = 2;
    public static final int FEED_NEW_FRAG_TAKE_VIDEO_REQ_CODE = 3;

    /**
     * There is one manager for the activity's whole life, so a request made through it and the
     * result passed in by onRequestPermissionsResult meet in the same instance.
     */
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_new);

        // The action bar is configured only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, currentFragment = new FeedNewFragment())
                    .commit();
        } else {
            currentFragment = (FeedNewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // Items other than home return false directly instead of going to super.
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return this.permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void setToolbarTitle(String title) {
        // Writes into custom toolbar TextViews, since onCreate hides the action bar's own title.
        TextView mTitle = (TextView) findViewById(R.id.toolbarTitle);
        mTitle.setText(title);
    }

    @Override
    public void setToolbarSubtitle(String subtitle) {
        TextView mSubtitle = (TextView) findViewById(R.id.toolbarSubtitle);
        mSubtitle.setText(subtitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards to currentFragment, which must be set by the time a configuration change
        // arrives.
        currentFragment.onConfigurationChanged(newConfig);
    }
}
