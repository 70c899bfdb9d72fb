/*
 * Toolbar screen that shows one gamification task, passing the gamificationID extra into its
 * fragment; the home and back actions both close it with a slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.GamingTaskDetailFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class GamingTaskDetailActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_container);

        // Defaults to -1 when the launching intent has no gamificationID; the value is forwarded
        // unchanged.
        int gamificationID = getIntent().getIntExtra("gamificationID", -1);

        // Packed into the fragment's arguments under the same key it arrived with.
        Bundle bundle = new Bundle();
        bundle.putInt("gamificationID", gamificationID);

        GamingTaskDetailFragment gamingTaskDetailFragment = new GamingTaskDetailFragment();
        gamingTaskDetailFragment.setArguments(bundle);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, gamingTaskDetailFragment, GamingTaskDetailFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // Home behaves like back, so both paths run the slide transition.
            case android.R.id.home: {
                onBackPressed();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity before the slide exit animation is applied.
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }
}
