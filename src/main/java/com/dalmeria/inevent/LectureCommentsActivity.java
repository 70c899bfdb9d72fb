/*
 * Hosts the lecture forum fragment for the signed-in user, and sends anyone not signed in to
 * SignInActivity before closing itself. The fragment is a framework android.app.Fragment placed
 * with getFragmentManager(), not the support manager. It is added only on a fresh start, because
 * the manager restores it after recreation.
 */
package com.dalmeria.inevent;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.LectureCommentsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class LectureCommentsActivity extends ToolbarActivity
{
    protected static final String TAG = "Comments";

    public static final String PREFS_NAME = "com.dalmeria.inevent";
    public Fragment currentFragment = null;
    public Event currentEvent = null;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);

        if (globalContents.getAuthenticatedUser() == null)
        {
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        }
        else
        {
            currentEvent = globalContents.getCurrentEvent();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (savedInstanceState == null)
            {
                currentFragment = new LectureCommentsFragment();
                getFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
            }
        }

        // This sits outside the if/else, so the title is applied even on the redirect path, right
        // after finish().
        getSupportActionBar().setTitle(R.string.LectureForum);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out transition is applied after the back navigation has finished the activity.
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
            // The up arrow reuses onBackPressed for the same transition. Other items return false,
            // so they are not consumed here.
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
