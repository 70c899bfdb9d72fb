/*
 * First-run tutorial over the event list: hosts a DemoFragment, which places its hint at searchY
 * (the y of MainActivity's search box, passed as the "searchY" extra) and finishes this screen on
 * "I got it".
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalmeria.inevent.fragment.DemoFragment;

public class DemoActivity extends FragmentActivity {

	public int searchY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchY = getIntent().getIntExtra("searchY", 0);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DemoFragment()).commit();
		}
	}
}
