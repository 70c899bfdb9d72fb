/*
 * Lists the lodging entries for the current event in a pull-to-refresh RecyclerView and opens a
 * detail activity when one is tapped. On resume it registers on the default EventBus and then
 * either posts a network list request tagged with this class name or fills the list from the local
 * ORMLite table. A successful result replaces the table contents and the adapter data, then posts
 * a save event that is handled on a background thread. An error event falls back to the database
 * when nothing is shown yet. Registration lasts from onResume to onPause, so results posted while
 * paused do not reach this fragment.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingInnerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.view.DividerItemDecoration;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingRoomsFragment extends Fragment implements
        RecyclerRefreshLayout.OnRefreshListener,
        InEventFragment {

    /**
     * Request code for the detail screen; a RESULT_OK reply with this code closes the host
     * activity in onActivityResult.
     */
    public static final int REQ_ENROLLED = 12;
    private GlobalContents globalContents;
    private Context appContext;

    // Adapter
    private LodgingAdapter lodgingAdapter;

    // View
    private RecyclerRefreshLayout pullToRefreshLayout;
    private RecyclerView recyclerView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        appContext = getActivity().getApplicationContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lodging, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Get activity
        final ToolbarActivity mainActivity = (ToolbarActivity) getActivity();
        EventActivity.screenTabTitle(GlobalContents.getCompanyTool(mainActivity),
                Tab.Type.LODGING, mainActivity);

        // Adapter
        lodgingAdapter = new LodgingAdapter();

        // View
        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);

        // RecyclerView
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(lodgingAdapter);

        // Set adapter listeners
        lodgingAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, LodgingAdapter.ViewHolder viewHolder) {
                // Start screen
                Intent intent = new Intent(getActivity(), LodgingInnerActivity.class);
                intent.putExtra("lodgingID", viewHolder.lodging.getLodgingID());
                // Started from the fragment, so the reply is routed back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQ_ENROLLED);
            }
        });

        // Get global content
        globalContents = GlobalContents.getGlobalContents(mainActivity);

        // Only under EventActivity the content gets 50 dip of bottom padding, converted to pixels;
        // other hosts keep the layout's padding, and a layout without layoutContent is skipped.
        if (getActivity() instanceof EventActivity) {
            View viewGroup = view.findViewById(R.id.layoutContent);
            if (viewGroup != null) {
                viewGroup.setPadding(0,0,0,globalContents.dipToPixels(50f));
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Register event bus
        EventBusHelper.register(EventBus.getDefault(), this);

        // Check if has to update
        if (UpdateManager.shouldUpdate("lodging",  getActivity())) {
            onRefresh();
        } else {
            // Load from banco
            onLodgingLoadFromDB();
        }

        final ToolbarActivity mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity) {
            // Delays tab selection by 200 ms on the main looper; the null check skips it when the
            // bottom bar is not set.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null) {
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                        }
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister event bus
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLodgingList(LodgingService.LodgingListResultEvent ev) {
        // Each result carries the class name of its requester, as passed in onRefresh; results
        // meant for other screens are ignored here.
        if (ev.source.equals(getClass().getName())) {
            // Only HTTP 200 with a body counts as success; any other code shows the network error
            // snackbar.
            if (ev.response.code() == 200 && ev.response.body() != null) {
                // List of lodges
                List<Lodging> lodgings = ev.response.body();
                // An empty download leaves both the table and the adapter unchanged, so the
                // previous data stays shown.
                if (!lodgings.isEmpty()) {
                    // Clear db
                    try {
                        // Debug
                        Log.d(LodgingRoomsFragment.class.getName(), "Downloaded " + lodgings.size() + " cleaning database");

                        // Clean database
                        DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
                        // Deletes all lodging rows so the table holds only the new download; a
                        // SQLException is only printed and the update goes on.
                        dh.getLodgingDao().deleteBuilder().delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    // Add to adapter
                    lodgingAdapter.setDataList(lodgings);

                    // Save to database
                    EventBus.getDefault().post(new LodgingSaveDBEvent(lodgings));
                }
            } else {
                // Failed to load
                SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
            }

            // Finish refresh
            if (pullToRefreshLayout != null) {
                // The spinner is stopped for every result addressed to this screen, success or
                // failure.
                pullToRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Unlike the list result, this handler checks no source, so an error from any requester stops
     * the spinner and shows the snackbar here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLodgingError(LodgingService.LodgingErrorEvent ev) {
        // Finish refresh
        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }

        // Failed to load
        SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);

        // It's necessary load from bd
        if (lodgingAdapter.getItemCount()==0) {
            onLodgingLoadFromDB();
        }
    }

    /**
     * Runs off the main thread; it uses the application context, which stays valid if the fragment
     * detaches before the save finishes.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingSave(LodgingSaveDBEvent ev) {
        // Each downloaded row is saved through its own saveToBD with the application context.
        for(Lodging lodging :ev.lodgingList) {
            lodging.saveToBD(appContext);
        }
    }

    /**
     * Reads every stored lodging row and replaces the adapter data; on SQLException the adapter
     * keeps what it had. It runs on the caller's thread, which is the main thread from onResume
     * and from the error handler.
     */
    public void onLodgingLoadFromDB() {
        try {
            Dao<Lodging, Integer> lodgingDao = ContentHelper.getDbHelper(getActivity()).getLodgingDao();
            List<Lodging> lodgingList = lodgingDao.queryForAll();
            lodgingAdapter.setDataList(lodgingList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Shows the spinner before posting; the result or error handler clears it. The request
        // carries the user's token, the current event ID and this class name as its source.
        pullToRefreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new LodgingService.LodgingListEvent(globalContents.getAuthenticatedUser().getTokenID(), globalContents.getCurrentEvent().getEventID(), getClass().getName()));
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.LODGING;
    }

    @Override
    public void onTabReSelect() {
        if(recyclerView != null) {
            // Scrolls back to the top when the already selected tab is selected again.
            recyclerView.smoothScrollToPosition(0);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and non-OK results are ignored.
        if (requestCode == REQ_ENROLLED && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    /**
     * Carries the downloaded list from the main-thread result handler to the background saver; the
     * constructor keeps the reference it is given without copying it.
     */
    public static class LodgingSaveDBEvent {

        List<Lodging> lodgingList;

        public LodgingSaveDBEvent(List<Lodging> lodgingList) {
            this.lodgingList = lodgingList;
        }
    }

}
