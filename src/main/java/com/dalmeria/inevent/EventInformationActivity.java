/*
 * Shows the current event's information (EventInformationFragment) when the EVENT tab is opened
 * from the menu. The fragment titles the screen; the fragment is added only on a fresh start, since
 * a recreated activity gets its fragment back from the fragment manager.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class EventInformationActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			currentFragment = new EventInformationFragment();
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
