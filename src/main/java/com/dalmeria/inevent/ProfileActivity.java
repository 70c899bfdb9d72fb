/*
 * Shows the signed-in user's own profile in a ProfileFragment, and redirects to SignInActivity
 * when nobody is signed in. The fragment is kept in currentFragment, which the fragment's own
 * Facebook link replaces after a successful link. Request code 5 (LinkLinkedInActivity, started
 * by the fragment through this activity) swaps in a new ProfileFragment, as EventActivity does.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class ProfileActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        if (GlobalContents.getGlobalContents(this).getAuthenticatedUser() == null) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment manager restores the fragment after recreation.
        if (savedInstanceState == null) {
            currentFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSimpleFacebook != null)
            mSimpleFacebook.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Codes.FOR_LINKEDIN_LINKAGE) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
            currentFragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
