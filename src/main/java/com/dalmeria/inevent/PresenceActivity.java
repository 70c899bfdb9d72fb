/*
 * Hosts a PresenceFragment for the signed-in user's current event; when nobody is signed in it
 * starts SignInActivity and closes. The current event goes into a public field after the sign-in
 * check. The fragment is created only on first launch, and Back and Up both finish with the shared
 * slide transition.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.PresenceFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class PresenceActivity extends ToolbarActivity {

    public Fragment currentFragment = null;
    /**
     * Stays null when nobody is signed in, since it is only assigned after the sign-in check.
     */
    public Event currentEvent = null;


    public static final String PREFS_NAME = "com.dalmeria.inevent";

    protected static final String TAG = "Presence";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if(GlobalContents.getGlobalContents(this).getAuthenticatedUser()==null){
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            currentEvent = GlobalContents.getGlobalContents(this).getCurrentEvent();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // After recreation the fragment manager restores the existing fragment, so adding
            // another would stack a duplicate.
            if (savedInstanceState == null) {
                currentFragment = new PresenceFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, currentFragment).commit();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        // Any menu item other than Up is reported as unhandled, without the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
