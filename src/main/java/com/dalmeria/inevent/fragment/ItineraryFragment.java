/*
 * Shows the signed-in user's itinerary message inside a toolbar-hosting activity. When the view is
 * created it titles the action bar with the company's tab text for "itinerary", fills the text
 * view from the authenticated user and hides the event screen's floating buttons. On resume it
 * syncs the bottom bar to this fragment's tab.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;

public class ItineraryFragment extends Fragment implements InEventFragment {

    private ToolbarActivity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for onViewCreated; the cast requires the host to be a ToolbarActivity and throws
        // ClassCastException otherwise.
        activity  = (ToolbarActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_itinerary, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The title comes from the company tool's tab text for the "itinerary" key, which also
        // receives the localized itineraryTitle string as its second argument.
        activity.getSupportActionBar().setTitle(GlobalContents.getCompanyTool(getActivity()).getTabText("itinerary",getString(R.string.itineraryTitle)));

        TextView itinerary = (TextView) view.findViewById(R.id.itinerary);
        itinerary.setText(GlobalContents.getGlobalContents(activity).getAuthenticatedUser().getMessage());
        GlobalContents.getGlobalContents(getActivity());
        // Only EventActivity hosts carry the floating buttons, and each one is null-checked
        // because either may be absent.
        if (getActivity() instanceof EventActivity) {
            EventActivity eventActivity = (EventActivity) getActivity();

            if(eventActivity.fab != null) eventActivity.fab.setVisibility(View.GONE);
            if(eventActivity.fabWheel != null) eventActivity.fabWheel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final ToolbarActivity mainActivity = (ToolbarActivity) getActivity();
        if(mainActivity instanceof EventActivity) {
            // Tab selection is posted to the main looper 200 ms later instead of running at once;
            // the runnable captures mainActivity as a final local.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        // getType() supplies ITINERARY's tab id, so the bottom bar highlights this
                        // fragment's entry.
                        if(eventActivity.bottomBar != null) eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onTabReSelect() {

    }

    @Override
    public Tab.Type getType() {
        // Identifies this fragment's tab; onResume uses it to pick the bottom-bar entry.
        return Tab.Type.ITINERARY;
    }

}
