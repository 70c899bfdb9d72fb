/*
 * Decides which lodging screen to show for the current event and user, and hands off to
 * LodgingInnerActivity once an enrollment is known. onCreate first checks the local database for
 * an enrolled lodging. If there is none, it asks the server for the user's enrollment, then for
 * pending invites, then for the room list. Each request is posted on the default EventBus and
 * answered by a matching @Subscribe handler in this class. lodgingList, inviteList, selectedPerson
 * and the shared progress dialog carry state between these steps, and the handlers only receive
 * events between onResume and onPause.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.LodgingInvitesFragment;
import com.dalmeria.inevent.fragment.LodgingModeSelectorFragment;
import com.dalmeria.inevent.fragment.LodgingRoomsFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.LodgingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingActivity extends ToolbarActivity {
    protected static final String TAG = "LodgingActivity";
    public final static String PREFS_NAME = "com.dalmeria.inevent";

    /**
     * Created lazily by setLoading and then reused, so every show or hide call acts on this one
     * dialog.
     */
    private ProgressDialog progressDialog = null;

    public GlobalContents globalContents;
    public Person user;
    public Event event;
    public Fragment currentFragment = null;

    /**
     * Filled in onLodgingInvitesLoaded before the INVITES screen is loaded.
     */
    public List<Lodging> inviteList;
    /**
     * First filled from the local database in verifyEnrollmentOffline, then replaced by the server
     * list in onLodgingListLoaded; checkAvailability and doSaveLodgingAsync both iterate it.
     */
    private List<Lodging> lodgingList;
    /**
     * Set when an invite dialog is opened; while it is non-null, onLodgingListLoaded sends the
     * invite instead of showing the selector.
     */
    private Person selectedPerson;
    private Lodging selectedLodging;

    /**
     * Set to true by checkAvailability once any room has at least two free places; nothing in this
     * class sets it back to false.
     */
    public boolean hasAvailability = false;

    /**
     * Screen last passed to loadScreen; onBackPressed reads it to step back from ROOMS or PEOPLE
     * to SELECTOR.
     */
    private SCREEN screen;
    public enum SCREEN {
        INVITES,
        SELECTOR,
        ROOMS,
        PEOPLE
    }

    public Tracking tracking;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_lodging);

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        if(this.getSupportActionBar() != null){
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if(user != null) {
            // A screen view is recorded only when an authenticated user exists.
            Tracking.Data data = new Tracking.Data(event.getEventID(), "screen/lodging", user.getPersonID(), new Date().getTime());
            tracking.track(data);
        }

        // A locally stored enrollment has already started LodgingInnerActivity and finished this
        // activity, so the server check must not run as well.
        if (verifyEnrollmentOffline()) {
            return;
        }

        // The server's answer arrives in onEnrollmentVerify.
        verifyEnrollmentOnline();

    }

    /**
     * Builds a new fragment for the given screen and sets the toolbar texts. The subtitle comes
     * from CompanyTool.getTabText keyed by "lodging", with the string resource passed as its
     * fallback argument. A fresh instance is created on every call, so returning to a screen does
     * not reuse the earlier fragment's state.
     */
    public void loadScreen(SCREEN screen) {
        this.screen = screen;

        Fragment fragment = null;
        CompanyTool companyTool = GlobalContents.getCompanyTool(this);
        switch(screen) {
            case INVITES:
                fragment = new LodgingInvitesFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_invites));
                setToolbarSubtitle(companyTool.getTabText("lodging", getString(R.string.lodging_toolbar_subtitle)));
                break;
            case SELECTOR:
                fragment = new LodgingModeSelectorFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_selector));
                setToolbarSubtitle(companyTool.getTabText("lodging", getString(R.string.lodging_toolbar_subtitle)));
                break;
            case ROOMS:
                fragment = new LodgingRoomsFragment();
                setToolbarTitle(getString(R.string.lodging_toolbar_title_rooms));
                setToolbarSubtitle(companyTool.getTabText("lodging", getString(R.string.lodging_toolbar_subtitle)));
                break;
            case PEOPLE:
                // PEOPLE reuses NetworkingFragment, created through its factory with the flags
                // false and true.
                fragment = NetworkingFragment.instantiate(false, true);
                setToolbarTitle(getString(R.string.lodging_toolbar_title_people));
                setToolbarSubtitle(companyTool.getTabText("lodging", getString(R.string.lodging_toolbar_subtitle)));
                break;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The fragment is replaced without being added to the back stack, so the system back
        // button does not pop it; onBackPressed steps back from ROOMS and PEOPLE itself.
        ft.replace(R.id.container, fragment);
        ft.commit();

        currentFragment = fragment;
    }

    /**
     * Asks the user to confirm inviting person to share a room. selectedPerson is stored before
     * the dialog opens so that, if the room list must be fetched first, onLodgingListLoaded can
     * finish the invite. Choosing No leaves selectedPerson set.
     */
    public void loadSelectionRoomForPerson(final Person person) {

        this.selectedPerson = person;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_lodging_invite_title)
                .setMessage(String.format(getString(R.string.dialog_lodging_invite_message), person.getName()))
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Check if the lodging list is available for the event
                        if(lodgingList == null || lodgingList.size() == 0) {
                            // With no rooms known yet, the list is fetched first and the invite
                            // continues in onLodgingListLoaded.
                            loadRooms();
                            return;
                        }

                        doSelectRoomForPerson();

                    }
                })
                .setNegativeButton(R.string.buttonNo, null);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shows the progress dialog and requests the user's invites. onLodgingInvitesLoaded either
     * dismisses the dialog or passes on to loadRooms with the dialog still open.
     */
    private void lookupForInvites() {
        setLoading(true);
        EventBus.getDefault().post(new LodgingService.LodgingInvitesEvent(user.getTokenID(), event.getEventID(), this.getClass().getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingInvitesLoaded(LodgingService.LodgingInvitesResultEvent ev) {

        // Each result carries the class name of the code that posted the request; replies meant
        // for another screen are ignored.
        if(!ev.source.equals(this.getClass().getName())) {
            return;
        }

        // On a failed or empty response the selector is shown anyway, and checkAvailability works
        // on whatever lodgingList already holds from the local database.
        if(ev.response.body() == null || !ev.response.isSuccessful()) { // Problema com o servidor!
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            checkAvailability();
            loadScreen(SCREEN.SELECTOR);
            setLoading(false);
            return;
        }

        inviteList = ev.response.body();

        // When there are no invites, the flow moves straight on to the room list and the progress
        // dialog stays open until onLodgingListLoaded closes it.
        if(inviteList == null || inviteList.size() == 0) {
            loadRooms();
        } else {
            loadScreen(SCREEN.INVITES);
            setLoading(false);
        }

    }

    /**
     * Requests the event's rooms without touching the progress dialog. When called from the invite
     * dialog, the progress dialog only appears once doSelectRoomForPerson runs.
     */
    public void loadRooms() {
        EventBus.getDefault().post(new LodgingService.LodgingListEvent(user.getTokenID(), event.getEventID(), this.getClass().getName()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingListLoaded(LodgingService.LodgingListResultEvent ev) {
        if(!ev.source.equals(this.getClass().getName())) {
            return;
        }

        if(ev.response.body() == null || !ev.response.isSuccessful()) { // Problema com o servidor!
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
            loadScreen(SCREEN.SELECTOR);
            setLoading(false);
            return;
        }

        // The server list replaces the one loaded from the local database.
        lodgingList = ev.response.body();
        // A pending person from loadSelectionRoomForPerson takes priority: the invite is sent and
        // the selector is not loaded.
        if(selectedPerson != null) {
            doSelectRoomForPerson();
            return;
        }

        checkAvailability();
        loadScreen(SCREEN.SELECTOR);

        setLoading(false);
    }

    /**
     * Returns the first room whose capacity minus subscriptions is at least two, and sets
     * hasAvailability. For example, capacity 4 with 2 subscriptions gives 2 and matches, while
     * capacity 3 with 2 gives 1 and does not. Before scanning, it posts SaveLodgingListAsync so
     * that the list is also stored locally on a background thread.
     */
    private Lodging checkAvailability() {

        EventBus.getDefault().post(new SaveLodgingListAsync());
        for(Lodging lodging : lodgingList) {
            if(lodging.getCapacity() - lodging.getSubscriptions() >= 2) {
                hasAvailability = true;
                return lodging;
            }
        }

        return null;

    }

    /**
     * Marker event with no data; posting it triggers doSaveLodgingAsync.
     */
    public static class SaveLodgingListAsync {}

    /**
     * Runs on an EventBus background thread. It saves every room in lodgingList, and for each room
     * marked enrolled it opens LodgingInnerActivity with that room's ID and finishes this
     * activity.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void doSaveLodgingAsync(SaveLodgingListAsync event) {
        for(Lodging lodging : lodgingList) {
            lodging.saveToBD(this);
            if(lodging.isEnrolled()) { // Go directly to the enrolled lodging
                this.setLoading(false);
                Intent intent = new Intent(this, LodgingInnerActivity.class);
                intent.putExtra("lodgingID", lodging.getLodgingID());
                startActivity(intent);
                GlobalContents.slideTransitionBegin(this);
                this.finish();
            }
        }
        this.setLoading(false);
    }


    /**
     * Sends the invite for selectedPerson to the server; the reply goes to onInviteUserToLodging.
     */
    private void doSelectRoomForPerson() {
        EventBus.getDefault().post(new LodgingService.LodgingInviteEvent(user.getTokenID(), event.getEventID(), selectedPerson.getPersonID()));
        setLoading(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInviteUserToLodging(LodgingService.LodgingInviteSuccessEvent ev) {

        // On success the response holds the lodging that now includes the invite; it is stored
        // locally and opened with reload set to true, then this activity closes.
        if(ev.response.body() != null && ev.response.isSuccessful()) {
            Lodging lodging = ev.response.body();
            lodging.saveToBD(this);
            Intent intent = new Intent(this, LodgingInnerActivity.class);
            intent.putExtra("lodgingID", lodging.getLodgingID());
            intent.putExtra("reload", true);
            startActivity(intent);
            GlobalContents.slideTransitionBegin(this);
            finish();
        } else if(ev.response.code() == 409) { // 409: The user already have a lodging enrollment
            SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_already_enrolled_lodging);
        } else if(ev.response.code() == 406) { // 406: No rooms with vacancy
            SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_no_rooms_with_vacancy);
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }

        // Runs on every branch, so the dialog is closed even after finish has been called.
        setLoading(false);
    }

    /**
     * Verifica localmente a presença de enrollment
     */
    private boolean verifyEnrollmentOffline() {

        // Returns true only when the local lodging table has a row with enrolled set, and then
        // opens LodgingInnerActivity for the first such row. A database error is printed and
        // treated as no enrollment, so onCreate falls back to the server check.
        try {

            Dao<Lodging, Integer> lodgingDao = ContentHelper.getDbHelper(this).getLodgingDao();

            lodgingList = lodgingDao.queryForAll(); // Preenche a lista de quartos

            List<Lodging> enrolledLodging = lodgingDao.queryForEq("enrolled", true);
            if(enrolledLodging != null && enrolledLodging.size() > 0) { // Enrollment is defined
                Intent intent = new Intent(this, LodgingInnerActivity.class);
                intent.putExtra("lodgingID", enrolledLodging.get(0).getLodgingID());
                startActivity(intent);
                finish();
                return true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * Asks the server for the user's own lodging in this event, showing the progress dialog until
     * onEnrollmentVerify answers.
     */
    private void verifyEnrollmentOnline() {
        EventBus.getDefault().post(new LodgingService.LodgingEventPerson(user.getTokenID(), event.getEventID(), user.getPersonID()));
        setLoading(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnrollmentVerify(LodgingService.LodgingPersonResultEvent ev) {
        // A failed request falls back to the selector, using the rooms loaded from the local
        // database.
        if(!ev.response.isSuccessful()) {
            SnackbarHelper.make(this.coordinatorLayout, R.string.snackbar_text_network_error);
            setLoading(false);

            checkAvailability();
            loadScreen(SCREEN.SELECTOR);
            return;
        }

        if(ev.response.body() == null || ev.response.body().self == null) { // Search invite list
            lookupForInvites();
            return;
        }

        setLoading(false);
        // The self part of the response is wrapped in a Lodging and stored locally before
        // LodgingInnerActivity is opened with its ID.
        Lodging lodging = new Lodging(ev.response.body().self);
        lodging.saveToBD(this);

        Intent intent = new Intent(this, LodgingInnerActivity.class);
        intent.putExtra("lodgingID", lodging.getLodgingID());
        startActivity(intent);
        finish();

    }

    /**
     * Any service-level error ends loading and shows the selector.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLodgingError(LodgingService.LodgingErrorEvent errorEvent) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        setLoading(false);
        loadScreen(SCREEN.SELECTOR);
    }

    @Override
    public void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.toolbarTitle)).setText(title);
    }

    @Override
    public void setToolbarSubtitle(String subtitle) {
        ((TextView) findViewById(R.id.toolbarSubtitle)).setText(subtitle);
    }

    /**
     * Hidden texts use GONE, so they give up their layout space.
     */
    public void setToolbarTextVisible(boolean visible) {
        int visibility;
        if(visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        findViewById(R.id.toolbarTitle).setVisibility(visibility);
        findViewById(R.id.toolbarSubtitle).setVisibility(visibility);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are registered only while the activity is resumed, so replies that arrive while
        // it is paused are not delivered here.
        EventBusHelper.register(EventBus.getDefault(),this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
        // ROOMS and PEOPLE are sub-screens of the selector, so back returns to the selector
        // instead of closing the activity.
        if(screen == SCREEN.ROOMS || screen == SCREEN.PEOPLE) {
            loadScreen(SCREEN.SELECTOR);
            return;
        }

        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows or hides one shared, non-cancelable progress dialog. Repeated calls do no harm,
     * because show and dismiss each run only when the dialog's state actually changes.
     */
    public void setLoading(boolean loading) {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        if (loading) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

}
