/*
 * Shows the current event: its cover, name, dates and place, filled as the event cards of the
 * event list are. It titles the action bar with the company's tab text for "event" and, inside
 * EventActivity, syncs the bottom bar to the EVENT tab on resume.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;

public class EventInformationFragment extends Fragment implements InEventFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_information, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ToolbarActivity activity = (ToolbarActivity) getActivity();
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(GlobalContents.getCompanyTool(activity).getTabText("event", getString(R.string.eventInformation)));
        }

        GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
        Event event = globalContents.getCurrentEvent();
        if (event != null) {
            EventsAdapter.eventBinder(event,
                    (TextView) view.findViewById(R.id.imageLocation),
                    (TextView) view.findViewById(R.id.textEventPlace),
                    (TextView) view.findViewById(R.id.textEventName),
                    (TextView) view.findViewById(R.id.textEventDuration),
                    (ImageView) view.findViewById(R.id.imageEventCover),
                    globalContents);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof EventActivity) {
            final EventActivity eventActivity = (EventActivity) getActivity();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (eventActivity.bottomBar != null) {
                        eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onTabReSelect() {
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.EVENT;
    }
}
