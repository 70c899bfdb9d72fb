/*
 * Shows the lodging introduction by adding LodgingIntroductionFragment to the container on the
 * first creation; after a recreation the restored fragment is kept.
 */
package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.fragment.LodgingIntroductionFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class LodgingIntroductionActivity extends ToolbarActivity {

    private LodgingIntroductionActivity self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lodging_introduction);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
            .add(R.id.container, new LodgingIntroductionFragment())
            .commit();
        }
    }
}
