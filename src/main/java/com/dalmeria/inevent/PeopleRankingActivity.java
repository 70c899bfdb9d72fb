/*
 * Shows PeopleRankingFragment under a title from the company tool's "ranking" tab text. It logs a
 * "screen/ranking" tracking entry when created and sends the tracking data when destroyed.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.Date;

public class PeopleRankingActivity extends ToolbarActivity{
    
    public Tracking tracking;    
    public Event currentEvent;
    public Person currentPerson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);
        
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();       
        
        // getTabText also receives the Ranking string resource as its second argument.
        getSupportActionBar().setTitle(GlobalContents.getCompanyTool(this).getTabText("ranking", getString(R.string.Ranking)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
         // The tracking entry uses the person's ID when one is set; otherwise it uses 0.
         if(currentPerson != null) {
             tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/ranking", currentPerson.getPersonID(), (new Date()).getTime()));
         } else {        
             tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/ranking", 0, (new Date()).getTime()));
         }
        
        // The fragment is added only on a first start, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            currentFragment = new PeopleRankingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the tracking entries queued during this screen's life.
        tracking.dispatch();        
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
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
