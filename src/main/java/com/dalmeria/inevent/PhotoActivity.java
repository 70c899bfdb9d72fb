/*
 * Shows the event photo gallery in a PhotoFragment for the signed-in user, and redirects to
 * SignInActivity otherwise. The toolbar title comes from the company tool's "photo" tab text, with
 * the Gallery string passed as the second argument.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class PhotoActivity extends ToolbarActivity {

    protected static final String TAG = "Photo";
    private GlobalContents globalContents;
    public Person user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);

        this.user = globalContents.getAuthenticatedUser();  /** Usuário Logado */
        // With no signed-in user, sign-in starts and this screen finishes so that Back does not
        // return to it.
        if(this.user==null){
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            getSupportActionBar().setTitle(GlobalContents.getCompanyTool(this).getTabText("photo",getString(R.string.Gallery)));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Added only on first creation, because the fragment manager restores it after
            // recreation and adding again would stack a second copy.
            if (savedInstanceState == null) {
                currentFragment = new PhotoFragment();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up acts like Back, including the slide transition; every other item goes to the
            // superclass.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
