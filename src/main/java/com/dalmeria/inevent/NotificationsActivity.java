/*
 * Hosts NotificationsFragment, passing on the dialog flag and message when the activity was opened
 * with DIALOG_EXTRA. Leaving an activity opened that way also starts EventActivity. Tracking data
 * is sent when the activity is destroyed.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class NotificationsActivity extends ToolbarActivity{
    
    public static final String DIALOG_EXTRA = "DIALOG_EXTRA";
    public static final String DIALOG_EXTRA_MSG = "DIALOG_EXTRA_MSG";

    protected static final String      TAG        = "NotificationsActivity";
    public static final String             PREFS_NAME = "com.dalmeria.inevent";
    public Fragment currentFragment = null;
    public Tracking tracking;
    public GlobalContents globalContents;
    public Event currentEvent;
    public Person currentPerson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);                        
        
        setContentView(R.layout.activity_with_fragment);
        
        globalContents = GlobalContents.getGlobalContents(this);                        
        
        currentEvent = globalContents.getCurrentEvent();        
        currentPerson = globalContents.getAuthenticatedUser();
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Tracking runs only when a user is signed in.
        if(currentPerson != null) {
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/notifications", currentPerson.getPersonID(), (new Date()).getTime()));
        }               
        
        // The fragment is added only on a first start; after recreation the fragment manager
        // restores it with its arguments.
        if (savedInstanceState == null) {            
            currentFragment = new NotificationsFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();            
            
            // Arguments are attached only when the flag is true, so the fragment gets no Bundle in
            // a normal launch.
            if(getIntent() != null && getIntent().getBooleanExtra(DIALOG_EXTRA, false)) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(DIALOG_EXTRA, getIntent().getBooleanExtra(DIALOG_EXTRA, false));     
                bundle.putString(DIALOG_EXTRA_MSG, getIntent().getStringExtra(DIALOG_EXTRA_MSG));
                currentFragment.setArguments(bundle);               
            }
            
            fragmentTransaction.add(R.id.container, currentFragment).commit();
            
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the queued tracking data once the screen is gone.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        
        // After an activity opened with the dialog flag is finished, EventActivity is started;
        // NEW_TASK with CLEAR_TOP lets it start from the application context and brings an
        // existing instance to the top.
        if(getIntent().getBooleanExtra(DIALOG_EXTRA, false)) {
            Intent intent = new Intent(getApplicationContext(), EventActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);                       
            
        }
        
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
                onBackPressed();
                return true;                
        }
        return super.onOptionsItemSelected(item);
    }      
}
