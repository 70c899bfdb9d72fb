/*
 * Entry screen for the lodging tab: one button opens LodgingActivity, and its text says whether
 * the user can view a lodging they are enrolled in or still has to start. Enrolment is checked
 * first in the local lodging table by looking for any row marked enrolled; only when none is found
 * is a LodgingEventPerson request posted on the EventBus, and onEnrollmentVerify sets the text
 * from the reply. The fragment is registered with the bus for the life of its view, and a progress
 * dialog is shown while the request is pending. On resume inside EventActivity it selects the
 * lodging tab in the bottom bar after a short delay.
 */
package com.dalmeria.inevent.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.LodgingIntroductionActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.LodgingService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LodgingIntroductionFragment extends Fragment implements InEventFragment {

    private TextView button;
    /**
     * Created lazily by setLoading and cleared in onDestroyView, so a recreated view gets a dialog
     * built for the current activity.
     */
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lodging_introduction, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered for the life of the view, so the enrolment reply still arrives while paused.
        EventBusHelper.register(EventBus.getDefault(), this);

        button = (TextView)view.findViewById(R.id.buttonStartLodging);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same screen opens whichever text the button shows.
                Intent intent = new Intent(getActivity(), LodgingActivity.class);
                startActivity(intent);
                if (getActivity() instanceof LodgingIntroductionActivity) {
                    getActivity();
                }
            }
        });

        CompanyTool companyTool = GlobalContents.getCompanyTool(getActivity());

        // Sets the toolbar title for the lodging tab from the company tool.
        EventActivity.screenTabTitle(companyTool, Tab.Type.LODGING, (ToolbarActivity)getActivity());

        // A local match means no network request is made; the server is asked only when the table
        // has no enrolled row or the query failed.
        if(!verifyEnrollmentOffline()) {
            verifyEnrollmentOnline();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final ToolbarActivity mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof  EventActivity) {

            // The 200 ms delay runs on the main looper, and bottomBar is checked when the runnable
            // runs rather than now.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null && ((EventActivity) mainActivity).bottomBar != null) {
                        ((EventActivity) mainActivity).bottomBar.selectTabWithId2(LodgingIntroductionFragment.this.getType().getTabId());
                    }
                }
            }, 200);
        }


    }

    @Override
    public void onDestroyView() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared so setLoading builds a fresh dialog for the next view.
        progressDialog = null;
        super.onDestroyView();
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.LODGING;
    }

    @Override
    public void onTabReSelect() {

    }

    /**
     * Verify if user is enrolled in Lodging using saved data
     *
     * @return true if there is a saved lodging the user is enrolled in
     */
    private boolean verifyEnrollmentOffline(){
        boolean result = true;

        try{
            Dao<Lodging, Integer> lodgingDao = ContentHelper.getDbHelper(getActivity()).getLodgingDao();

            // Any row with enrolled true counts; one row or several give the same result.
            List<Lodging> lodgings = lodgingDao.queryForEq("enrolled", true);

            // If there are enrolled lodgings saved, the user is enrolled
            if(lodgings != null && lodgings.size() > 0){

                /**
                 * User is enrolled, enable access
                 */

                button.setText(R.string.lodging_introduction_action_see);
                return result;

            }

        } catch (SQLException e) {
            // A query failure falls through to the "start" text and returns false, which triggers
            // the online check.
            e.printStackTrace();
        }

        result = false;
        button.setText(R.string.lodging_introduction_action_start);

        return result;
    }


    /**
     * Online verification to determine if the user is enrolled in Lodging.
     */
    private void verifyEnrollmentOnline(){

        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        Person user = globalContents.getAuthenticatedUser();
        Event event = globalContents.getCurrentEvent();

        // The reply, matched by type alone, comes back to onEnrollmentVerify.
        EventBus.getDefault().post(new LodgingService.LodgingEventPerson(user.getTokenID(), event.getEventID(), user.getPersonID()));
        setLoading(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEnrollmentVerify(LodgingService.LodgingPersonResultEvent ev) {

        if(ev.response.isSuccessful()){
            if(ev.response.code() == 200 && ev.response.body() != null && ev.response.body().self != null){

                /**
                 * User is enrolled, enable access
                 */
                button.setText(R.string.lodging_introduction_action_see);

            } else {

                button.setText(R.string.lodging_introduction_action_start);

            }
        } else {

            button.setText(R.string.lodging_introduction_action_start);

        }

        setLoading(false);

    }

    /**
     * The isShowing checks make repeated calls with the same value harmless.
     */
    public void setLoading(boolean loading) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // Cannot be cancelled by back or by touching outside, so only onEnrollmentVerify
            // or onDestroyView closes it.
            progressDialog.setCancelable(false);
        }

        if (loading) {
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
