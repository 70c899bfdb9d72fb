/*
 * Hosts a QuizAddFragment for the signed-in user's current event; when nobody is signed in it
 * sends the user to SignInActivity and closes. The event is read from GlobalContents after the
 * sign-in check. The fragment is added only on first creation, so a recreated activity keeps the
 * restored one.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuizAddFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class QuizAddActivity extends ToolbarActivity {

    public Fragment currentFragment = null;
    public Event currentEvent = null;

    public static final String PREFS_NAME = "com.dalmeria.inevent";

    protected static final String TAG = "Quiz";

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

            // Skipped on recreation, because the fragment manager has already restored the
            // previous fragment into the container.
            if (savedInstanceState == null) {
                currentFragment = new QuizAddFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, currentFragment).commit();
            }
        }
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back finishes with the shared slide exit transition.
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
        // Menu items other than Up fall through to false instead of to the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



}
