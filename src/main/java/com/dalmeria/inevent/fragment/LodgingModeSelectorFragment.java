/*
 * Shows a choice screen inside the lodging activity with two buttons, one that asks the host
 * activity to load the rooms screen and one that loads the people screen. The host is cast and
 * stored in onCreate, and the click handlers and the availability check in onViewCreated depend on
 * that having run first. The people button is removed when the host reports no availability.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.R;

public class LodgingModeSelectorFragment extends Fragment {

    private LodgingActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if this fragment is attached to any activity other
        // than LodgingActivity.
        activity = (LodgingActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lodging_mode_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.actionSelectRoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadScreen(LodgingActivity.SCREEN.ROOMS);
            }
        });

        view.findViewById(R.id.actionSelectPerson).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadScreen(LodgingActivity.SCREEN.PEOPLE);
            }
        });

        // GONE rather than INVISIBLE, so the hidden button also takes no layout space.
        if (!activity.hasAvailability) {
            view.findViewById(R.id.actionSelectPerson).setVisibility(View.GONE);
        }
    }
}
