/*
 * Shows a rating form for one lead and sends the chosen star rating through SponsorService over
 * EventBus. The lead's name, headline, photo URL and person ID come from the fragment arguments
 * under the ARG keys. The Done button builds a Person that carries only that ID and posts a
 * QualifyLeadEvent with the current user and event. A LeadQualifiedEvent reply shows a snackbar
 * and goes back, a QualifyLeadEventError reply shows a network-error snackbar, and both are
 * received only while the fragment is resumed.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.SponsorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that displays the rating form of a Lead
 */

public class RateLeadFragment extends Fragment {

    /**
     * Tag of the fragment
     */
    public static final String TAG = RateLeadFragment.class.getName();

    /**
     * Bundle keys that callers use when supplying this fragment's arguments.
     */
    public static final String NAME_ARG        = "name";
    public static final String HEADLINE_ARG    = "headLine";
    public static final String PHOTO_URL_ARG   = "photoUrl";
    public static final String PERSON_ID_ARG   = "personId";

    /**
     * Set only from the arguments; it stays null when no arguments were given.
     */
    private Integer personId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rate_lead, container, false);

        // Sets the button click listener
        Button btnDone = (Button) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnDoneClick();
            }
        });

        TextView txtRateHeader = (TextView) view.findViewById(R.id.txtRateHeader);
        TextView txtHeadline = (TextView) view.findViewById(R.id.txtHeadline);
        ImageView imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);

        // Fills the text views and image view content using the fragment arguments
        Bundle args = getArguments();
        if (args != null){
            // Missing strings default to empty, so the header is formatted with an empty name and
            // the photo load is skipped.
            String name = args.getString(NAME_ARG, "");
            String headline = args.getString(HEADLINE_ARG, "");
            String photoUrl = args.getString(PHOTO_URL_ARG, "");

            // A missing ID defaults to 0.
            personId = args.getInt(PERSON_ID_ARG, 0);

            // rate_header is used as a format string, and the lead's name is substituted into it.
            txtRateHeader.setText(String.format(getString(R.string.rate_header), name));
            txtHeadline.setText(headline);

            if (!photoUrl.isEmpty()) {
                GlobalContents.getGlobalContents(getActivity()).getImageLoader(photoUrl, imgPhoto);
            }
        }

        return  view;
    }

    /**
     * Button click listener, gets the rate value and fires an event to the server
     */
    public void onBtnDoneClick() {
        RatingBar ratingBar = (RatingBar) getView().findViewById(R.id.ratingBar);
        // The RatingBar returns a float, and the cast truncates it; for example, 3.5 stars is sent
        // as 3.
        int rate = (int) ratingBar.getRating();

        Person lead = new Person();
        // The request only needs the lead's ID, so the other Person fields are left unset.
        lead.setPersonID(personId);

        Event currentEvent = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();
        Person currentUser = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();

        // Hits the event bus to notify the server of the operation
        EventBus.getDefault().post(new SponsorService.QualifyLeadEvent(currentUser, lead, currentEvent, rate));
    }

    /**
     * These methods receives the event bus messages warning that the lead has been qualified
     * or that there was a network error to perform the operation
     * @param leadQualifiedEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeadQualifiedEvent(SponsorService.LeadQualifiedEvent leadQualifiedEvent) {
        SnackbarHelper.make(getView(), getString(R.string.lead_qualified));
        // After success, the snackbar is shown on the current view and the back press then leaves
        // the form.
        getActivity().onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQualifyLeadEventError(SponsorService.QualifyLeadEventError qualifyLeadEventError) {
        // On error the form stays open, so the user can press Done again.
        SnackbarHelper.make(getView(), getString(R.string.snackbar_text_network_error));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the reply handlers run only while the form is
        // visible.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }
}
