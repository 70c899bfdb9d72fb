/*
 * Hosts LectureNewFragment in the shared activity_with_fragment layout for a signed-in user, and
 * redirects to SignInActivity otherwise. It uses the support fragment manager and adds the
 * fragment only on a fresh start, leaving recreation to the fragment manager.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureNewFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class LectureNewActivity extends ToolbarActivity
{
    protected static final String TAG = "LectureNew";
    public static final String PREFS_NAME = "com.dalmeria.inevent";
    public Fragment currentFragment = null;
    public Event currentEvent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        // A signed-out user is sent to sign in and this screen closes, so currentEvent stays null.
        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null)
        {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            currentEvent = GlobalContents.getGlobalContents(this).getCurrentEvent();
            // The up arrow is enabled only when GlobalContents.oldAsShit() returns true. Otherwise
            // no home button is shown, and the android.R.id.home case below is not reached from
            // the toolbar.
            if (GlobalContents.oldAsShit())
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            if (savedInstanceState == null)
            {
                currentFragment = new LectureNewFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Back and up both end here, so the screen always leaves with the same slide animation.
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
