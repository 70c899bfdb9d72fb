/*
 * Shows the password recovery form fragment for a token id taken from the launching intent. It
 * closes at once if the intent, its extras or a non-empty TOKEN_ID_EXTRA is missing; only that one
 * value is copied into the fragment's arguments.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.RecoveryPasswordFormFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class RecoveryPasswordFormActivity extends ToolbarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_recovery_password);

    if ((getIntent() == null) || (getIntent().getExtras() == null)) {
      finish();
    } else {
      String tokenID = getIntent().getExtras().getString("TOKEN_ID_EXTRA");
      // A null or empty token closes the activity. The action bar is still set up below, because
      // finish does not return from onCreate.
      if ((tokenID == null) || (tokenID.isEmpty())) {
        finish();
      } else if (savedInstanceState == null) {
        RecoveryPasswordFormFragment forgotPasswordFormFragment = new RecoveryPasswordFormFragment();
        Bundle bundle = new Bundle();
        // Add Token ID
        bundle.putString("TOKEN_ID_EXTRA", tokenID);
        forgotPasswordFormFragment.setArguments(bundle);
        // Added on the first create only; after recreation the restored fragment is kept.
        // commitAllowingStateLoss lets the commit go ahead even after state has been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.container, forgotPasswordFormFragment, RecoveryPasswordFormFragment.TAG).commitAllowingStateLoss();
      }
    }


    // Start with no title.
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayShowTitleEnabled(false);
    }



  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case android.R.id.home:
        // Up starts the slide transition and then finishes directly, without going through
        // onBackPressed.
        GlobalContents.slideTransitionFinish(this);
        finish();
        result = true;
        break;
    }
    return result;
  }

}
