/*
 * Builds the detail screen for the sponsor held in the host SponsorActivity's currentSponsor
 * field. The screen shows the sponsor's logo, website, e-mail, telephone, HTML bio and up to ten
 * tags. It also lists the current event's lectures that are linked to that sponsor through the
 * SponsorLecture join table. All of this happens once in onCreateView, which reads the sponsor and
 * event, queries the local database, fills the views and hides every section whose value is an
 * empty string. The three action buttons open a browser, an e-mail chooser or the dialer, and each
 * records a Tracking.Data entry with the event ID, an action path, the sponsor ID and the current
 * time.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SponsorActivity;
import com.dalmeria.inevent.adapter.GeneralLecturesAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.SponsorLecture;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment representing a single Sponsor detail screen. This fragment is
 * contained in a {@link SponsorActivity}.
 */
public class SponsorFragment extends Fragment {

    private View rootView = null; // Fragment layout
    private ViewGroup container;

    private SponsorActivity mainActivity = null;

    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog dialog = null;

    /**
     * Taken from the host activity in onCreateView; the button listeners read it again when
     * clicked, so it must stay set for the life of the view.
     */
    private Sponsor sponsor; // Sponsor shown in detail

    private EditText message;
    private GlobalContents globalContents;
    private View layoutActivities;
    private ListView listActivities;

