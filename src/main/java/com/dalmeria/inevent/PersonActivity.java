/*
 * Shows one person's profile in a PersonFragment for the signed-in user, and sends anyone not
 * signed in to SignInActivity. The person ID comes from the "personID" intent extra or, after
 * recreation, from the saved state. The record is read from the local ORMLite database first. It
 * is requested over the event bus only when that read fails or finds nothing. The answer arrives
 * in onLoadedPerson or onLoadedPersonError, which can only be delivered while the activity is
 * registered, between onResume and onPause.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.PersonFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonActivity extends ToolbarActivity {

    /**
     * Holds the fragment added to R.id.container, created either in onCreate or once the remote
     * load answers.
     */
    public Fragment currentFragment = null;

    public static final String PREFS_NAME = "com.dalmeria.inevent";

    protected static final String TAG = "Person";
    /**
     * Guards doLoadPerson, so a second call while a request is pending posts nothing and opens no
     * second dialog.
     */
    private boolean loading = false;
    private ProgressDialog progressDialog;

    public GlobalContents globalContents;
    public Person currentPerson;
    public Event currentEvent;
    public Tracking tracking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracking = Tracking.getInstance(this);
        setContentView(R.layout.activity_with_fragment);

        globalContents = GlobalContents.getGlobalContents(this);

        if(globalContents.getAuthenticatedUser()==null){
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
            finish();
        } else {
            currentEvent = globalContents.getCurrentEvent();

            // -1 marks a missing extra, but a restored instance may lack the extra too, so the
            // check below also looks at savedInstanceState.
            int personID = getIntent().getIntExtra("personID", -1);

            /*no personID*/
            if(personID == -1 && savedInstanceState == null)
                finish();
            else {
                /*has personID*/
                if(savedInstanceState != null){
                    // On recreation the saved value replaces the intent extra; it is only written
                    // when a person was shown, so -1 here means there is nothing to display.
                    personID = savedInstanceState.getInt("personID", -1);
                    if(personID == -1){
                        finish();
                        return;
                    }
                }

                /*from bd*/
                try {
                    DatabaseHelper dh = ContentHelper.getDbHelper(this);
                    Dao<Person, Integer> personDao = dh.getPersonDao();

                    this.currentPerson = personDao.queryForId(personID);
                }catch (SQLException e){
                    // A database error falls back to the network load; the null check just below
                    // then calls doLoadPerson again, and the loading flag turns that second call
                    // into a no-op.
                    doLoadPerson(personID);
                }

                /*if not found bd, load from cloud*/
                if(currentPerson==null)
                    doLoadPerson(personID);


                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                if(currentPerson !=null){

                    // A screen view is recorded only for a person found locally; a person arriving
                    // later through onLoadedPerson is not tracked here.
                    tracking.track(new Tracking.Data(currentEvent.getEventID(),"screen/person",currentPerson.getPersonID(),new Date().getTime()));

                    getSupportActionBar().setTitle(currentPerson.getName());
                }

                // After recreation the fragment manager restores the old fragment, so a new one is
                // added only on first creation and only when the person is already known.
                if (savedInstanceState == null && currentPerson!=null) {

                    currentFragment = new PersonFragment();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, currentFragment).commit();
                }
            }
        }
    }

    /**
     * Posts the request with the signed-in user, current event and ID, then shows an indeterminate
     * dialog that ignores outside touches until either result handler dismisses it.
     */
    private void doLoadPerson(int personID) {
        if(!loading){
            loading = true;
            EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(globalContents.getAuthenticatedUser(), currentEvent, personID));
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadedPerson(PersonService.PersonEvent ev) {
        progressDialog.dismiss();

        // A null body means the call returned no person, so the screen closes instead of showing
        // an empty profile.
        if (ev.response.body() != null) {
            currentPerson = ev.response.body();
            currentPerson.saveToBD(this);
            currentFragment = new PersonFragment();
            getSupportActionBar().setTitle(currentPerson.getName());
            // commitAllowingStateLoss lets this transaction go through even if it runs after the
            // state has been saved.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, currentFragment).commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadedPersonError(PersonService.PersonErrorEvent ev) {
        progressDialog.dismiss();
        finish();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ID is saved only when a person is loaded; if it is missing, the restored onCreate
        // reads -1 and finishes.
        if (currentPerson != null)
            outState.putInt("personID",currentPerson.getPersonID());
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // tracking is assigned before the sign-in check, so dispatch runs on every path, including
        // the redirect.
        tracking.dispatch();
    }

    @Override
    public void onBackPressed() {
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
            // The Up button behaves exactly like Back, including the slide transition.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
