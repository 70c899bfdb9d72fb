/*
 * Displays one feed post with its comment thread and lets the user add, remove and report
 * comments. onCreate loads the Feed from the local database by the ID in the intent or saved
 * state, and initViews turns it into a header view that createAdapter installs as the list's first
 * item. Comment pages are requested by posting LoadFeedCommentsEvent on the default EventBus, and
 * the replies arrive in the @Subscribe handlers on the main thread. Handlers are registered only
 * between onResume and onPause. The offset and counter fields are shared by the load handler,
 * refresh and the endless-scroll listener, which together decide where the next page starts.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.adapter.FeedCommentAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the pull-to-refresh listener, so a pull goes through onRefresh and reloads from
 * the first page.
 */
public class FeedCommentActivity extends ToolbarActivity implements RecyclerRefreshLayout.OnRefreshListener{

    private EditText commentText;
    private FeedCommentAdapter adapter;
    private RecyclerView listComments;
    private TextView sendComment;
    /**
     * Created for each valid send and dismissed by feedCommentCreated when the reply arrives.
     */
    private ProgressDialog progressDialog;

    private RecyclerRefreshLayout pullToRefreshLayout;
    /**
     * Pages loaded since the last reset; feedCommentsLoaded uses it to compute the next offset.
     */
    private int counter;
    /**
     * Start index of the next page request; 0 means the next response replaces the whole list
     * instead of being appended.
     */
    private int offset = 0;
    private ScrollView scrollView;

    private Feed feed;
    /**
     * The scroll listener currently attached to listComments, kept so it can be detached before a
     * replacement is added.
     */
    private CommentEndlessScroll commentEndlessScroll;

    private GlobalContents globalContents;
    private CompanyTool companyTool;
    /**
     * Authenticated user, read again in onResume; requestFeedLoad posts nothing while it is null.
     */
    private Person user;

