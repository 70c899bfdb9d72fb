/*
 * Lists the event's people by engagement (PeopleRankingAdapter: picture, name and a bar with the
 * percentage). Each resume and each pull asks PersonService for the first ranking page
 * (LoadPeopleRankingListEvent → analytics.get) and shows the PeopleRankingListEvent that answers;
 * a failed answer shows a network error. Hosted by EventActivity's RANKING tab and by
 * PeopleRankingActivity.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PeopleRankingAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.dinuscxj.refresh.RecyclerRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PeopleRankingFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, InEventFragment {

    private RecyclerView recyclerView;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private PeopleRankingAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_people_ranking, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);

        adapter = new PeopleRankingAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        onRefresh();

        if (getActivity() instanceof EventActivity) {
            final EventActivity activity = (EventActivity) getActivity();
            // Selects this tab in the bottom bar once the activity has set it up.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.bottomBar != null)
                        activity.bottomBar.selectTabWithId2(getType().getTabId());
                }
            }, 200);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        pullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person user = globalContents.getAuthenticatedUser();
        if (user != null) {
            pullToRefreshLayout.setRefreshing(true);
            EventBus.getDefault().post(new PersonService.LoadPeopleRankingListEvent(user, globalContents.getCurrentEvent(), "1"));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleRankingList(PersonService.PeopleRankingListEvent ev) {
        pullToRefreshLayout.setRefreshing(false);
        if (ev.response.body() != null)
            adapter.setDataList(ev.response.body());
        else
            SnackbarHelper.make(recyclerView, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonError(PersonService.PersonErrorEvent ev) {
        pullToRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onTabReSelect() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.RANKING;
    }
}
