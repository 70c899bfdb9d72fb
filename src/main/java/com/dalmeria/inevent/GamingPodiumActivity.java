/*
 * Toolbar screen that hosts the gaming podium fragment; the home and back actions both close it
 * through a slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.GamingPodiumFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class GamingPodiumActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_fragment_container);

        // Added under the literal tag GamingPodiumFragment on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new GamingPodiumFragment(), "GamingPodiumFragment")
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

            // Home is routed to onBackPressed, so both exits share the same transition.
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
        // super finishes the activity first, then the slide exit animation is applied.
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }
}
