/*
 * Hosts a QuizResultFragment for the signed-in user's current event, and redirects to
 * SignInActivity when nobody is signed in. Its finish always sets result code 6 first. So any
 * close that goes through finish, including the sign-in redirect, sends that code to a caller that
 * started this screen for a result.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.QuizResultFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class QuizResultActivity extends ToolbarActivity {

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

            // A fresh fragment is added only on first creation; after recreation the restored one
            // stays in the container.
            if (savedInstanceState == null) {
                currentFragment = new QuizResultFragment();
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
    public void finish(){
        // setResult must come before super.finish, because the result has to be set before the
        // activity finishes for the caller to receive it.
        setResult(6);
        super.finish();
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
        // Menu items other than Up are reported as unhandled, without the superclass.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



}
