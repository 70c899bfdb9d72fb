/*
 * Hosts a RateLeadFragment in the layout's container and hands it the launching intent's extras
 * unchanged as its arguments; with no extras it closes. Both the toolbar's up button and the back
 * key leave through onBackPressed, which plays the slide exit transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.RateLeadFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class RateLeadActivity extends ToolbarActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rate_lead);
    GlobalContents.setStatusBarColor(this);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle(R.string.rate_lead_title);
    }
    // Get bundle
    Bundle extras = getIntent().getExtras();
    // The fragment takes its arguments from these extras, so without them the activity closes.
    if (extras != null) {
      RateLeadFragment rateLeadFragment = new RateLeadFragment();
      rateLeadFragment.setArguments(extras);
      // The fragment is added on the first create only; after recreation the restored one is kept.
      if (savedInstanceState == null) {
        getSupportFragmentManager().beginTransaction().add(R.id.container, rateLeadFragment, RateLeadFragment.TAG).commit();
      }
    } else {
      finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    //noinspection SimplifiableIfStatement
    if (item.getItemId() == android.R.id.home) {
      // Routed through onBackPressed so that up and back share the same exit transition.
      onBackPressed();
      result = true;
    }
    return result;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    GlobalContents.slideTransitionFinish(RateLeadActivity.this);
  }

}
