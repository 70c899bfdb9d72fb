/*
 * Entry screen for signing in or joining. onCreate sets up the Facebook helper and GCM
 * registration and configures the toolbar. On a fresh start it puts a JoinFragment into the full
 * container when the company tool uses one-time login, or a SignInFragment into the top of the
 * split layout otherwise. The eventID extra goes to that fragment as an argument and survives
 * recreation through onSaveInstanceState. onActivityResult finishes with result 106 when request
 * code 7 returns. Otherwise it forwards the result to the Facebook helper while facebookLogin is
 * true, or else to the current fragment.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.JoinFragment;
import com.dalmeria.inevent.fragment.SignInFragment;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.sromku.simple.fb.SimpleFacebook;

public class SignInActivity extends ToolbarActivity 
{
	protected static final String       TAG               = "SignIn";
	public static final String          PREFS_NAME        = "com.dalmeria.inevent";
	public Fragment                     currentFragment   = null;
	public SimpleFacebook               mSimpleFacebook   = null;
	public ProgressDialog               dialog            = null;
	/**
	 * 0 when no event was given; buildArguments copies it into the fragment's arguments.
	 */
	private int                         eventID           = 0;
	/**
	 * Public and never assigned in this class. While it is true, onActivityResult sends results to
	 * mSimpleFacebook instead of the fragment.
	 */
	public boolean 						facebookLogin	  = false;
	private GlobalContents				globalContents;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set Layout
		setContentView(R.layout.activity_sign_in);

		mSimpleFacebook = SimpleFacebook.getInstance();
		
		// We need to initialize Google Cloud Messaging stuff
		ConfigureGcm config = ConfigureGcm.getInstance();
		config.make(this);

		// The support action bar can be null when the theme provides none, so it is checked before
		// use.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		setToolbarTitle(getString(R.string.SignIn));
		setToolbarTextVisible(true);

		GlobalContents.setStatusBarColor(this);

		globalContents = GlobalContents.getGlobalContents(getApplicationContext());
		CompanyTool companyTool = GlobalContents.getCompanyTool(this);

		if (savedInstanceState == null) {
			if (getIntent() != null) {
				// This must run before buildArguments below, which reads eventID into the
				// fragment's arguments.
				eventID = getIntent().getIntExtra("eventID", 0);
			}
			
			String tag;

			// Exactly one layout is shown: the single container for JoinFragment, or the split
			// layout with containerTop for SignInFragment.
			if (companyTool.isOneTimeLogin()) {

				currentFragment  = new JoinFragment();
				currentFragment.setArguments(buildArguments());
				tag				 = JoinFragment.TAG;
				
				findViewById(R.id.layoutSplitFragment).setVisibility(View.GONE);				
				findViewById(R.id.container).setVisibility(View.VISIBLE);				
				// Adding the fragment under its TAG lets it be looked up again by tag after
				// recreation.
				getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment, tag).commit();
			} else {

				currentFragment  = new SignInFragment();
				currentFragment.setArguments(buildArguments());
				tag				 = SignInFragment.TAG;
				
				findViewById(R.id.layoutSplitFragment).setVisibility(View.VISIBLE);				
				findViewById(R.id.container).setVisibility(View.GONE);				
				getSupportFragmentManager().beginTransaction().add(R.id.containerTop, currentFragment, tag).commit();
			}
		} else {
			// On recreation the fragment restores itself, so only eventID needs rereading. The
			// saved value is used, not the intent's.
			eventID = savedInstanceState.getInt("eventID", 0);
		}
	}

	private Bundle buildArguments() {
		Bundle arguments = new Bundle();

		arguments.putInt("eventID", eventID);

		return arguments;
	}

	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		outState.putInt("eventID", eventID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bReturn = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Home finishes directly here instead of going through onBackPressed. Any other
				// item returns false without consulting the superclass.
				GlobalContents.slideTransitionFinish(this);
				finish();
				
				bReturn = true;
	
				break;
		}

		return bReturn;
	}

	public void setToolbarTitle(String title) {
		TextView titleTextView = (TextView) findViewById(R.id.toolbarTitle);
		titleTextView.setText(title);
	}

	public void setToolbarSubtitle(String title) {
		TextView titleTextView = (TextView) findViewById(R.id.toolbarSubtitle);
		titleTextView.setText(title);
	}

	public void setToolbarTextVisible(boolean visible) {
		int visibility = (visible) ? View.VISIBLE : View.GONE;

		findViewById(R.id.toolbarTitle).setVisibility(visibility);
		// The subtitle is hidden no matter what visible says; only the title follows the flag.
		findViewById(R.id.toolbarSubtitle).setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result for request code 7, whatever its resultCode, sets fromLogin on the shared
		// contents and closes this screen with result 106.
		if (requestCode == Codes.FOR_LOGIN_LINKEDIN) {
			globalContents.fromLogin = true;

			setResult(Codes.FOR_LOGIN_OK);
			finish();
		} else {
			if (facebookLogin) {
				mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
			} else {
				if (currentFragment != null) {
					currentFragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
}
