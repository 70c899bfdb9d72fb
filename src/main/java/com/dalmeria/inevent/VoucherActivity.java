/*
 * Shows the user's ticket voucher (VoucherFragment) when the VOUCHER tab is opened from the menu.
 * The fragment titles the screen and shows the Up arrow itself. The fragment is added only on a
 * fresh start, since a recreated activity gets its fragment back from the fragment manager.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.VoucherFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class VoucherActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);

		if (savedInstanceState == null) {
			currentFragment = new VoucherFragment();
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