    /**
     * Sets up the screen only when a feed ID can be resolved and the matching Feed row exists;
     * every other path calls finish() before any view fields are assigned.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tracking = Tracking.getInstance(this);

        setContentView(R.layout.activity_feed_comments);

        //obtain the feedID
        int feedID = getIntent().getIntExtra("feedID", -1);

        //If we don't have the ID, finish
        if( feedID == -1 && savedInstanceState == null)
        {
            // Reached only on a first launch without the extra; after a recreation the ID comes
            // from the saved state instead.
            finish();
        }
        else
        {
            if( savedInstanceState!=null ) {
                // The saved ID takes precedence over the intent extra, since onSaveInstanceState
                // stores the ID of the feed actually shown.
                feedID = savedInstanceState.getInt("feedID", -1);
                if( feedID == -1 )
                {
                    finish();
                    return;
                }
            }

            // Only the first row whose feedId column matches is used; a database error ends the
            // activity, like a missing row does.
            try {
                DatabaseHelper dh = ContentHelper.getDbHelper(this);
                Dao<Feed, Integer> feedDao = dh.getFeedDao();
                feed = feedDao.queryBuilder().where().eq("feedId", feedID).queryForFirst();
            }
            catch (SQLException e)
            {
                finish();
                return;
            }

            // queryForFirst yields null when no row matches, for example when the post is absent
            // from the local database.
            if( feed == null )
            {
                finish();
            }
            else {
                // These globals and the user must be set before initViews and tracking, which read
                // them.
                globalContents = GlobalContents.getGlobalContents(this);
                companyTool = GlobalContents.getCompanyTool(this);
                user = globalContents.getAuthenticatedUser();

                //get items
                pullToRefreshLayout = (RecyclerRefreshLayout) findViewById(R.id.pullToRefreshLayout);
                // Applies the shared refresh-view styling to this layout before the listener is
                // attached.
                RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);

                listComments = (RecyclerView) findViewById(R.id.listComments);
                scrollView = (ScrollView) findViewById(R.id.scrollView);

                commentText = (EditText) findViewById(R.id.commentText);
                sendComment = (TextView) findViewById(R.id.sendComment);

                LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                listComments.setLayoutManager(layoutManager);
                listComments.setItemAnimator(new DefaultItemAnimator());

                pullToRefreshLayout.setOnRefreshListener(this);

                //Configure the toolbar
                getSupportActionBar().setTitle(R.string.LectureComments);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // Screen views are tracked only with a signed-in user and a current event, since
                // both IDs go into the record.
                if (user != null && globalContents.getCurrentEvent() != null) {

                    tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "screen/feed/comment", user.getPersonID(), new Date().getTime()));
                }
                // Builds the post header and creates the adapter, so adapter is non-null once
                // onCreate succeeds.
                initViews();


                // Sending is triggered on ACTION_UP; other touch actions return false and are not
                // consumed by this listener.
                sendComment.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean result = true;
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            doSendComment();
                        } else
                            result = false;
                        return result;
                    }
                });
            }
        }
    }

    /**
     * Fills a header inflated from the adapter_feed layout with the post's fields, toggling each
     * section's visibility from what the Feed contains, then passes the header to createAdapter.
     * The options button and approval notice are always hidden on this screen.
     */
    private void initViews(){
        View header = LayoutInflater.from(this).inflate(R.layout.adapter_feed, null, false);

        ImageView personImage = (ImageView) header.findViewById(R.id.image);
        TextView personName = (TextView) header.findViewById(R.id.name);
        TextView personHeadline = (TextView) header.findViewById(R.id.headline);
        TextView title = (TextView) header.findViewById(R.id.title);
        TextView text = (TextView) header.findViewById(R.id.text);
        TextView date = (TextView) header.findViewById(R.id.date);
        ImageView picture = (ImageView) header.findViewById(R.id.picture);
        View videoPlaceholder = header.findViewById(R.id.videoPlaceholder);
        TextView videoFrame = (TextView) header.findViewById(R.id.videoFrame);
        View externalLayout = header.findViewById(R.id.externalLayout);
        ImageView externalPicture = (ImageView) header.findViewById(R.id.externalPicture);
        TextView externalTitle = (TextView) header.findViewById(R.id.externalTitle);
        TextView externalUrl = (TextView) header.findViewById(R.id.externalUrl);
        View layoutAction = header.findViewById(R.id.layoutAction);
        TextView actionTitle = (TextView) header.findViewById(R.id.actionTitle);
        View layoutPersonalInformation = header.findViewById(R.id.layoutPersonalInformation);
        View layoutContent = header.findViewById(R.id.layoutContent);
        View layoutViaSocialMedia = header.findViewById(R.id.layoutViaSocialMedia);
        TextView waitingForApproval = (TextView) header.findViewById(R.id.waitingForApproval);
        View controlsLayout = header.findViewById(R.id.controlsLayout);
        View buttonFeedOptions = header.findViewById(R.id.buttonFeedOptions);
        ImageView feedSocialMediaLogo = (ImageView) header.findViewById(R.id.feedSocialMediaLogo);
        TextView feedSocialMediaName = (TextView) header.findViewById(R.id.feedSocialMediaName);
        View buttonAction = header.findViewById(R.id.buttonAction);
        TextView txtLikeCount = (TextView) header.findViewById(R.id.txtLikeCount);
        TextView txtCommentCount = (TextView) header.findViewById(R.id.txtCommentCount);
        TextView txtShareCount = (TextView) header.findViewById(R.id.txtShareCount);
        TextView like = (TextView) header.findViewById(R.id.like);
        TextView comment = (TextView) header.findViewById(R.id.comment);
        TextView share = (TextView) header.findViewById(R.id.share);
        View likesLayout = header.findViewById(R.id.likesLayout);
        TextView txtLikesText = (TextView) header.findViewById(R.id.txtLikesText);

        buttonFeedOptions.setVisibility(View.GONE);
        layoutPersonalInformation.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.VISIBLE);

        personImage.setVisibility(View.VISIBLE);
        // Type "feed" is a native post; any other type is shown as coming from social media below.
        if (feed.getType().equals("feed"))
            layoutViaSocialMedia.setVisibility(View.GONE);
        else
            layoutViaSocialMedia.setVisibility(View.VISIBLE);
        personHeadline.setVisibility(View.GONE);

        // When both image and photo are non-empty, both loads target personImage and the photo
        // load is issued second.
        if (!feed.getImage().equals(""))
            globalContents.getImageLoader(feed.getImage(), personImage, feed.getName());
        if (!feed.getPhoto().equals(""))
            globalContents.getImageLoader(feed.getPhoto(), personImage, feed.getName());

