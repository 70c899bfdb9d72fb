/*
 * Shows the signed-in user's voucher for the current event as a one-item ticket list.
 * onViewCreated sets up the list and toolbar, then posts a GetVoucherEvent on the default EventBus
 * when both a user and an event are known. Reply events reach this fragment only while it is
 * registered, from onResume to onPause. A successful reply's self object, or on error the voucher
 * JSON cached on the local Person row, is passed to handleJsonVoucher, which builds the ticket
 * entry and installs a fresh adapter. A missing user in memory or in the database posts
 * UnauthorizedEvent instead.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.VoucherActivity;
import com.dalmeria.inevent.adapter.VoucherAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoucherFragment extends Fragment implements InEventFragment {

    /**
     * Assigned in onViewCreated; handleJsonVoucher calls setAdapter on it, so a voucher can only
     * be shown once the view exists.
     */
    private RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voucher, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Vertical, non-reversed list; it only ever holds the single ticket entry built in
        // handleJsonVoucher.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Any ToolbarActivity host gets the voucher tab title, looked up through the company tool.
        if (getActivity() instanceof ToolbarActivity) {
            ToolbarActivity eventActivity = (ToolbarActivity) getActivity();
            EventActivity.screenTabTitle(GlobalContents.getCompanyTool(eventActivity), Tab.Type.VOUCHER, eventActivity);
        }

        // Only a VoucherActivity host shows the up arrow; getSupportActionBar can return null when
        // no action bar is set, hence the check.
        if (getActivity() instanceof VoucherActivity) {
            ToolbarActivity eventActivity = (ToolbarActivity) getActivity();
            ActionBar actionBar = eventActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person authenticatedUser = globalContents.getAuthenticatedUser();
        Event currentEvent = globalContents.getCurrentEvent();
        // Without both a user and an event no request is posted, so the list stays empty and no
        // reply or error event is expected.
        if (authenticatedUser != null && currentEvent != null) {
            EventBus.getDefault().post(new PersonService.GetVoucherEvent(authenticatedUser, currentEvent));
        }
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.VOUCHER;
    }

    @Override
    public void onTabReSelect() {
        // nothing to do
    }

    /**
     * MAIN mode delivers the reply on the UI thread, which the RecyclerView update in
     * handleJsonVoucher needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVoucherEvent(PersonService.GotVoucherEvent ev) {
        // Success needs a non-null response, a non-null body and HTTP 200; any other reply is
        // dropped here without a message.
        if (ev.response != null && ev.response.body() != null && ev.response.code() == 200) {
            // response success, update data
            JsonObject self = ev.response.body().self;
            if (self != null) {
                handleJsonVoucher(self);
            }
        }
    }

    /**
     * Builds one TICKET entry from the voucher object and replaces any earlier list by installing
     * a new adapter, so calling it twice shows only the latest voucher.
     */
    public void handleJsonVoucher(JsonObject self) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        VoucherAdapter.Data ticketData = new VoucherAdapter.Data();
        // Each field goes through getAsString, so a missing key or a JSON null yields an empty
        // string rather than a null or an exception.
        String qrCode = getAsString(self.get("qrCode"));
        String ticketName = getAsString(self.get("ticketName"));
        String ticketEntrance = getAsString(self.get("ticketEntrance"));
        ticketData.type = VoucherAdapter.Data.TYPE.TICKET;
        ticketData.qrCode = qrCode;
        ticketData.ticketName = ticketName;
        ticketData.ticketEntrance = ticketEntrance;
        // The event comes from global state, not from the voucher JSON.
        ticketData.event = globalContents.getCurrentEvent();

        VoucherAdapter voucherAdapter = new VoucherAdapter(globalContents);
        voucherAdapter.setDataList(Collections.singletonList(ticketData));
        recyclerView.setAdapter(voucherAdapter);
    }

    /**
     * Returns "" for a missing or JsonNull element, otherwise Gson's string form; for example
     * {"ticketName": null} gives "". A nested object value would make getAsString throw.
     */
    private String getAsString(JsonElement qrCode1) {
        return qrCode1 != null && !qrCode1.isJsonNull() ? qrCode1.getAsString() : "";
    }

    /**
     * Fallback when the voucher request fails: re-reads the signed-in user from the database and
     * renders its cached voucher JSON if there is one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetVoucherErrorEvent(PersonService.GetVoucherErrorEvent e) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person authenticatedUser = globalContents.getAuthenticatedUser();
        if (authenticatedUser != null) {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(getActivity());
            Dao<Person, Integer> personDao;
            try {
                personDao = dbHelper.getPersonDao();
                // Looks up the stored row by the in-memory user's person ID; a null result means
                // the user is not stored locally and is treated as unauthorized.
                Person user = personDao.queryForId(authenticatedUser.getPersonID());
                if (user != null) {
                    String voucherJson = user.getVoucherJson();
                    if (voucherJson != null) {
                        StringReader r = new StringReader(voucherJson);
                        Gson gson = new Gson();
                        JsonObject jsonObject = gson.fromJson(r, JsonObject.class);
                        // The snackbar tells the user the shown voucher is the cached copy, not a
                        // fresh server reply.
                        SnackbarHelper.make(getView(), getString(R.string.using_local_cache_version));
                        handleJsonVoucher(jsonObject);
                    } else {
                        SnackbarHelper.error(getView(), getString(R.string.get_voucher_error));
                    }
                } else {
                    EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                }
            } catch (SQLException e1) {
                // A database failure gets the same error message as having no cached voucher.
                SnackbarHelper.error(getView(), getString(R.string.get_voucher_error));
            }
        } else {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits reply handling to the resumed
        // state, when getView and recyclerView are in place.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no event is delivered while the fragment is
        // pausing.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }
}