    /**
     * Read from GlobalContents when the view is created; its event ID filters the lecture query
     * and is sent with every tracking record.
     */
    private Event currentEvent;
    /**
     * Both DAOs are obtained in onCreateView and are needed together to run the lecture/sponsor
     * join.
     */
    private Dao<Lecture, Integer> lectureDao;
    private Dao<SponsorLecture, Integer> sponsorLectureDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the fragment receive onOptionsItemSelected, which is where the
        // Up button is handled.
        super.onCreate(savedInstanceState);
        // Show menu
        setHasOptionsMenu(true);
    }

    @SuppressLint("NewApi")
    @TargetApi(11)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        this.container = container;

        // The cast requires the host to be a SponsorActivity; any other host throws
        // ClassCastException here.
        mainActivity = (SponsorActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_sponsor, container, false);

        ImageView sponsorLogo = (ImageView) rootView.findViewById(R.id.sponsorLogo);

        TextView sponsorWebsite = (TextView) rootView.findViewById(R.id.sponsorWebsite);

        TextView sponsorEmail = (TextView) rootView.findViewById(R.id.sponsorEmail);

        TextView sponsorTelephone = (TextView) rootView.findViewById(R.id.sponsorTelephone);

        TextView sponsorBio = (TextView) rootView.findViewById(R.id.sponsorBio);

        View actionSendEmail = rootView.findViewById(R.id.actionSendEmail);

        View actionCall = rootView.findViewById(R.id.actionCall);

        View actionOpenWebsite = rootView.findViewById(R.id.actionOpenWebsite);

        View layoutInformation = rootView.findViewById(R.id.layoutInformation);

        View layoutBio = rootView.findViewById(R.id.layoutBio);

        layoutActivities = rootView.findViewById(R.id.layoutActivities);

        listActivities = (ListView) rootView.findViewById(R.id.listActivities);

        globalContents = GlobalContents.getGlobalContents(getActivity());
        // The activity must have set currentSponsor before this view is built, because every
        // section below dereferences sponsor without a null check.
        sponsor   = mainActivity.currentSponsor;

        currentEvent = globalContents.getCurrentEvent();

        DatabaseHelper dh = ContentHelper.getDbHelper(mainActivity);

        // If a DAO cannot be obtained, the exception is only printed and that field stays null.
        try {
            sponsorLectureDao = dh.getSponsorLectureDao();
            lectureDao = dh.getLectureDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // get lectures for that sponsor
        try {
            List<Lecture> lectureList = null;

            QueryBuilder<Lecture, Integer> lectureQueryBuilder = lectureDao.queryBuilder();
            // Filtering lectures by the current event's ID keeps out lectures the same sponsor has
            // in other events.
            lectureQueryBuilder.where().eq("eventID", currentEvent.getEventID());

            QueryBuilder<SponsorLecture, Integer> sponsorLectureQueryBuilder = sponsorLectureDao.queryBuilder();
            // This where clause selects only this sponsor's join rows; joining it to the lecture
            // query keeps only lectures that have at least one such row.
            sponsorLectureQueryBuilder.where().eq("sponsor_id", sponsor.getSponsorID());

            lectureList =  lectureQueryBuilder.join(sponsorLectureQueryBuilder)
                    .distinct() // just return distinct lectures
                    .query();

            if(!lectureList.isEmpty()) {

                // Remove duplicates
                Set<Lecture> lecturesSet = new HashSet<>(lectureList);
                // Passing the list through a HashSet drops lectures that are equal under Lecture's
                // equals and hashCode. The resulting order is unspecified, and Arrays.asList
                // returns a fixed-size list backed by the array.
                lectureList = Arrays.asList(lecturesSet.toArray(new Lecture[]{new Lecture()}));

                if(!lectureList.isEmpty()) {

                    // Declared final because the click listener below captures it to map a clicked
                    // position back to a Lecture.
                    final GeneralLecturesAdapter generalLecturesAdapter = new GeneralLecturesAdapter(getActivity());

                    listActivities.setAdapter(generalLecturesAdapter);

                    listActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Get the lecture the user clicked
                            Lecture lecture = (Lecture) generalLecturesAdapter.getItem(position);
                            // The clicked lecture is stored in GlobalContents as the current
                            // lecture before LectureActivity starts; its activity ID is also
                            // passed as the lectureID extra.
                            GlobalContents.getGlobalContents(mainActivity).setCurrentLecture(lecture);
                            // Open the lecture activity
                            Intent intent = new Intent(mainActivity, LectureActivity.class);
                            intent.putExtra("lectureID", lecture.getActivityID());
                            startActivityForResult(intent, Codes.FOR_REFRESH);
                            // The slide transition is started right after startActivityForResult
                            // so that it applies to the activity being opened.
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    });

                    // The data is supplied last, after the adapter and the click listener are
                    // attached to the list.
                    generalLecturesAdapter.updateDataSet(lectureList);

                } else {
                    // When there are no lectures, the whole activities section is hidden rather
                    // than showing an empty list.
                    layoutActivities.setVisibility(View.GONE);

                }
            } else {
                layoutActivities.setVisibility(View.GONE);
            }

        } catch (SQLException e) {
            // A query failure is only printed, and the activities section keeps whatever
            // visibility the layout gives it.
            e.printStackTrace();
        }

        // Display the sponsor's logo
        if(!sponsor.getLogo().equals("")) {
            // A logo is loaded only when its URL is non-empty. Tapping it opens
            // FullScreenSinglePhotoActivity with the URL as photoUrl and display set to true.
            globalContents.getImageLoader(sponsor.getLogo(), sponsorLogo);
            sponsorLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", sponsor.getLogo());
                    intent.putExtra("display", true);
                    mainActivity.startActivity(intent);
                }
            });
        }

        // Check if there is any info, if not, hide from user
        if(!sponsor.getWebsite().equals("")) {
            // An empty website, e-mail or telephone hides its action button, while a non-empty
            // value is shown as text. These getters must not return null, because equals is called
            // on their results.
            sponsorWebsite.setText(sponsor.getWebsite());
        } else {
            actionOpenWebsite.setVisibility(View.GONE);
        }
        if(!sponsor.getEmail().equals("")) {
            sponsorEmail.setText(sponsor.getEmail());
        } else {
            actionSendEmail.setVisibility(View.GONE);
        }
        if(!sponsor.getTelephone().equals("")) {
            sponsorTelephone.setText(sponsor.getTelephone());
        } else {
            actionCall.setVisibility(View.GONE);
        }

        if(!sponsor.getBio().equals("")) {
            // The bio is parsed as HTML. LinkMovementMethod makes its anchors tappable, and the
            // view is registered for the host activity's context menu.
            sponsorBio.setText(Html.fromHtml(sponsor.getBio()));
            sponsorBio.setMovementMethod(LinkMovementMethod.getInstance());
            sponsorBio.setLinksClickable(true);
            mainActivity.registerForContextMenu(sponsorBio);
        } else {
            // Both the bio container and the text view are hidden when the bio is empty.
            layoutBio.setVisibility(View.GONE);
            sponsorBio.setVisibility(View.GONE);
        }

        // add tags
        View superLayoutTags = rootView.findViewById(R.id.superLayoutTags);
        // The tags section is optional in the layout; when it is absent, tags are skipped
        // entirely.
        if(superLayoutTags != null) {

            List<Tag> tagList = sponsor.getTagList();

            if(tagList!= null && !tagList.isEmpty()) {
                try {
                    RowLayout layoutTags = (RowLayout) superLayoutTags.findViewById(R.id.layoutTags);

                    // At most ten tags are shown: a list of 14 tags gives tagSize 10, and a list
                    // of 3 gives 3.
                    int tagSize = tagList.size() >= 10 ? 10 : tagList.size();

                    for (int i = 0; i < tagSize; i++) {
                        // If the inner RowLayout is not found, the loop runs but adds no views.
                        if (layoutTags != null) {
                            View tagView = TagView.createTag(getActivity(), tagList.get(i));
                            layoutTags.addView(tagView);
                        }
                    }
                } catch (IndexOutOfBoundsException e){

                }
            } else {
                // An empty or null tag list hides the whole tags section.
                superLayoutTags.setVisibility(View.GONE);
            }
        }

        /****************************
         ********* Buttons **********
         ****************************/

        // Open website
        actionOpenWebsite.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // The website is read at click time, not captured when the view was built.
                        String website = sponsor.getWebsite();

                        // Set http if not present
                        if(!website.contains("http")) {
                            website = "http://" + website;
                        }

                        // ACTION_VIEW on the parsed URL lets the system pick a browser to open it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                        startActivity(browserIntent);

                        // Tracking
                        mainActivity.tracking.track(new Tracking.Data(
                                currentEvent.getEventID(),
                                "action/sponsor/website",
                                sponsor.getSponsorID(),
                                new Date().getTime()
                        ));
                    }
                });

        // Send email
        actionSendEmail.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // ACTION_SEND with a one-element EXTRA_EMAIL array addresses the sponsor,
                        // with an empty subject and body. The chooser's title comes from
                        // R.string.buttonSendEmail.
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setData(Uri.parse("mailto:"));
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ sponsor.getEmail() });
                        i.putExtra(Intent.EXTRA_SUBJECT, "");
                        i.putExtra(Intent.EXTRA_TEXT   , "");
                        startActivity(Intent.createChooser(i, getString(R.string.buttonSendEmail)));

                        // Tracking
                        mainActivity.tracking.track(new Tracking.Data(
                                currentEvent.getEventID(),
                                "action/sponsor/email",
                                sponsor.getSponsorID(),
                                new Date().getTime()
                        ));
                    }
                });

        // Call
        actionCall.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + sponsor.getTelephone()));
                        startActivity(callIntent);

                        // Tracking
                        mainActivity.tracking.track(new Tracking.Data(
                                currentEvent.getEventID(),
                                "action/sponsor/call",
                                sponsor.getSponsorID(),
                                new Date().getTime()
                        ));
                    }
                });

        return rootView;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu items are inflated here, so only the Up button reaches onOptionsItemSelected.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only android.R.id.home is acted on, and it closes the host activity. True is returned
        // for every item, so none is passed on to other handlers.
        switch (item.getItemId()) {

            case android.R.id.home:
                mainActivity.finish();
                break;

        }
        return true;
    }

}
