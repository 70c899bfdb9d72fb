/*
 * Shows one lodging with its occupants and lets the signed-in user join it, confirm an invitation
 * to it, or leave it. When opened, the fragment first shows the copy of the lodging cached in the
 * local ORMLite table, keyed by an ID from saved state or the intent, and then posts a
 * LodgingEvent on the EventBus; the reply replaces the lodging, writes it back to the table and
 * rebuilds the list. Joining, confirming and leaving each post a request tagged with this class's
 * name, and the matching reply handler ignores replies with another tag. The fields lodging, menu,
 * buttonAction and progressDialog are shared by these handlers. The options menu can be created
 * before or after the list is built, so both onCreateOptionsMenu and populateView set whether the
 * leave item is visible.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingInnerAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingInnerFragment extends Fragment {

    /**
     * Null until it is read from the table or from a server reply; populateView, populateAdapter
     * and the join and confirm handlers dereference it without a check.
     */
    private Lodging lodging;
    private Person user;

    private GlobalContents globalContents;
    private LodgingInnerAdapter lodgingInnerAdapter;
    /**
     * Null until onCreateOptionsMenu runs, so every use below checks it first.
     */
    private Menu menu;
    private TextView buttonAction;
    private boolean reload = false;
    /**
     * When true, the action button sends an invitation confirmation instead of a join request, and
     * it stays visible even when the lodging is full.
     */
    private boolean invited = false;
    /**
     * Shared by setLoading and buildProgressDialog; buildProgressDialog overwrites it with a new
     * dialog each time it is called.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(getActivity());
        user = globalContents.getAuthenticatedUser();
        setHasOptionsMenu(true);

        // With the "reload" extra set, the cached row is skipped and nothing is shown until the
        // server replies.
        reload = getActivity().getIntent().getBooleanExtra("reload", false);
        invited = getActivity().getIntent().getBooleanExtra("invited", false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lodging_inner, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Registration comes before reloadLodging posts its request, so the reply cannot arrive
        // before this fragment is listening.
        EventBusHelper.register(EventBus.getDefault(), this);

        if(reload){
            reloadLodging();
        } else {

            // This may call finish() when no ID or no cached row exists; the screen then stops
            // here.
            loadLodgingFromState(savedInstanceState);
            if(getActivity().isFinishing()){
                return;
            }

            if(lodging != null){
                populateView();
            }

            // The cached copy is only a first display; it is still refreshed from the server.
            reloadLodging();
        }
    }

    /**
     * Rebuilds the adapter and RecyclerView on each call; the divider decoration is added only
     * once per view.
     */
    private void populateView(){

        /** Get Fragment's view **/
        View v = getView();

        /** Check wheter it was created to avoid exception **/
        if(v!=null){

            ((ToolbarActivity)getActivity()).getSupportActionBar().setTitle(lodging.getName());

            // A new adapter on every call, so a reload drops any entry added locally by
            // onLodgingBindSuccess.
            lodgingInnerAdapter = new LodgingInnerAdapter();
            /** Get RecyclerView and its Layout Manager **/
            RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());

            /** Configure RecyclerView **/
            if (recyclerView.getAdapter() == null) {
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, R.drawable.divider));
            }
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(lodgingInnerAdapter);

            /** Action to be taken when each item is clicked **/
            lodgingInnerAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingInnerAdapter.ViewHolder>() {
                @Override
                public void onItemClick(View view, LodgingInnerAdapter.ViewHolder viewholder) {
                    Intent intent;
                    // If the person clicked is the authenticated user, go to ProfileActivity
                    if (viewholder.person.getPersonID() == globalContents.getAuthenticatedUser().getPersonID()) {
                        intent = new Intent(getActivity(), ProfileActivity.class);
                    } else {
                        // If the person clicked isn't the authenticated user, pass the ID to the PersonActivity
                        intent = new Intent(getActivity(), PersonActivity.class);
                        // Read as "personID" by PersonActivity; the user's own profile needs no
                        // ID.
                        intent.putExtra("personID", viewholder.person.getPersonID());
                    }
                    // Open the selected profile
                    getActivity().startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());

                }
            });
            // Must come after the adapter is created above, because populateAdapter fills
            // lodgingInnerAdapter.
            populateAdapter();

            buttonAction = (TextView)v.findViewById(R.id.buttonAction);

            // The leave item starts hidden and is shown again below only for an enrolled user.
            if(menu != null){
                menu.findItem(R.id.action_dismiss).setVisible(false);
            }

            if(lodging.isEnrolled()){
                buttonAction.setVisibility(View.GONE);
                if(menu != null) {
                    menu.findItem(R.id.action_dismiss).setVisible(true);
                }
            } else {
                // A full lodging hides the button unless the user was invited: capacity 4 with 4
                // subscriptions hides it, but the same numbers with invited set show it.
                if(lodging.getCapacity() <= lodging.getSubscriptions() && !invited) {
                    buttonAction.setVisibility(View.GONE);
                } else {
                    buttonAction.setVisibility(View.VISIBLE);
                }
            }

            buttonAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Which request the button sends is fixed by the invited extra read in
                    // onCreate.
                    if(!invited){
                        handleBind();
                    } else {
                        handleInviteConfirm();
                    }
                }
            });
        }
    }

    /**
     * Parses the lodging's people string as a JSON array and builds one row per element, marking
     * it confirmed only when its "confirmed" field equals 1; for example {"confirmed":0} gives an
     * unconfirmed row. The whole list in the adapter is replaced, so it needs lodging and
     * lodgingInnerAdapter to be set first.
     */
    public void populateAdapter(){
        List<LodgingInnerAdapter.Data> data = new ArrayList<LodgingInnerAdapter.Data>();
        JsonArray jsonPeople;

        jsonPeople = new JsonParser().parse(lodging.getPeople()).getAsJsonArray();

        for (int i = 0; i < jsonPeople.size(); i++){
            Person person = new Person(jsonPeople.get(i).getAsJsonObject());
            data.add(new LodgingInnerAdapter.Data(person, jsonPeople.get(i).getAsJsonObject().get("confirmed").getAsInt() == 1));
        }

        lodgingInnerAdapter.setDataList(data);
    }

    @Override
    public void onDestroyView() {
        // Registered for the life of the view, so replies that arrive while paused are still
        // delivered to this fragment.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroyView();
    }

    private void reloadLodging() {
        // An intent without "lodgingID" yields -1, and the screen closes without a request.
        int lodgingID = getActivity().getIntent().getIntExtra("lodgingID", -1);
        if(lodgingID == -1){
            getActivity().finish();
        } else {
            // The reply arrives in loadedLodging, or as a LodgingErrorEvent on failure.
            EventBus.getDefault().post(new LodgingService.LodgingEvent(user.getTokenID(), lodgingID));
            setLoading(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadedLodging(LodgingService.LodgingResultEvent ev){
        setLoading(false);
        if (ev.response.body() == null || !ev.response.isSuccessful()) {
            SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
            getActivity().finish();
        } else {
            lodging = new Lodging(ev.response.body().self);
            lodging.saveToBD(getActivity());
            populateView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void loadLodgingError(LodgingService.LodgingErrorEvent ev){
        setLoading(false);
        SnackbarHelper.make(getView(), R.string.snackbar_text_network_error);
        getActivity().finish();
    }

    /**
     * Makes a new dialog each time, so dismissProgressDialog closes only the newest one.
     */
    private void buildProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgressDialog(){
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    private void handleBind(){
        buildProgressDialog();
        // The class name is sent as the source so that only this fragment's handler acts on the
        // reply.
        EventBus.getDefault().post(new LodgingService.LodgingBindEvent(globalContents.getAuthenticatedUser().getTokenID(), lodging.getLodgingID(), this.getClass().getName()));
    }

    private void handleInviteConfirm(){
        buildProgressDialog();
        EventBus.getDefault().post(new LodgingService.LodgingInviteConfirmEvent(globalContents.getAuthenticatedUser().getTokenID(), lodging.getLodgingID(), this.getClass().getName()));
    }

    private void handleDismiss(){
        buildProgressDialog();
        EventBus.getDefault().post(new LodgingService.LodgingDismissEvent(globalContents.getAuthenticatedUser().getTokenID(), lodging.getLodgingID(), this.getClass().getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingBindSuccess(LodgingService.LodgingBindSuccessEvent ev) {
        if(ev.source.equals(this.getClass().getName())) {
            if (ev.response.isSuccessful()) {
                SnackbarHelper.success(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_success_generic);
                // The host activity's caller receives RESULT_OK when that activity finishes.
                getActivity().setResult(Activity.RESULT_OK);
                reloadLodging();

                lodgingInnerAdapter.addAuthenticatedUser(globalContents.getAuthenticatedUser());

                buttonAction.setVisibility(View.GONE);
                if(menu != null) {
                    menu.findItem(R.id.action_dismiss).setVisible(true);
                }

            } else {
                if (ev.response.code() == 406) {
                    SnackbarHelper.error(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_already_enrolled_lodging);
                } else if(ev.response.code() == 409) {
                    SnackbarHelper.error(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_lodging_full);
                } else {
                    SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
                }
            }
            dismissProgressDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingInviteConfirmSuccess(LodgingService.LodgingInviteConfirmSuccessEvent ev) {
        if(ev.source.equals(this.getClass().getName())) {
            if (ev.response.isSuccessful()) {
                SnackbarHelper.success(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_success_generic);
                reloadLodging();

                buttonAction.setVisibility(View.GONE);
                if(menu != null) {
                    menu.findItem(R.id.action_dismiss).setVisible(true);
                }

            } else {
                if (ev.response.code() == 406) {
                    SnackbarHelper.error(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_already_enrolled_lodging);
                } else if(ev.response.code() == 409) {
                    SnackbarHelper.error(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_lodging_full);
                } else {
                    SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
                }
            }
            dismissProgressDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingDismissSuccess(LodgingService.LodgingDismissSuccessEvent ev) {
        if(ev.source.equals(this.getClass().getName())) {
            if (ev.response.isSuccessful()) {
                SnackbarHelper.success(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_success_generic);
                if(lodging != null) {
                    lodging.setEnrolled(false);
                    lodging.saveToBD(getActivity());
                }

                reloadLodging();

                buttonAction.setVisibility(View.VISIBLE);
                if(menu != null) {
                    menu.findItem(R.id.action_dismiss).setVisible(false);
                }


            } else {
                SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
            }
            dismissProgressDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLodgingError(LodgingService.LodgingErrorEvent ev) {
        dismissProgressDialog();
        SnackbarHelper.make(((ToolbarActivity) getActivity()).coordinatorLayout, R.string.snackbar_text_network_error);
    }

    /**
     * Takes the ID from saved state first, then from the intent, with -1 meaning absent. No ID, a
     * query exception or a missing row all call finish(), and lodging is left null in each case.
     */
    private void loadLodgingFromState(Bundle savedInstanceState) {
        int lodgingID = -1;
        if (savedInstanceState != null) {
            lodgingID = savedInstanceState.getInt("lodgingID", -1);
        }
        if (lodgingID == -1 && getActivity().getIntent() != null) {
            lodgingID = getActivity().getIntent().getIntExtra("lodgingID", -1);
        }

        if(lodgingID == -1) {
            getActivity().finish();
        } else {
            try {
                Dao<Lodging, Integer> lodgingDao = ContentHelper.getDbHelper(getActivity()).getLodgingDao();
                lodging = lodgingDao.queryForId(lodgingID);
            } catch (Exception e) {
                getActivity().finish();
            }
            if(lodging == null){
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_lodging_inner, menu);

        this.menu = menu;

        if(lodging == null || !lodging.isEnrolled()){
            this.menu.findItem(R.id.action_dismiss).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_dismiss) {
            // Leaving needs no confirmation; the request is sent at once.
            handleDismiss();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Creates the dialog lazily and reuses whichever dialog the field holds, including one made by
     * buildProgressDialog.
     */
    public void setLoading(boolean loading) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if (loading) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }
}