        // "tw" gets the Twitter branding; any other non-"feed" type falls to the Facebook
        // branding.
        if (feed.getType().equals("feed")) {
            personName.setText(feed.getName());
            personHeadline.setVisibility(View.GONE);
        }
        else if (feed.getType().equals("tw")) {
            personName.setText("@" + feed.getUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.twitter_logo);
            feedSocialMediaName.setText(R.string.on_twitter);
            feedSocialMediaName.setTextColor(getResources().getColor(R.color.md_material_blue_600));
        }
        else {
            personName.setText("@" + feed.getUsername());
            feedSocialMediaLogo.setImageResource(R.drawable.facebook_logo);
            feedSocialMediaName.setText(R.string.on_facebook);
            feedSocialMediaName.setTextColor(getResources().getColor(R.color.com_facebook_blue));
        }

        // Opens the author's profile on ACTION_UP, passing the post's personID.
        personName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = true;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent myIntent = new Intent(FeedCommentActivity.this, PersonActivity.class);
                    myIntent.putExtra("personID", feed.getPersonID());
                    startActivity(myIntent);
                    GlobalContents.slideTransitionBegin(FeedCommentActivity.this);
                } else
                    result = false;
                return result;
            }
        });
        // Opens the full-screen viewer with image preferred over photo; when both are empty it
        // returns false so the touch is left unconsumed.
        personImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent myIntent = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);
                    if( !feed.getImage().equals("") )
                        myIntent.putExtra("photoUrl", feed.getImage());
                    else if( !feed.getPhoto().equals("") )
                        myIntent.putExtra("photoUrl", feed.getPhoto());
                    else
                        return result;
                    myIntent.putExtra("display", true);
                    startActivity(myIntent);
                    result = true;
                }
                return result;
            }
        });

        // A post with a video opens the video player; otherwise the picture URL goes to the photo
        // viewer.
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( feed.getVideo().equals("")) {
                    Intent myIntent = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);
                    myIntent.putExtra("photoUrl", feed.getPicture());
                    startActivity(myIntent);
                }
                else {
                    Intent myIntent = new Intent(FeedCommentActivity.this, FullScreenVideoActivity.class);
                    myIntent.putExtra("uri", feed.getVideo());
                    startActivity(myIntent);
                }
            }
        });

        waitingForApproval.setVisibility(View.GONE);

        if (feed.getTitle().equals("")) title.setVisibility(View.GONE);
        else {
            title.setVisibility(View.VISIBLE);
            title.setText(feed.getTitle());
        }

        // The stored date is a string of epoch seconds, scaled to milliseconds: "1500000000"
        // becomes 1500000000000. Long.parseLong throws NumberFormatException on a non-numeric
        // string. Seconds are zeroed before the relative time is formatted.
        Calendar bDate = new GregorianCalendar();
        bDate.setTime(new Timestamp(Long.parseLong(feed.getDate()) * 1000));
        bDate.setTimeZone(TimeZone.getDefault());
        bDate.set(Calendar.SECOND, 0);
        date.setText(TimeHelper.fromNow(bDate.getTime(), this));

        text.setVisibility(View.VISIBLE);
        text.setText(feed.getText());

        // Without a picture the video frame and placeholder show only when a video URL exists;
        // native posts with a picture load it over the event_cover default; other types just load
        // the picture.
        if( feed.getPicture().equals("")) {
            picture.setVisibility( View.GONE );
            if (!feed.getVideo().equals("")) {
                videoFrame.setVisibility(View.VISIBLE);
                videoPlaceholder.setVisibility(View.VISIBLE);
            } else {
                videoFrame.setVisibility(View.GONE);
                videoPlaceholder.setVisibility(View.GONE);
            }
        }
        else if (feed.getType().equals("feed")) {
            picture.setVisibility(View.VISIBLE);
            videoPlaceholder.setVisibility(View.GONE);
            picture.setImageResource(R.drawable.event_cover);
            globalContents.getImageLoader(feed.getPicture(), picture);
            if (!feed.getVideo().equals(""))
                videoFrame.setVisibility(View.VISIBLE);
            else
                videoFrame.setVisibility(View.GONE);
        }
        else {
            picture.setVisibility(View.VISIBLE);
            globalContents.getImageLoader(feed.getPicture(), picture);
        }

        // An empty external URL hides the link preview; otherwise its title, URL and picture are
        // filled in.
        if (feed.getExternalUrl().equals("")) externalLayout.setVisibility(View.GONE);
        else {
            externalLayout.setVisibility(View.VISIBLE);
            externalTitle.setText(feed.getExternalTitle());
            externalUrl.setText(feed.getExternalUrl());
            globalContents.getImageLoader(feed.getExternalPicture(), externalPicture);
        }

        if (feed.getActionUrl().equals("") || feed.getActionTitle().equals("")) layoutAction.setVisibility(View.GONE);
        else {
            layoutAction.setVisibility(View.VISIBLE);
            actionTitle.setText(feed.getActionTitle());
        }

        controlsLayout.setVisibility(View.VISIBLE);
        // Sharing is never offered on this screen.
        share.setVisibility(View.GONE);

        // An event ID of 0 hides the like and comment controls and counts.
        if (feed.getEventID() == 0) {
            like.setVisibility(View.GONE);
            comment.setVisibility(View.GONE);
            txtLikeCount.setVisibility(View.GONE);
            txtCommentCount.setVisibility(View.GONE);
            txtShareCount.setVisibility(View.GONE);
        }
        else {
            like.setVisibility(View.VISIBLE);
            comment.setVisibility(View.VISIBLE);
            txtLikeCount.setVisibility(View.VISIBLE);
            txtCommentCount.setVisibility(View.VISIBLE);
            txtShareCount.setVisibility(View.GONE);

            like.setText(R.string.md_favorite);

            txtLikeCount.setText(String.valueOf(feed.getLikes()));
            txtCommentCount.setText(String.valueOf(feed.getComments()));
        }

        // Hides the action block, button and title whatever the check above decided.
        layoutAction.setVisibility(View.GONE);
        buttonAction.setVisibility(View.GONE);
        actionTitle.setVisibility(View.GONE);

        // Builds text such as a bold name list followed by a greyed plural phrase; with more than
        // two likes the expansion plural gets likes minus two, so 5 likes gives quantity 3.
        if (feed.getLikes() > 0) {

            try {
                likesLayout.setVisibility(View.VISIBLE);

                Spanned textPeople = Html.fromHtml(getResources().getQuantityString(R.plurals.text_people_like, feed.getLikes(),
                        "<font color=\"#9b9b9b\">", "</font>"));
                if (feed.getLikes() > 2)
                    textPeople = Html.fromHtml(getResources().getQuantityString(R.plurals.text_people_like_expansion, (feed.getLikes() - 2),
                            "<font color=\"#9b9b9b\">", "<strong>", (feed.getLikes() - 2), "</strong>", "</font>"));

                Spanned peopleLikes = Html.fromHtml("<strong>" + feed.formatPeopleLikes() + "</strong> ");
                txtLikesText.setText(TextUtils.concat(peopleLikes, textPeople));

                // Tapping the likes line opens the list of people who liked this post.
                txtLikesText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean result = true;
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Intent myIntent = new Intent(FeedCommentActivity.this, FeedLikesActivity.class);
                            myIntent.putExtra("feedID", feed.getFeedID());
                            startActivity(myIntent);
                        } else
                            result = false;
                        return result;
                    }
                });
            } catch (Exception ex) {
                likesLayout.setVisibility(View.GONE);
            }

        }
        else
            likesLayout.setVisibility(View.GONE);

        createAdapter(header);
    }

    /**
     * Texts shorter than 3 characters are rejected with a field error, so "ok" fails and "yes"
     * passes. A valid text shows a non-cancellable progress dialog and posts a create request that
     * feedCommentCreated answers.
     */
    private void doSendComment() {

        if (commentText.getText().toString().length() < 3) {
            commentText.setError(getString(R.string.errTextTooShort));
        }
        else {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            EventBus.getDefault().post(new FeedService.CreateFeedCommentEvent(user,
                    feed, commentText.getText().toString() ));

            // getCurrentEvent() is checked for null as in the screen tracking in onCreate.
            if (globalContents.getCurrentEvent() != null)
                tracking.track(new Tracking.Data(globalContents.getCurrentEvent().getEventID(), "action/feed/comment", feed.getFeedID(), new Date().getTime()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shown feed's ID so a recreated activity can reload the same Feed row in
        // onCreate.
        outState.putInt("feedID", feed.getFeedID());
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Subscribing here and unsubscribing in onPause means replies that come while paused are
        // not handled by this activity.
        EventBusHelper.register(EventBus.getDefault(), this);

        globalContents = GlobalContents.getGlobalContents(this);

        user = globalContents.getAuthenticatedUser();

        if( listComments == null )
            listComments = (RecyclerView) findViewById(R.id.listComments);

        // Every resume replaces the scroll listener with a new one, and so does onRefresh.
        instantiateEndlessScroll();

        // A loud refresh on every resume resets paging and loads the first page again.
        refresh(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * Dismisses the send dialog, then appends the returned comment, scrolls to the list end,
     * clears the input and increments and saves the local comment count. A null body is reported
     * as a network error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentCreated( FeedService.FeedCommentCreatedEvent event ) {

        if( progressDialog != null )
            progressDialog.dismiss();

        if( event.response.body() != null )
        {
            if( adapter == null )
            {
                // Without an adapter, a quiet refresh loads comments at the current offset instead
                // of appending locally.
                refresh(false);
            }
            else
            {
                adapter.addToDataList(new FeedCommentAdapter.Data(event.response.body()));
                listComments.smoothScrollToPosition(adapter.getItemCount());
                commentText.setText("");
                feed.addComment();
                feed.saveToBD(this);
            }
        }
        else
        {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * Stops the spinner, then replaces the list when offset is 0 or appends otherwise. The new
     * offset is this page's size plus 20 per earlier page: pages of 20, 20 and 5 give offsets 20,
     * 40 and 45, and counter becomes 3.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentsLoaded( FeedService.FeedCommentsLoadedEvent event ) {

        if (pullToRefreshLayout != null) {
            pullToRefreshLayout.setRefreshing(false);
        }

        if( event.response.body() != null )
        {
            if( offset == 0 )
            {
                adapter.setDataList(FeedCommentAdapter.Data.makeList(event.response.body()));
            }
            else
            {
                adapter.addToDataList(FeedCommentAdapter.Data.makeList(event.response.body()));
            }
            offset = event.response.body().size() + (counter * 20);
            counter++;
        }
        else
        {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * The header is stored as the adapter's first view, and the click listener handles per-comment
     * options, author taps and picture taps.
     */
    public void createAdapter(final View firstView) {

        adapter = new FeedCommentAdapter(this);
        adapter.setFirstView(new FeedCommentAdapter.Data(firstView));
        adapter.setAdapterClickListener(new FeedCommentAdapter.OnClickListener()
        {

            @Override
            public void onOptionsClick(final FeedComment feedComment, View view) {
                PopupMenu popup = new PopupMenu(FeedCommentActivity.this, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_post_comment, popup.getMenu());

                // The first menu item is hidden unless the user wrote this comment or is staff.
                if( !(feedComment.getPersonID() == user.getPersonID()) && !user.isStaff(FeedCommentActivity.this) ) {
                    popup.getMenu().getItem(0).setVisible(false);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch( item.getItemId() )
                        {
                            case R.id.action_remove:
                                // Removal is only requested here; the list changes when
                                // onFeedCommentRemovedEvent reports success.
                                EventBus.getDefault().post(new FeedService.RemoveFeedCommentEvent(user, feedComment));

                                break;
                            case R.id.action_report:
                                EventBus.getDefault().post(new FeedService.ReportFeedCommentEvent(user, feedComment));
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }

            @Override
            public void onPersonClick(FeedComment feedComment) {
                Intent myIntent = new Intent(FeedCommentActivity.this, PersonActivity.class);
                myIntent.putExtra("personID", feedComment.getPersonID());
                startActivity(myIntent);
                GlobalContents.slideTransitionBegin(FeedCommentActivity.this);
            }

            @Override
            public void onPersonPictureClick(FeedComment feedComment) {
                Intent myIntent = new Intent(FeedCommentActivity.this, FullScreenSinglePhotoActivity.class);
                if (!feedComment.getImage().equals("")) {
                    myIntent.putExtra("photoUrl", feedComment.getImage());
                    myIntent.putExtra("display", true);
                    startActivity(myIntent);
                }
            }
        });

        listComments.setAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void feedCommentsError( FeedService.FeedCommentsErrorEvent event ) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicFeedNetworkError( FeedService.BasicFeedNetworkError event ) {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCommentReportedEvent( FeedService.FeedCommentReportedEvent event ) {

        // Success requires both a body and HTTP status 200; anything else shows the network error.
        if( event.response.body() != null && event.response.code() == 200 )
        {
            SnackbarHelper.make(coordinatorLayout, R.string.alert_msg_report);
        }
        else
        {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * On success, removes from the adapter any entry whose comment ID equals the removed comment's
     * ID; entries without a comment, such as the header, are skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedCommentRemovedEvent( FeedService.FeedCommentRemovedEvent event ) {

        if( event.response.body() != null && event.response.code() == 200 )
        {
            SnackbarHelper.make(coordinatorLayout, R.string.alert_msg_remove);

            if( listComments != null && adapter != null ) {
                List<FeedCommentAdapter.Data> dataList = adapter.getDataList();

                for (int i = 0; i < dataList.size(); i++) {
                    FeedCommentAdapter.Data data = dataList.get(i);
                    if (data != null && data.feedComment != null
                            && event.removedFeed != null) {

                        if (data.feedComment.getFeedCommentID() == event.removedFeed.getFeedCommentID()) {
                            adapter.removeFromDataList(data);
                        }
                    }
                }
            }
        }
        else
        {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * Detaches the previous listener before adding a new one, so one CommentEndlessScroll instance
     * is attached at a time.
     */
    private void instantiateEndlessScroll() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) listComments.getLayoutManager();

        if( commentEndlessScroll != null )
            listComments.removeOnScrollListener(commentEndlessScroll);
        commentEndlessScroll = new CommentEndlessScroll(linearLayoutManager, this);
        listComments.addOnScrollListener(commentEndlessScroll);
    }

    @Override
    public void onRefresh() {
        instantiateEndlessScroll();
        refresh(true);
    }

    /**
     * A loud refresh resets offset and counter and shows the spinner, so the reply replaces the
     * list; a quiet one keeps the offset and requests the next page.
     */
    public void refresh( boolean loud )
    {
        if( loud )
        {
            flushLoadFeed();
            pullToRefreshLayout.setRefreshing(true);
        }

        requestFeedLoad();
    }

    private void flushLoadFeed()
    {
        counter = 0;
        offset = 0;
    }

    /**
     * Pages are 20 comments long and start at the current offset.
     */
    public void requestFeedLoad()
    {
        // Without a signed-in user or a loaded feed no request is posted, so the spinner stops.
        if( user == null || feed == null ) {
            pullToRefreshLayout.setRefreshing(false);
            return;
        }

        EventBus.getDefault().post(new FeedService.LoadFeedCommentsEvent(user, feed, 20, offset));
    }

    public void onBackPressed() {
        super.onBackPressed();

        GlobalContents.slideTransitionFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button, including the slide
                // transition.
                this.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Loads another page near the list's end. It holds the activity only weakly, so an attached
     * listener does not keep a destroyed activity from being collected.
     */
    private static class CommentEndlessScroll extends EndlessRecyclerViewScrollListener
    {
        WeakReference<FeedCommentActivity> feedFragmentWeakReference;

        public CommentEndlessScroll(LinearLayoutManager linearLayoutManager, FeedCommentActivity feedFragment) {
            super(linearLayoutManager);
            feedFragmentWeakReference = new WeakReference<FeedCommentActivity>(feedFragment);
        }

        @Override
        public void onLoadMore(int current_page, int totalItemCount) {
            // The activity may already be collected, in which case nothing is loaded.
            if( feedFragmentWeakReference.get() == null )
                return;

            FeedCommentActivity feedFragment = feedFragmentWeakReference.get();

            //Offset already updated for next load
            if( totalItemCount > calcLoadMore(feedFragment))
            {
                feedFragment.pullToRefreshLayout.setRefreshing(true);
                //load more
                feedFragment.requestFeedLoad();
            }
        }

        /**
         * Truncates to an int: offset 45 gives 36.
         */
        private int calcLoadMore( FeedCommentActivity feedFragment )
        {
            return (int)(feedFragment.getOffset() * 0.8);
        }
    }

    public int getOffset() {
        return offset;
    }
}
