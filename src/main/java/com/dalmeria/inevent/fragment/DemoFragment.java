package com.dalmeria.inevent.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.DemoActivity;
import com.dalmeria.inevent.R;

public class DemoFragment extends Fragment {

	private View rootView = null;
	private DemoActivity mainActivity = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setHasOptionsMenu(true);
	}

	@Override @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast throws if the host is not a DemoActivity.
		mainActivity = (DemoActivity)getActivity();
		rootView = inflater.inflate(R.layout.fragment_profile_events_demo, container, false);
		
		TextView search = (TextView)rootView.findViewById(R.id.search);
		Button iGotIt = (Button)rootView.findViewById(R.id.buttonIGotIt);
		
		Log.d("Y", mainActivity.searchY+"");
		// Puts the label 20 pixels above the host's searchY; for example, a searchY of 300 gives
		// 280. setY needs API 11, hence the TargetApi annotation.
		search.setY(mainActivity.searchY-20);
		
		iGotIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mainActivity.finish();
				
			}
		});
		
		return rootView;
	}
}
