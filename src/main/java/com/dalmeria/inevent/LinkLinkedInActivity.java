/*
 * Links the signed-in user's LinkedIn account (started for result, request code 5, by
 * ProfileFragment). It asks LinkedInService for the member's authorization; LinkedIn cannot be
 * reached here, so the service answers LinkedInUnavailableEvent, which is shown and closes the
 * screen with RESULT_CANCELED.
 */
package com.dalmeria.inevent;

import android.os.Bundle;

import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LinkedInService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LinkLinkedInActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        getSupportActionBar().setTitle(R.string.linkAccount);

        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new LinkedInService.LinkedInAuthEvent());
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkedInUnavailable(LinkedInService.LinkedInUnavailableEvent ev) {
        ToastHelper.make(R.string.people_linkedin_unavailable, this);
        setResult(RESULT_CANCELED);
        finish();
    }
}
