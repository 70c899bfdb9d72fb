/*
 * Hosts PeopleSingleFragment and always ends with RESULT_OK, whether the user leaves with back or
 * with the home button.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.fragment.PeopleSingleFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

@SuppressLint("NewApi")
public class PeopleSelectorActivity extends ToolbarActivity{
    
    @Override
    public void onBackPressed() {
        // The result is always OK, so the caller cannot tell a selection from a plain exit by
        // result code alone.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_with_fragment);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        PeopleSingleFragment peopleSingleFragment = new PeopleSingleFragment();
        // replace() clears the container first, but it runs on every onCreate, recreation
        // included.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, peopleSingleFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;                
        }
        // Items other than home are reported as unhandled without calling super.
        return false;
    }
}
