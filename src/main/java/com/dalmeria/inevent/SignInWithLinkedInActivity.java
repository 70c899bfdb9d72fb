/*
 * Signs in with LinkedIn for SignInActivity, which starts it for result (request code 7). It asks
 * LinkedInService for the member's profile; the LinkedIn stand-in answers that LinkedIn cannot be
 * reached, so this screen says so and finishes with RESULT_CANCELED.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LinkedInService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInWithLinkedInActivity extends ToolbarActivity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		progressDialog = ProgressDialog.show(this, "", getString(R.string.signInProgress), true);
		// Registered before asking, so the answer cannot arrive unheard.
		EventBusHelper.register(EventBus.getDefault(), this);
		EventBus.getDefault().post(new LinkedInService.LinkedInAuthEvent());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLinkedInUnavailable(LinkedInService.LinkedInUnavailableEvent ev) {
		progressDialog.dismiss();
		ToastHelper.make(R.string.signin_linkedin_unavailable, this);
		finish();
	}

	@Override
	protected void onDestroy() {
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onDestroy();
	}
}
