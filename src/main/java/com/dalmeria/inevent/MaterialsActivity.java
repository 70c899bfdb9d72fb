/*
 * Lists materials in a MaterialsFragment: those of the lecture whose ID comes in the "lectureID"
 * extra (kept in the public currentLecture, which the fragment reads), or with no extra those of
 * the current event. The fragment is added only on a fresh start, and back and toolbar home finish
 * with the slide transition.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.sql.SQLException;

public class MaterialsActivity extends ToolbarActivity
{
	public Lecture currentLecture = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, which restores the fragment that reads it.
		int lectureID = getIntent().getIntExtra("lectureID", -1);
		if (lectureID != -1) {
			try {
				currentLecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(lectureID);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			currentFragment = new MaterialsFragment();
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
