/*
 * Shows one gamification task and the people who completed it, and lets the user submit the task.
 * onViewCreated looks the task up in the local database by the integer ID in the fragment
 * arguments and draws its title, description, button and tags from its done and confirmed flags.
 * It then posts LoadGamingTaskPersons on the default EventBus, and the submit button posts
 * BindGamingTask; the @Subscribe handlers take the replies on the main thread.
 * currentGamificationTask is the shared state, and when the lookup fails it stays null, so no view
 * fields are bound and no request is posted.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.SimplePictureTextAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.GamingService;
import com.j256.ormlite.dao.Dao;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GamingTaskDetailFragment extends Fragment {
    @NonNull public static final String TAG = GamingTaskDetailFragment.class.getName();

    /**
     * Argument key read with getInt and a default of -1, so a caller must store an int under it;
     * GamingTasksFragment puts the task ID into its intent under this key.
     */
    @NonNull public static final String GAMIFICATION_ID = "gamificationID";

    /**
     * Null until onViewCreated finds the row; it is drawn by parseGamingTaskAndUserType and sent
     * with BindGamingTask.
     */
    private GamificationTask currentGamificationTask;
    /**
     * Used only as a non-null guard before a successful submit is saved locally.
     */
    private Event event;
    /**
     * Sent as the acting user with both the persons request and the submit request.
     */
    private Person user;
    private MaterialProgressBar progressBar;
    private RecyclerView recyclerView;
    private Button btnSubmit;
    private LinearLayout pointsTag;
    private LinearLayout statusTag;
    private TextView personEmptyState;
    /**
     * Created anew on each submit click and dismissed by whichever binding reply arrives.
     */
    private ProgressDialog progressDialogLoading;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Registering here, before onViewCreated posts its request, means the reply cannot arrive
        // before this fragment listens; onDestroy removes it.
        EventBusHelper.register(EventBus.getDefault(), this);

        final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gaming_task_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            final Dao<GamificationTask, Integer> gamificationDao = ContentHelper.getDbHelper(getActivity()).getGamificationDao();
            // Look up the task passed in the arguments from the local database
            if(getArguments() != null){
                // -1 marks a missing key. Only this branch returns early and skips the toolbar; a
                // null row or missing arguments still fall through to the toolbar setup.
                Integer gamificationID = getArguments().getInt(GAMIFICATION_ID, -1);
                if (gamificationID == -1) {
                    ToastHelper.make(R.string.toastNetworkError, getActivity());
                    return;
                } else {
                    // queryForId gives null when no row has this ID, which leaves
                    // currentGamificationTask null.
                    final GamificationTask gamificationTask = gamificationDao.queryForId(gamificationID);
                    if (gamificationTask != null) {
                        currentGamificationTask = gamificationTask;
                    } else {
                        ToastHelper.make(R.string.toastNetworkError, getActivity());
                    }
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, getActivity());
            }
        } catch (SQLException e1) {
            // A database failure also leaves currentGamificationTask null, so only the toolbar is
            // set up below.
            e1.printStackTrace();
            ToastHelper.make(R.string.toastNetworkError, getActivity());
        }

        // The layout's toolbar becomes the action bar only when the host is a ToolbarActivity; it
        // shows the up arrow and hides the title.
        if (getActivity() instanceof ToolbarActivity) {
            final ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

            toolbarActivity.setSupportActionBar(toolbar);

            if (toolbarActivity.getSupportActionBar() != null) {
                toolbarActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                toolbarActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }

        // Every view field is bound only inside this block, so the handlers below see null views
        // when no task was found.
        if(currentGamificationTask != null) {

            btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
            pointsTag = (LinearLayout) view.findViewById(R.id.pointsTag);
            statusTag = (LinearLayout) view.findViewById(R.id.statusTag);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            personEmptyState = (TextView) view.findViewById(R.id.personEmptyState);
            progressBar = (MaterialProgressBar) view.findViewById(R.id.progressBar);
            TextView taskTitle = (TextView) view.findViewById(R.id.taskTitle);
            TextView taskDescription = (TextView) view.findViewById(R.id.taskDescription);

            taskTitle.setText(currentGamificationTask.getName());
            taskDescription.setText(currentGamificationTask.getDescription());

            final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

            // Read again from GlobalContents; a null user makes parseGamingTaskAndUserType hide
            // the status tag.
            final Person authenticatedUser = globalContents.getAuthenticatedUser();

            parseGamingTaskAndUserType(btnSubmit, pointsTag, statusTag, personEmptyState, authenticatedUser);

            // The spinner shown here is hidden by onLoadTaskPersonLoaded or onLoadTaskPersonError,
            // whichever arrives.
            progressBar.setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new GamingService.LoadGamingTaskPersons(user, currentGamificationTask, "confirmed"));
        }
    }

    /**
     * Sets the button from the task flags, with confirmed checked before done: done=true,
     * confirmed=true gives "completed" in green with no listener; done=true, confirmed=false gives
     * "waiting approval" in the disabled colour; done=false gives "submit" with a click listener.
     * The status tag needs both flags for "completed", so confirmed=true with done=false shows a
     * completed button but a pending tag. It runs again after a successful submit, so every branch
     * resets the text and listener.
     */
    public void parseGamingTaskAndUserType(Button btnSubmit, LinearLayout pointsTag, LinearLayout statusTag, TextView personEmptyState, Person authenticatedUser) {

        // Resets the default colour first because this method runs again after binding; only the
        // confirmed and done branches override it.
        btnSubmit.setBackgroundColor(getResources().getColor(R.color.textHeader));

        if (currentGamificationTask.isConfirmed()) { // User Confirmed
            btnSubmit.setText(R.string.completed);
            btnSubmit.setBackgroundColor(getResources().getColor(R.color.infoBoxGreen));
            // Clearing the listener stops a finished or pending task from being submitted again.
            btnSubmit.setOnClickListener(null);
        } else if (currentGamificationTask.isDone()) { // User Done
            btnSubmit.setText(R.string.waiting_approval);
            btnSubmit.setBackgroundColor(getResources().getColor(R.color.textDisabled));
            btnSubmit.setOnClickListener(null);
        } else { // Not done yet
            btnSubmit.setText(R.string.submit);
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog stays up until onGamingTaskBinded or onGamingTaskBindedError
                    // dismisses it.
                    progressDialogLoading = new ProgressDialog(getContext());
                    progressDialogLoading.setMessage(getString(R.string.progress_please_wait));
                    progressDialogLoading.show();

                    EventBus.getDefault().post(new GamingService.BindGamingTask(user, currentGamificationTask));
                }
            });
        }

        btnSubmit.setVisibility(View.VISIBLE);

        // Points are shown as their decimal string, for example 50 becomes "50".
        GamingActivity.createTag(pointsTag, R.string.md_star, String.valueOf(currentGamificationTask.getPoints()));

        if (authenticatedUser != null) {
            personEmptyState.setText(R.string.no_one_had_completed_that_task_yet_be_first);

            if (currentGamificationTask.isDone() && currentGamificationTask.isConfirmed()) {
                GamingActivity.createTag(statusTag, R.string.md_check, getString(R.string.completed));
            } else if (currentGamificationTask.isDone()) {
                GamingActivity.createTag(statusTag, R.string.md_chevron_right, getString(R.string.sent));
            } else {
                GamingActivity.createTag(statusTag, R.string.md_refresh, getString(R.string.pending));
            }
        } else {
            statusTag.setVisibility(View.GONE);
        }
    }

    /**
     * On HTTP 200 it marks the task in the event as done with the current time in milliseconds,
     * redraws the button and tags, and upserts the row. Any other code shows the network error
     * snackbar. The success snackbar appears even when the activity, helper or event is null or
     * the save throws. The dialog is dismissed in every case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTaskBinded(final GamingService.GamingTaskBinded e) {
        if (e.response.code() == HttpURLConnection.HTTP_OK) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                DatabaseHelper dbHelper = ContentHelper.getDbHelper(activity);
                if (dbHelper != null) {
                    try {
                        // With no current event, the task is neither marked nor saved, yet the
                        // success snackbar below still shows.
                        if (event != null) {
                            Dao<GamificationTask, Integer> gamificationDao = dbHelper.getGamificationDao();
                            e.gamificationTask.setDone(true);
                            e.gamificationTask.setDateDone(System.currentTimeMillis());

                            final GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

                            final Person authenticatedUser = globalContents.getAuthenticatedUser();

                            // The redraw reads currentGamificationTask, so it reflects setDone
                            // only when the event carries that same instance. It also runs before
                            // the save, so the screen updates even if createOrUpdate throws.
                            parseGamingTaskAndUserType(btnSubmit, pointsTag, statusTag, personEmptyState, authenticatedUser);

                            gamificationDao.createOrUpdate(e.gamificationTask);
                        }
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            SnackbarHelper.success(getView(), R.string.toastSyncronized);
        } else {
            SnackbarHelper.error(getView(), R.string.toastNetworkError);
        }

        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
    }

    /**
     * Failure raised as its own event rather than as a non-200 reply; it shows the same error and
     * closes the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGamingTaskBindedError(final GamingService.GamingTaskBindedError e) {
        SnackbarHelper.error(getView(), R.string.toastNetworkError);

        if (progressDialogLoading != null && progressDialogLoading.isShowing()) {
            progressDialogLoading.dismiss();
        }
    }

    /**
     * On HTTP 200 with a non-empty body, it maps each person to a name and image row in order and
     * installs a new adapter each time. An empty body shows the empty-state text set in
     * parseGamingTaskAndUserType instead. A non-200 code or null body leaves the list as it was.
     * The spinner is hidden in all three cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadTaskPersonLoaded(final GamingService.LoadTaskPersonLoaded e) {
        if (e.personList.code() == HttpURLConnection.HTTP_OK && e.personList.body() != null) {
            if (!e.personList.body().isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                personEmptyState.setVisibility(View.GONE);

                final List<SimplePictureTextAdapter.Data> dataList = new ArrayList<>();

                for (int i = 0; i < e.personList.body().size(); i++) {
                    final Person person = e.personList.body().get(i);
                    dataList.add(new SimplePictureTextAdapter.Data(person.getName(), person.getImage()));
                }

                final SimplePictureTextAdapter simplePictureTextAdapter = new SimplePictureTextAdapter(getActivity(), true);
                // Takes a colour resource ID, not a resolved colour value.
                simplePictureTextAdapter.setItemBackgroundColor(R.color.textareaGray);
                simplePictureTextAdapter.setDataList(dataList);

                recyclerView.setAdapter(simplePictureTextAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            } else {
                recyclerView.setVisibility(View.GONE);
                personEmptyState.setVisibility(View.VISIBLE);
            }
        }

        // progressBar is bound only when the task was found, so it may be null here.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadTaskPersonError(final GamingService.LoadTaskPersonError e) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

    }

    @Override public void onResume() {
        super.onResume();
        // Events are received between onCreate and onDestroy, so replies that arrive while
        // paused are still handled.
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
        // Matches the registration in onCreate, so replies keep arriving while the fragment is
        // stopped but still exists.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

}
