/*
 * Shows the gamification leaderboard for the current event and authenticated user in a
 * pull-to-refresh list. A LoadGamificationLeaderboard request is posted when the view is created,
 * on each pull-to-refresh, and in onResume when an earlier load was cut off. The loaded or error
 * handler turns the response into adapter rows or shows a snackbar. Either way it then clears both
 * the progress dialog and the refresh spinner. Bus registration runs from onResume to onStop, and
 * onStop records an unfinished dialog-visible load in reloadOnResume.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.GamingPodiumAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamingPodiumFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener {
    public static final String TAG = "GamingPodiumFragment";
    /**
     * Both are read once in onCreate and sent with every leaderboard request.
     */
    @NonNull private Person user;
    @NonNull private Event event;

    @Nullable private RecyclerRefreshLayout pullToRefreshLayout;
    @NonNull private GamingPodiumAdapter gamingPodiumAdapter;
    private ProgressDialog progressDialogLoading;
    /**
     * Set in onStop when the loading dialog was still showing, and cleared when onResume sends the
     * request again.
     */
    private boolean reloadOnResume;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        this.event = globalContents.getCurrentEvent();
        this.user = globalContents.getAuthenticatedUser();
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gaming_podium, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new adapter is made for each view; rows arrive later through setDataList.
        gamingPodiumAdapter = new GamingPodiumAdapter(getActivity());

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(gamingPodiumAdapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The toolbar in this fragment's own layout becomes the action bar, with the up arrow
        // shown and the title hidden.
        if (getActivity() instanceof ToolbarActivity){
            final ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

            toolbarActivity.setSupportActionBar(toolbar);
            if (toolbarActivity.getSupportActionBar() != null) {
                toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        // The request is posted before the dialog is shown. The dialog is created anew each time
        // the view is created.
        EventBus.getDefault().post(new GamingService.LoadGamificationLeaderboard(user, event));

        progressDialogLoading = new ProgressDialog(getContext());
        progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
        progressDialogLoading.show();

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamificationLeaderboardLoaded(GamingService.GamificationLeaderboardLoaded e){
        // Rows are built only when there is an event, the code is 200 and the body is non-null;
        // anything else shows the network error snackbar.
        if (e != null && e.response.code() == 200 && e.response.body() != null) {
            final List<JsonResponse> jsonResponse = e.response.body();
            final List<GamingPodiumAdapter.Data> dataList = new ArrayList<>();

            // Entries with a null self are skipped, but i is their position in the full response.
            // So if entry 1 is skipped, the rows carry indexes 0 and 2.
            for (int i = 0; i < jsonResponse.size(); i++){
                if (jsonResponse.get(i).self != null){
                    final JsonObject jsonObject = jsonResponse.get(i).self.getAsJsonObject();
                    String name = "";
                    String headline = "";
                    Long points = null;
                    String profileImage = "";
                    // A missing or JSON-null field leaves its default: an empty string, or null
                    // for points.
                    if (jsonObject.has("name") && !jsonObject.get("name").isJsonNull())
                        name = jsonObject.get("name").getAsString();
                    if (jsonObject.has("points") && !jsonObject.get("points").isJsonNull())
                        points = jsonObject.get("points").getAsLong();
                    if (jsonObject.has("image") && !jsonObject.get("image").isJsonNull())
                        profileImage = jsonObject.get("image").getAsString();
                    if (jsonObject.has("headline") && !jsonObject.get("headline").isJsonNull())
                        headline = jsonObject.get("headline").getAsString();
                    GamingPodiumAdapter.Data data = new GamingPodiumAdapter.Data(name, headline, points, i, profileImage);
                    dataList.add(data);
                }
            }
            // Replaces the whole list, so a refresh never appends duplicates.
            gamingPodiumAdapter.setDataList(dataList);
        } else {
            SnackbarHelper.error(getView(), R.string.toastNetworkError);
        }

        // Both loading indicators are cleared on success and on failure alike.
        if (progressDialogLoading != null && progressDialogLoading.isShowing())
            progressDialogLoading.dismiss();
        pullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadGamificationLeaderboardError(GamingService.LoadGamificationLeaderboardError e){
        SnackbarHelper.error(getView(), R.string.toastNetworkError);

        if (progressDialogLoading != null && progressDialogLoading.isShowing())
            progressDialogLoading.dismiss();
        pullToRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        // The dialog exists once onViewCreated has run, so a cut-off load is resent with the
        // dialog shown again.
        if (reloadOnResume && progressDialogLoading != null) {
            reloadOnResume = false;
            progressDialogLoading.show();
            EventBus.getDefault().post(new GamingService.LoadGamificationLeaderboard(user, event));
        }
    }

    @Override
    public void onStop() {
        // Only loads with the dialog visible are remembered; a cut-off pull-to-refresh load is not
        // resent.
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
            reloadOnResume = true;
        }
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onStop();
    }

    @Override
    public void onRefresh() {
        refresh(true);
    }

    /**
     * Passing false would post the request without the spinner; the only caller passes true.
     */
    private void refresh(boolean refreshAnimation){
        if (refreshAnimation)
            pullToRefreshLayout.setRefreshing(true);

        EventBus.getDefault().post(new GamingService.LoadGamificationLeaderboard(user, event));
    }
}
