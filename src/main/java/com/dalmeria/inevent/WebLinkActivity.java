/*
 * Shows a LINK tab opened from the menu: WebLinkFragment with the extras "title" and "link".
 * Back first closes a full-screen web video, then walks the page history back, and only then
 * leaves, as EventActivity does for the same fragment.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class WebLinkActivity extends ToolbarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_with_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			currentFragment = WebLinkFragment.setupInstanceWithTitleAndLink(
					getIntent().getStringExtra("title"), getIntent().getStringExtra("link"));
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		WebLinkFragment f = (WebLinkFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		if (f != null && f.webview != null) {
			if (f.webChromeFullScreenClient.mCustomViewContainer != null) {
				f.webChromeFullScreenClient.onHideCustomView();
				return;
			} else if (f.webview.canGoBack()) {
				f.webview.goBack();
				return;
			}
		}
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			GlobalContents.slideTransitionFinish(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
