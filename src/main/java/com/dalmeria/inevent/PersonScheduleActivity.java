/*
 * Shows one person's schedule in an OldScheduleFragment, with the person's name as the title. The
 * person is looked up by ID in the local database. The ID comes from the "personID" extra or,
 * after recreation, from the saved state. Any failure to read or find the person shows a toast and
 * closes the screen. The signed-in user, current event, database helper and DAO stay in public
 * fields.
 */
package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.OldScheduleFragment;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class PersonScheduleActivity extends ToolbarActivity {

    public Person user;
    public Person userFromSchedule;
    public Event event;
    public GlobalContents globalContents;
    public DatabaseHelper dh;
    public Dao<Person, Integer> personDao;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        int personId;
        // A restored instance takes the ID from its own saved state and ignores the intent.
        if(savedInstanceState != null){
            personId = savedInstanceState.getInt("personID",-1);
        } else {
            // Without extras there is no ID at all; extras that lack the key give -1, which goes
            // on to the lookup below.
            if (getIntent().getExtras() == null) {
                ToastHelper.make("NO PERSONID", this);
                finish();
                return;
            }
            personId = getIntent().getExtras().getInt("personID", -1);
        }

        /** Quem está visualizando */
        this.globalContents = GlobalContents.getGlobalContents(this);
        this.user = this.globalContents.getAuthenticatedUser();  /** Usuário Logado */
        this.event = this.globalContents.getCurrentEvent();

        this.dh = ContentHelper.getDbHelper(this);


        try {
            this.personDao = this.dh.getPersonDao();
            // queryForId returns null when no row has this ID, and the check below handles that
            // case.
            this.userFromSchedule = this.personDao.queryForId(personId);
        } catch (SQLException e) {
            finish();
            ToastHelper.make("CANT FIND PERSONID EXCEPT",this);
            return;
        }

        if(this.userFromSchedule==null){
            finish();
            ToastHelper.make("CANT FIND PERSONID",this);
        } else {
            getSupportActionBar().setTitle(this.userFromSchedule.getName());

            // replace runs on first creation only, because after recreation the manager restores
            // the fragment.
            if (savedInstanceState == null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, new OldScheduleFragment())
                        .commitAllowingStateLoss();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public void finish(){
        // Overriding finish makes every closing path, not only Back, play the slide exit
        // transition.
        super.finish();
        GlobalContents.slideTransitionFinish(this);
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shown person's ID so that onCreate can reload the same row after recreation.
        outState.putInt("personID", userFromSchedule.getPersonID());
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        // Menu items other than Up are reported as unhandled, without asking the superclass.
        return false;
    }


}
