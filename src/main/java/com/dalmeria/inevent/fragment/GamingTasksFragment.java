/*
 * Lists the current event's gamification tasks, loading them from the network through
 * GamingService events and falling back to the local database. A successful reply is shown at once
 * and posted as SaveGamingTasksToDB, which the bus delivers on a background thread to upsert each
 * task. A failed reply or error event posts LoadGamingTasksFromDB, which queries the tasks by
 * eventID and posts them back as GamingTasksLoadedFromDB for display. The fragment listens only
 * between onResume and onPause, and reloadOnResume repeats a load interrupted by a pause. Tapping
 * a row opens the detail screen with the task's ID, and staff users get a ranking menu.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.GamingPodiumActivity;
import com.dalmeria.inevent.GamingTaskDetailActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.GamingTaskAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.GamingService;
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamingTasksFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, InEventFragment {
    @NonNull public static final String TAG = GamingTasksFragment.class.getName();

    /**
     * Created in onViewCreated; the network and database paths both fill it through
     * loadGamingTasksToList.
     */
    private GamingTaskAdapter gamingTaskAdapter;
    private RecyclerView recyclerView;
    private RecyclerRefreshLayout pullToRefreshLayout;
    private Event event;
    private Person user;
    private ProgressDialog progressDialogLoading;
    /**
     * Set in onPause only when the loading dialog was still showing, meaning a reply was still
     * pending; onResume clears it when it sends the request again.
     */
    private boolean reloadOnResume;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gaming_tasks, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Set Adapter
        gamingTaskAdapter = new GamingTaskAdapter(onItemClick(), getActivity());

        TextView gamingHint = (TextView) view.findViewById(R.id.gamingHint);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        pullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);
        pullToRefreshLayout.setOnRefreshListener(this);

        if (user.isStaff(getActivity())) {
            gamingHint.setText(R.string.challenges_hint_staff);
        } else {
            gamingHint.setText(R.string.challenges_hint_user);
        }

        //Set layout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.setAdapter(gamingTaskAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Only a GamingActivity host gets this layout's toolbar. Any other host hides the app bar,
        // and inside EventActivity the activity's own title is set from the tab text keyed
        // "gamification", with the Missions string passed along.
        if (getActivity() instanceof GamingActivity) {
            final ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

            toolbarActivity.setSupportActionBar(toolbar);

            if (toolbarActivity.getSupportActionBar() != null) {
                toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        } else {
            view.findViewById(R.id.appbar).setVisibility(View.GONE);

            if (getActivity() instanceof EventActivity) {
                ((EventActivity) getActivity()).getSupportActionBar().setTitle(GlobalContents.getCompanyTool(getActivity()).getTabText("gamification", getString(R.string.Missions)));
            }
        }

        EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));

        // Dismissed by either reply handler, or by onPause, which then schedules a reload.
        progressDialogLoading = new ProgressDialog(getContext());
        progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
        progressDialogLoading.show();
    }


    /**
     * The cast assumes the adapter only creates GamingTaskAdapter.ViewHolder. The task ID goes
     * under the key that GamingTaskDetailFragment reads with getInt.
     */
    BaseRecyclerAdapter.OnClickListener onItemClick() {
        return new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                GamingTaskAdapter.ViewHolder viewHolder1 = (GamingTaskAdapter.ViewHolder) viewHolder;
                int gamificationID = viewHolder1.data.gamificationTask.getGamificationID();

                Intent intent = new Intent(getActivity(), GamingTaskDetailActivity.class);
                intent.putExtra(GamingTaskDetailFragment.GAMIFICATION_ID, gamificationID);

                startActivity(intent);
            }
        };
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTasksLoaded(final GamingService.GamingTasksLoaded e) {
        // Success needs a non-null event, HTTP 200 and a body; anything else falls back to the
        // database copy. Both branches end by closing the dialog and stopping the pull-to-refresh
        // spinner.
        if (e != null && e.response.code() == HttpURLConnection.HTTP_OK && e.response.body() != null) {
            final List<GamificationTask> gamificationTasks = e.response.body();
            // Saving is handed to the ASYNC handler so the database writes run off the main thread
            // while the same list is shown right away.
            EventBus.getDefault().post(new SaveGamingTasksToDB(gamificationTasks));

            loadGamingTasksToList(gamificationTasks);
        } else {
            SnackbarHelper.error(getView(), R.string.toastNetworkError);
            //loading from database
            EventBus.getDefault().post(new LoadGamingTasksFromDB());
        }

        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
        pullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTasksLoadError(final GamingService.LoadGamingTaskError e) {
        SnackbarHelper.error(getView(), R.string.toastNetworkError);

        //loading from database
        EventBus.getDefault().post(new LoadGamingTasksFromDB());

        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
        pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs on a background thread, where the fragment may already be detached, hence the activity
     * check. Tasks are upserted in list order, and because the catch sits outside the loop, the
     * first SQLException skips all tasks after it.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSaveGamingTasksToDB(final SaveGamingTasksToDB e) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
            if (dbHelper != null) {
                try {
                    if (e.gamificationTasks != null) {
                        Dao<GamificationTask, Integer> gamificationDao = dbHelper.getGamificationDao();

                        for (int i = 0; i < e.gamificationTasks.size(); i++) {
                            GamificationTask gamificationTask = e.gamificationTasks.get(i);
                            gamificationDao.createOrUpdate(gamificationTask);
                        }
                    }
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Queries only rows whose "eventID" column equals the current event's ID, then posts the
     * result instead of showing it directly. With no current event, nothing is loaded or shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadGamingTasksFromDB(final LoadGamingTasksFromDB loadGamingTasksFromDB) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
            if (dbHelper != null) {
                try {
                    if (event != null) {
                        Dao<GamificationTask, Integer> gamificationDao = dbHelper.getGamificationDao();
                        List<GamificationTask> gamificationTasks = gamificationDao.queryBuilder().where().eq("eventID", event.getEventID()).query();

                        EventBus.getDefault().post(new GamingTasksLoadedFromDB(gamificationTasks));
                    }
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTasksLoadedFromDB(final GamingTasksLoadedFromDB gamingTasksLoadedFromDB) {
        if (gamingTasksLoadedFromDB.gamificationTasks != null) {
            loadGamingTasksToList(gamingTasksLoadedFromDB.gamificationTasks);
        }
    }

    /**
     * Wraps each task in adapter data in the same order and replaces the adapter's whole list; an
     * empty list clears it.
     */
    public void loadGamingTasksToList(@NonNull final List<GamificationTask> gamificationTasks) {
        final List<GamingTaskAdapter.Data> dataList = new ArrayList<>();

        for (int i = 0; i < gamificationTasks.size(); i++) {
            GamificationTask gamificationTask = gamificationTasks.get(i);

            dataList.add(new GamingTaskAdapter.Data(gamificationTask));
        }
        gamingTaskAdapter.setDataList(dataList);
    }

    @Override public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so replies that arrive while paused are lost;
        // reloadOnResume makes up for that.
        EventBusHelper.register(EventBus.getDefault(), this);

        // The dialog exists only after onViewCreated, so a reload is sent only once the view has
        // been set up.
        if (reloadOnResume && progressDialogLoading != null) {
            reloadOnResume = false;
            progressDialogLoading.show();
            EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));
        }

        final ToolbarActivity mainActivity = (ToolbarActivity) getActivity();

        if(mainActivity instanceof EventActivity) {
            // Selects the gamification tab in EventActivity's bottom bar after a 200 ms delay on
            // the main looper, skipping it if the bottom bar is null.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null && ((EventActivity) mainActivity).bottomBar != null) {
                        ((EventActivity) mainActivity).bottomBar.selectTabWithId2(getType().getTabId());
                    }
                }
            }, 200);
        }
    }

    @Override public void onPause() {
        // A showing dialog means a load is still pending; its reply would be missed once
        // unregistered, so a reload is flagged.
        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
            reloadOnResume = true;
        }
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Staff only: any visible items are cleared before this menu is inflated, and for others
        // the menu is left as it is.
        if(user != null && getActivity() != null && user.isStaff(getActivity())) {
            if (menu.hasVisibleItems()) {
                menu.clear();
            }

            inflater.inflate(R.menu.gaming_tasks_menu, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;
        // Only the ranking item is handled; any other item returns false so normal menu handling
        // goes on.
        switch (item.getItemId()) {
            case R.id.ranking:
                intent = new Intent(getActivity(), GamingPodiumActivity.class);
                startActivity(intent);
                result = true;
                break;
        }
        return result;
    }

    @Override public void onRefresh() {
        refresh(true);
    }

    /**
     * loud shows the pull-to-refresh spinner, which onGamingTasksLoaded or onGamingTasksLoadError
     * turns off.
     */
    private void refresh(boolean loud) {
        if (loud) {
            pullToRefreshLayout.setRefreshing(true);
        }

        EventBus.getDefault().post(new GamingService.LoadGamingTasks(user, event));
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.GAMIFICATION;
    }

    /**
     * recyclerView is null until the view is created, so a reselect before then does nothing.
     */
    @Override public void onTabReSelect() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Private event types, so only this fragment can post them; each is routed by its class to the
     * matching handler.
     */
    private static class LoadGamingTasksFromDB {}

    private static class GamingTasksLoadedFromDB {
        final List<GamificationTask> gamificationTasks;

        GamingTasksLoadedFromDB(List<GamificationTask> gamificationTasks) {
            this.gamificationTasks = gamificationTasks;
        }
    }

    private static class SaveGamingTasksToDB {
        final List<GamificationTask> gamificationTasks;

        SaveGamingTasksToDB(List<GamificationTask> gamificationTasks) {
            this.gamificationTasks = gamificationTasks;
        }
    }

}
