/*
 * Shows a scrolling list of feed posts for the current event, or for the fixed company ID 1002
 * when no event is set, with pull-to-refresh, endless paging and actions on each post. Nearly all
 * data moves over the default EventBus. onResume posts LoadFeedFromBD, and its background
 * subscriber either replays cached posts from the ORMLite database as a FeedListEvent or falls
 * back to a network request; network requests go out as LoadFeedListEvent with a page size of 20,
 * and the @Subscribe methods handle the replies while the fragment is registered, between onResume
 * and onPause. onCreateView must run before onResume, because configureFeedFragment, the scroll
 * listener and the click listeners all use the views it finds. The reachedEnd flag and the static
 * lock in FeedEndlessScroll together stop page requests once a page comes back empty or while one
 * is still pending.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.FeedActivity;
import com.dalmeria.inevent.FeedCommentActivity;
import com.dalmeria.inevent.FeedNewActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.FullScreenVideoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FeedService;
import com.j256.ormlite.dao.Dao;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Implements the refresh-layout callback so pull-to-refresh reaches onRefresh, and InEventFragment
 * so the host can call getType and onTabReSelect. The host activity must be a ToolbarActivity,
 * since getActivity() is cast to it in onCreateView and onResume.
 */
public class FeedFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, InEventFragment {
    /**
     * Log tag, also used by the messages of the nested scroll listener.
     */
    public static final String TAG = "FeedFrag";

    //UI
    private RecyclerView recyclerView;
    /**
     * Set in onCreateView. configureFeedFragment makes this fragment its refresh listener, and
     * onLoadFeed, onRefreshError, onPause and the scroll listener switch its spinner on or off.
     */
    private RecyclerRefreshLayout pullToRefreshLayout;
    /**
     * Placeholder shown in place of the list when the adapter holds no posts; verifyEmptyState,
     * onRefreshError and loadFeedListRecyclerView toggle it.
     */
    private View layoutNoContent;
    /**
     * Host activity, read again in onCreateView and on every onResume. Its fab, tracking,
     * coordinatorLayout and action bar are used throughout, so most methods assume it is non-null.
     */
    private ToolbarActivity mainActivity = null;

    //Content
    private FeedAdapter adapter;
    /**
     * Signed-in user, read again on every resume. When it is null the options menu does not open,
     * likes and shares are not sent to the server, and the share count is not updated.
     */
    private Person user;
    /**
     * Current event from GlobalContents. When it is null, loads and the cache query use company ID
     * 1002 instead, and the event tracking calls are skipped.
     */
    private Event event;
    private GlobalContents globalContents;
    private CompanyTool companyTool;
    /**
     * ORMLite DAO for cached posts. It stays null if opening it throws; in that case
     * loadFeedFromBD tries again and onFeedReportedEvent skips its database writes.
     */
    private Dao<Feed, Integer> feedDao;

    //Control
    private boolean reachedEnd = false;
    /**
     * Scroll listener currently attached to recyclerView, kept so the next resume can detach it;
     * null until the first resume.
     */
    private EndlessRecyclerViewScrollListener endlessScrollListener;

    //Bus
    private EventBus mBus = EventBus.getDefault();

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public FeedFragment() {
    }

    /**
     * Carries no data. Posting an instance on the default EventBus reaches loadFeedFromBD, which
     * runs on a background thread.
     */
    private static class LoadFeedFromBD {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the fragment manager adds the returned
        // view itself.
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);

        // The host must be a ToolbarActivity; any other host throws ClassCastException here.
        mainActivity = (ToolbarActivity) getActivity();
        // Fetched before the title and the empty-state heading, which both ask it for the feed tab
        // text.
        companyTool = GlobalContents.getCompanyTool(mainActivity);

        // Set Action Bar title to main title.
        if (!(mainActivity instanceof MainActivity) && mainActivity.getSupportActionBar() != null) {
            // Skipped inside MainActivity or when there is no action bar. The title comes from
            // companyTool for the key feed, with the bundled title string passed as the second
            // argument.
            mainActivity.getSupportActionBar().setTitle(companyTool.getTabText("feed", getString(R.string.feedTitle)));
        }

        // Setup RecyclerView
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Get View when there are no results.
        layoutNoContent = rootView.findViewById(R.id.layoutNoContent);

        if (mainActivity instanceof FeedActivity) {
            // Inside FeedActivity the list drops all padding; other hosts keep the padding from
            // the layout.
            recyclerView.setPadding(0, 0, 0, 0);
        }

        // Setting up "no content" text.
        ImageView imageBig = (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        TextView  textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        TextView  textMessage = (TextView) rootView.findViewById(R.id.textMessage);

        imageBig.setImageResource(R.drawable.empty_state_feed);
        // Same companyTool lookup as the action-bar title, here with the no-content title string
        // as the second argument.
        textTitle.setText(companyTool.getTabText("feed", getString(R.string.text_no_content_feed_title)));
        textMessage.setText(R.string.text_no_content_feed_message);


        // Get RecyclerRefreshLayout
        pullToRefreshLayout = (RecyclerRefreshLayout)
                rootView.findViewById(R.id.pullToRefreshLayout);

        // Set its design based on RecyclerRefreshView class.
        RecyclerRefreshView.setRefreshViewForRecyclerView(pullToRefreshLayout);

        // Only views are set up here; the adapter, listeners and data are attached later, in
        // onResume.
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for FOR_REFRESH reloads from offset 0, whatever resultCode is, so a cancelled
        // new-post screen also reloads. FabOnClickListener starts FeedNewActivity with this code.
        if (requestCode == Codes.FOR_REFRESH) {
            flushLoadFeed();
            requestFeedLoad(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume so the field follows the activity that currently hosts the
        // fragment.
        mainActivity = (ToolbarActivity) getActivity();

        if (mainActivity instanceof EventActivity){
            ((EventActivity)mainActivity).uncollapseToolbar();
        }

        // Register EventBus
        EventBusHelper.register(EventBus.getDefault(), this);

        // Order matters: configureFeedFragment sets the layout manager and creates the adapter,
        // and instantiateEndlessScroll and setClickListenersForAdapter then rely on both.
        configureFeedFragment();
        // A new scroll listener is added on every resume and the previous one is removed first.
        instantiateEndlessScroll();
        setClickListenersForAdapter();

        // A missing or empty adapter starts from the database cache on a background thread. A
        // filled adapter reloads quietly, without the spinner, only when
        // UpdateManager.shouldUpdate for the key feed with 75000L returns true.
        if (adapter == null || adapter.getItemCount() == 0) {
            EventBus.getDefault().post(new LoadFeedFromBD());
        } else if(UpdateManager.shouldUpdate("feed", getActivity(), 75000L)){
            refreshFeedOnMainThread(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister EventBus
        EventBusHelper.unregister(EventBus.getDefault(),this);

        // The FAB belongs to the activity, so its listener is cleared here; configureFeedFragment
        // sets it again on the next resume.
        if (mainActivity != null && mainActivity.fab != null) {
            mainActivity.fab.setOnClickListener(null);
        }
        if (pullToRefreshLayout != null) {
            // Stops the spinner now, because replies posted after unregistering are no longer
            // delivered to the subscribers that would stop it.
            pullToRefreshLayout.setRefreshing(false);
        }
    }

    private void configureFeedFragment(){
        // Lets this fragment add items to the options menu.
        setHasOptionsMenu(true);

        try {
            // If the DAO cannot be opened, the error is only logged and feedDao keeps its previous
            // value.
            DatabaseHelper dh = ContentHelper.getDbHelper(getActivity());
            feedDao = dh.getFeedDao();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        // Get instance of GlobalContents
        globalContents = GlobalContents.getGlobalContents(getActivity());

        // Get current event.
        event = globalContents.getCurrentEvent();

        if (event != null) {
            // Each tracking entry holds the event ID, an item ID of 0 and the current time in
            // milliseconds.
            mainActivity.tracking.track(
                    new Tracking.Data(event.getEventID(), "screen/feed", 0, new Date().getTime()));
            mainActivity.tracking.track(
                    new Tracking.Data(event.getEventID(), "action/feed", 0, new Date().getTime()));
        }

        // Get current user.
        user = globalContents.getAuthenticatedUser();

        // Attach refresh listener.
        pullToRefreshLayout.setOnRefreshListener(this);

        // Setup layout manager.
        if (recyclerView.getLayoutManager() == null) {
            // Created only once; later resumes keep the existing manager, which
            // instantiateEndlessScroll casts to LinearLayoutManager.
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        }

        // Instantiate adapter.
        if (adapter == null) {
            // The adapter field outlives the fragment's views. When the view is recreated, the
            // same adapter and its posts are attached to the new RecyclerView, and onResume then
            // skips the database load.
            adapter = new FeedAdapter(mainActivity);
        }
        // Setup adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        if (mainActivity.fab != null) {
            // The listener reaches the fragment only through a WeakReference, so the activity's
            // button does not keep this fragment alive.
            mainActivity.fab.setOnClickListener(new Listeners.FabOnClickListener(new WeakReference<>(this)));
            mainActivity.fab.setVisibility(View.VISIBLE);
            mainActivity.fab.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.m_ic_action_new_light));
        }

        // Records screen/event in addition to the screen/feed and action/feed entries above.
        if (mainActivity != null && mainActivity.tracking != null && event != null) {
            mainActivity.tracking.track(
                    new Tracking.Data(event.getEventID(), "screen/event", 0, new Date().getTime()));
        }

        // After 200 milliseconds, set which tab is selected.
        if (mainActivity instanceof EventActivity) {

            Handler handler = new Handler(Looper.getMainLooper());

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null) {
                            // Runs 200 ms later on the main looper and selects the bottom-bar tab
                            // whose ID comes from getType, provided the host still has a bottom
                            // bar.
                            eventActivity.bottomBar.selectTabWithId2(FeedFragment.this.getType().getTabId());
                        }
                    }
                }
            };
            handler.postDelayed(runnable, 200);
        }
    }

    /**
     * Builds a FeedEndlessScroll on the current layout manager, which configureFeedFragment must
     * already have set as a LinearLayoutManager, otherwise the cast fails.
     */
    private void instantiateEndlessScroll() {
        EndlessRecyclerViewScrollListener scrollListener;

        // Retrieve the LinearLayoutManager
        LinearLayoutManager linearLayoutManager =
                (LinearLayoutManager) recyclerView.getLayoutManager();

        // Create the EndlessScrollListener from the same
        // LinearLayoutManager.
        scrollListener = new Listeners.FeedEndlessScroll(
                linearLayoutManager, this);

        // Add it to RecyclerView, too
        if (endlessScrollListener != null) {
            // Detaching the previous pager first keeps a single one attached, so one scroll cannot
            // fire several page requests.
            recyclerView.removeOnScrollListener(endlessScrollListener);
        }
        recyclerView.addOnScrollListener(scrollListener);
        endlessScrollListener = scrollListener;
    }

    /**
     * Installs one listener whose callbacks receive the adapter position; each reads its Feed with
     * adapter.getItem(pos) at the moment of the click.
     */
    private void setClickListenersForAdapter() {
        // Set on click listeners.
        adapter.setOnClickListener(new FeedAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {

            }

            @Override
            public void onPersonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                Feed feed =
                        (Feed) adapter.getItem(pos);

                // Twitter and Facebook posts open the author's web profile; every other type opens
                // PersonActivity with the post's personID.
                switch (FeedAdapter.ViewType.parseType(feed.getType())) {

                    case TWITTER:
                        handleSocialPersonClick(feed);
                        break;
                    case FACEBOOK:
                        handleSocialPersonClick(feed);
                        break;
                    default:
                        // Instantiate new PersonActivity, adding
                        // personID for info download.
                        Intent intent = new Intent(mainActivity, PersonActivity.class);
                        intent.putExtra("personID", feed.getPersonID());
                        mainActivity.startActivity(intent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                        break;
                }
            }

            @Override
            public void onPersonPictureClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                // Get instance of clicked feed.
                Feed feed =
                        (Feed) adapter.getItem(pos);

                Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                intent.putExtra("photoUrl", FeedAdapter.handlePersonImage(feed));
                intent.putExtra("display", true);
                mainActivity.startActivity(intent);
            }

            @Override
            public void onFeedOptionsClick(View view, RecyclerView.ViewHolder viewHolder, final int pos) {

                // No menu opens without a signed-in user, so the remove action can call
                // user.getTokenID() without a null check.
                if (user != null) {
                    final FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                    final Feed feed =
                            (Feed) adapter.getItem(pos);

                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(getActivity(), holder.buttonFeedOptions);

                    // Inflate the menu.
                    if (user != null && user.isStaff(FeedFragment.this.getContext())) {
                        // Staff users get the staff menu and everyone else the normal one. The
                        // switch below handles the remove, report, pin and disapprove IDs and
                        // ignores any other item.
                        popup.getMenuInflater().inflate(R.menu.menu_post_staff, popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.menu_post, popup.getMenu());
                    }

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Delegates the action to the right action.
                            switch (item.getItemId()) {

                                case R.id.action_remove:
                                    feedActionRemove(feed, pos);
                                    break;
                                case R.id.action_report:
                                    feedActionReport(pos);
                                    break;
                                case R.id.action_pin:
                                    feedActionPin(pos);
                                    break;
                                case R.id.action_disapprove:
                                    feedActionDisapprove(pos);
                                    break;
                            }

                            // Returns true for every item, so the click counts as handled even for
                            // IDs the switch does not list.
                            return true;
                        }
                    });

                    // Show popup menu.
                    popup.show();
                }
            }

            @Override
            public void onPictureClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                Feed feed = (Feed) adapter.getItem(pos);
                String picture;
                Log.d("onPictureClick","Clicked!");
                // FEED posts show getPicture, PHOTO posts show getUrl, and every other type shows
                // getPicture.
                switch (FeedAdapter.ViewType.parseType(feed.getType())) {
                    case FEED:
                        picture = feed.getPicture();
                        break;
                    case PHOTO:
                        picture = feed.getUrl();
                        break;
                    default:
                        picture = feed.getPicture();
                        break;
                }
                // An empty video string opens the photo viewer with the chosen picture; any other
                // value goes to the video player as the uri extra. getVideo must not return null
                // here, or equals throws.
                if (feed.getVideo().equals("")) {
                    Intent i = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    i.putExtra("photoUrl", picture);
                    mainActivity.startActivity(i);
                } else {
                    Intent i = new Intent(mainActivity, FullScreenVideoActivity.class);
                    i.putExtra("uri", feed.getVideo());
                    mainActivity.startActivity(i);
                }
            }

            @Override
            public void onExternalLayoutClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                Feed feed = (Feed) adapter.getItem(pos);
                Intent intent = new Intent(Intent.ACTION_VIEW);

                // Opens the post's external URL in whichever app handles ACTION_VIEW.
                intent.setData(Uri.parse(feed.getExternalUrl()));
                mainActivity.startActivity(intent);
            }

            @Override
            public void onButtonActionClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                final Feed feed = (Feed) adapter.getItem(pos);

                // For a post of type feed, a FeedEditEvent sets approved to 1, and the pending
                // badge and action row are hidden at once, before any reply arrives. For type
                // material, the URL opens and a download is tracked with the material ID. Other
                // types do nothing.
                if (feed.getType().equals("feed")) {

                    // Send event using EventBus
                    EventBus.getDefault().post(new FeedService.FeedEditEvent(user, feed, "approved", 1));

                    // Hide elements from current view.
                    holder.waitingForApproval.setVisibility(View.GONE);
                    holder.layoutAction.setVisibility(View.GONE);

                } else if (feed.getType().equals("material")) {

                    // Create intent to open the material.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(feed.getUrl()));

                    // Start the intent.
                    mainActivity.startActivity(i);

                    if (FeedFragment.this.event != null) {
                        mainActivity.tracking.track(
                                new Tracking.Data(FeedFragment.this.event.getEventID(), "action/material/download", feed.getMaterialID(), new Date().getTime()));
                    }
                }
            }

            @Override
            public void onLikeClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                final FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                final Feed feed =
                        (Feed) adapter.getItem(pos);
                // Posts with event ID 0 ignore likes. toggleLike receives this row's holder;
                // onToggleResponseEvent later updates the holder carried in its event.
                if (feed.getEventID() != 0) {
                    if (user != null) {
                        feed.toggleLike(user.getTokenID(), new DefAPI(null), holder);
                    }
                    if (event != null) {
                        mainActivity.tracking.track(
                                new Tracking.Data(event.getEventID(), "action/feed/like", feed.getFeedID(), new Date().getTime()));
                    }
                }
            }

            @Override
            public void onShareClick(View view, RecyclerView.ViewHolder viewHolder,
                                     int pos) {
                final FeedAdapter.ViewHolder holder = (FeedAdapter.ViewHolder) viewHolder;
                final Feed feed =
                        (Feed) adapter.getItem(pos);
                String text;

                // A post with a picture shares its text and picture. Otherwise the text is a
                // hashtag of the event nickname, or of the app name when there is no event,
                // followed by the external URL if one is set, else by the post text; for nickname
                // expo and text Hello this gives #expo Hello.
                if (!feed.getPicture().equals("")) {
                    EventBus.getDefault().post(new InEvent.ShareIntentEvent(feed.getText(), feed.getPicture(), getActivity()));
                } else {
                    if (event != null) {
                        text = "#" + event.getNickname() + " ";
                    } else {
                        text = "#" + mainActivity.getString(R.string.app_name) + " ";
                    }
                    if (!feed.getExternalUrl().equals("")) {
                        text += feed.getExternalUrl();
                    } else {
                        text += feed.getText();
                    }
                    EventBus.getDefault().post(new InEvent.ShareIntentEvent(text, null, getActivity()));
                }

                if (user != null) {
                    feed.share(user.getTokenID(), new DefAPI(null));
                    // The label shows the share count held before this click plus one, so a post
                    // at 4 shows 5 without waiting for a reload.
                    holder.txtShareCount.setText(String.valueOf(feed.getShares() + 1));
                }

                if (event != null) {
                    mainActivity.tracking.track(
                            new Tracking.Data(event.getEventID(), "action/feed/share", feed.getFeedID(), new Date().getTime()));
                }
            }

            @Override
            public void onLayoutViaSocialMediaClick(View view, RecyclerView.ViewHolder viewHolder,
                                                    int pos) {
                Feed feed =
                        (Feed) adapter.getItem(pos);

                // Same profile handling as a person click on a Twitter or Facebook post.
                handleSocialPersonClick(feed);
            }

            @Override
            public void onCommentsClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                Feed feed = (Feed) adapter.getItem(pos);
                // Posts with event ID 0 do nothing. Otherwise the post is saved to the database
                // before FeedCommentActivity starts, and only its feedID travels in the intent.
                if (feed.getEventID() != 0) {
                    Intent intent = new Intent(mainActivity, FeedCommentActivity.class);
                    intent.putExtra("feedID", feed.getFeedID());
                    ((Feed) adapter.getItem(pos)).saveToBD(getActivity());
                    mainActivity.startActivity(intent);
                }
            }

            @Override
            public void onReportClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {

            }

            // Builds the profile URL by appending the post's username to the Twitter or Facebook
            // address; any other type opens nothing.
            private void handleSocialPersonClick(Feed feed) {
                // Get the view type of the feed.
                FeedAdapter.ViewType viewType =
                        FeedAdapter.ViewType.parseType(feed.getType());

                // if it's Twitter, open Twitter profile on browser.
                if (viewType == FeedAdapter.ViewType.TWITTER) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.
                            parse("https://twitter.com/" + feed.getUsername()));
                    mainActivity.startActivity(intent);
                }

                // if it's Facebook post, open Facebook profile.
                else if (viewType == FeedAdapter.ViewType.FACEBOOK) {
                    // Open Facebook on web browser.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.
                            parse("https://facebook.com/" + feed.getUsername()));
                    mainActivity.startActivity(webIntent);
                }
            }
        });
    }

    /**
     * The item is read from the adapter when OK is pressed, not when the dialog opens, and the
     * posted FeedEditEvent sets approved to 0.
     */
    public void feedActionDisapprove(final int pos) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_disapprove_post)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trigger the rest of the action.
                        EventBus.getDefault().post(
                                new FeedService.FeedEditEvent(
                                        user,
                                        (Feed) adapter.getItem(pos),
                                        "approved",
                                        0));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void feedActionPin(final int pos) {
        // Get references.
        final Feed feed = adapter.getItem(pos);
        // The pinned state is captured when the dialog opens and flipped on OK: a pinned post is
        // sent with 0, an unpinned one with 1, and the dialog message names the matching
        // direction.
        final boolean pinned = feed.isPinned();
        new AlertDialog.Builder(getActivity())
                .setMessage(pinned ? R.string.alert_unpin_post : R.string.alert_pin_post)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trigger the rest of the action.
                        EventBus.getDefault().post(new FeedService.FeedEditEvent(user, feed, "pinned", pinned ? 0 : 1));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void feedActionReport(final int pos) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_feed_report)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trigger the rest of the action.
                        EventBus.getDefault().post(new FeedService.ReportFeedEvent(globalContents.getAuthenticatedUser(),(Feed)adapter.getItem(pos)));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }



    /**
     * Reachable only from the options menu, which needs a signed-in user, so user is non-null when
     * delete is called.
     */
    public void feedActionRemove(final Feed feed, final int pos) {
        // Instantiate an AlertDialog.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                // Set title of AlertDialog.
                .setTitle(R.string.popup_remove_post_title)
                // Set description of AlertDialog.
                .setMessage(R.string.popup_remove_post_message)
                // Set listener for "yes" button of AlertDialog.
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Instantiate ProgressDialog and show it.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

                        progressDialog.setMessage(getActivity().getString(R.string.progress_please_wait));
                        progressDialog.show();

                        feed.delete(user.getTokenID(), new DefAPI(
                                new Delegate() {
                                    @Override
                                    public void requestResults(boolean hasInternet, Response<String> postResponse, JSONObject results, String message) {
                                        progressDialog.dismiss();
                                        if (hasInternet) {
                                            // Only a 200 reply removes the post. Any other code,
                                            // or no connection, shows the same network-error toast
                                            // and leaves both the list and the database unchanged.
                                            if (postResponse.code() == 200) { // Post removed.

                                                // Remove from adapter.
                                                adapter.remove(feed);
                                                // Remove from database.
                                                feed.removeFromBD(getActivity());
                                                // Notify RecyclerView adapter.
                                                adapter.notifyItemRemoved(pos);
                                                // Items from pos onward are marked as changed so
                                                // their rows rebind after the shift;
                                                // verifyEmptyState then shows the placeholder if
                                                // this was the last post.
                                                adapter.notifyItemRangeChanged(pos, adapter.getItemCount());

                                                verifyEmptyState();

                                            } else {

                                                ToastHelper.make(R.string.toastNetworkError, getActivity());

                                            }
                                        } else {
                                            ToastHelper.make(R.string.toastNetworkError, getActivity());
                                        }

                                    }

                                    @Override
                                    public Context getContext() {
                                        return null;
                                    }
                                }));
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create();

        // Show AlertDialog to user.
        alertDialog.show();
    }

    /**
     * A null body counts as failure and shows the network-error snackbar. Otherwise each returned
     * post is removed from the adapter, with a loud refresh for each one while the adapter is
     * non-empty, and stored with createOrUpdate. Nothing happens for a post while feedDao is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedReportedEvent(FeedService.FeedReportedEvent feedReportedEvent){
        List<Feed> feeds = feedReportedEvent.response.body();
        if(feeds != null){

            ToastHelper.make(R.string.snackbar_feed_reported,getContext());

            for(Feed feed : feeds) {
                if (feedDao != null) {
                    if(adapter != null && adapter.getItemCount() > 0) {
                        adapter.removeFromDataList(feed);
                        refresh(true);
                    }
                    try {
                        feedDao.createOrUpdate(feed);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }
    }

    /**
     * A null body counts as a server error and goes through basicNetworkError. A body with code
     * 200 shows the synced toast. Both paths reload from offset 0 with the spinner; a non-null
     * body with any other code does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedEdited(FeedService.FeedEditedEvent event) {
        // Check if everything went okay.
        // If it had an internal error in the feed server.
        if (event.response.body() == null) {
            basicNetworkError();
        } else if (event.response.code() == 200) {
            ToastHelper.make(R.string.toastSyncronized, getContext());
            refresh(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedApproveError(FeedService.BasicFeedNetworkError event) {
        basicNetworkError();
    }

    /**
     * Shows the network-error snackbar, then reloads from offset 0 with the spinner so the list
     * matches the server again.
     */
    private void basicNetworkError() {
        // Show the network error.
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        // Refresh feed list on UI trigger to sync.
        refresh(true);
    }

    /**
     * Updates the row only when the holder and both its views are present. liked picks the filled
     * icon, otherwise the outline icon, and the count shows the likes value from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToggleResponseEvent(FeedService.ToggleResponseEvent toggleResponseEvent) {
        // Verify if all subviews are available.
        if (toggleResponseEvent.holder != null &&
                toggleResponseEvent.holder.like != null &&
                toggleResponseEvent.holder.txtLikeCount != null) {

            // Change icon of UI.
            if (toggleResponseEvent.liked) {
                toggleResponseEvent.holder.like.setText(R.string.md_favorite);
            } else {
                toggleResponseEvent.holder.like.setText(R.string.md_favorite_outline);
            }

            // Change number of UI.
            toggleResponseEvent.holder.txtLikeCount.setText(String.valueOf(toggleResponseEvent.likes));
        }
    }

    /**
     * Runs on an EventBus background thread, so it must not touch views directly; refreshFeed
     * passes view work to the main thread. A SQLException leaves the list empty, which falls
     * through to a network load.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void loadFeedFromBD(LoadFeedFromBD loadFeedFromBD) {
        List<Feed> feedList = new ArrayList<>();

        try {
            if (feedDao == null) {
                feedDao = ContentHelper.getDbHelper(getActivity()).getFeedDao();
            }
            if (event != null) {
                // Newest date first. With an event, posts match either that event's ID or company
                // ID 1002; without one, only company ID 1002.
                feedList = feedDao.queryBuilder().orderBy("date", false).where().eq("eventID", event.getEventID()).or().eq("companyID", 1002).query();
            } else {
                feedList = feedDao.queryBuilder().orderBy("date", false).where().eq("companyID", 1002).query();
            }
        } catch (SQLException ignore) {
            ignore.printStackTrace();
        }

        refreshFeed(feedList);
    }

    /**
     * Cached posts are posted as a FeedListEvent marked fromBd, which onLoadFeed receives on the
     * main thread because it subscribes with ThreadMode.MAIN. An empty cache instead queues a loud
     * network refresh on the main thread.
     */
    private void refreshFeed(List<Feed> feedList) {

        Log.d(TAG, "refreshFeed");

        if (feedList != null && feedList.size() > 0) {
            mBus.post(new FeedService.FeedListEvent(Response.success(feedList)).setFromBd(true));
        } else {
            refreshFeedOnMainThread(true);
        }
    }

    /**
     * Needed because refresh touches the refresh layout and is also reached from the background
     * subscriber; loud decides whether the spinner shows.
     */
    private void refreshFeedOnMainThread(final boolean loud) {
        Log.d(TAG, "refreshFeedOnMainThread");
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh(loud);
            }
        });
    }

    /**
     * Loud refreshes, from pull-to-refresh, errors and an empty cache, show the spinner; the quiet
     * one from onResume loads in the background. Both request offset 0.
     */
    private void refresh(boolean loud) {
        // If loud, show the refreshing indicator.
        if (loud) {
            flushLoadFeed();
            pullToRefreshLayout.setRefreshing(true);
        }

        // Request download of Feed.
        requestFeedLoad(0);
    }

    /**
     * Requests 20 posts starting at offset. An offset of 0 means a fresh first page and clears
     * reachedEnd; the scroll listener passes the number of items already shown, such as 20 after
     * one page, to get the next page.
     */
    public void requestFeedLoad(int offset) {
        // If it's a fresh required loading, not auto-loaded on endless scroll.
        if(offset == 0){
            // Resets reached end.
            reachedEnd = false;
        }

        Log.d(TAG, "requestFeedLoad with offset = " + offset);

        // Event feeds go through buildLoadFromEvent, which also receives the activity; without an
        // event, the feed for company ID 1002 is requested.
        if (event != null) {

            // Request the feed list of the current event.
            EventBus.getDefault().post(FeedService.LoadFeedListEvent.buildLoadFromEvent(user, event, 20, offset, getActivity()));
        } else {
            // Request the feed list of the company.
            EventBus.getDefault().post(FeedService.LoadFeedListEvent.buildLoadFromCompany(user, 1002, 20, offset));
        }
    }

    //When there is a new request to load Feed, flush the fact that we hadn't reached the endless scroll.
    private void flushLoadFeed() {
        // Reset Reached end.
        reachedEnd = false;
    }

    // Clear the Feed table so posts are stored from zero.
    private void clearFeedTable() {

        // Read DB variable from DatabaseHelper.
        if (getActivity() != null) {
            DatabaseHelper dbHelper = ContentHelper.getDbHelper(getActivity());
            if (dbHelper != null) {
                try {
                    // A local DAO, fetched fresh from the helper, hides the feedDao field inside
                    // this block.
                    Dao<Feed, Integer> feedDao = dbHelper.getFeedDao();
                    // Delete everything from feed.
                    if (feedDao != null) {
                        // A deleteBuilder with no where clause removes every cached post, not only
                        // those of the current event.
                        feedDao.deleteBuilder().delete();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Called on pull to refresh.
    @Override
    public void onRefresh() {
        // Pull-to-refresh always restarts from offset 0 with the spinner showing.
        flushLoadFeed();
        refresh(true);
    }

    /**
     * Handles every FeedListEvent on the main thread. An empty list sets reachedEnd so paging
     * stops, and the adapter is left as it is. A non-empty network page that is not an append
     * first clears the Feed table, then replaces the adapter contents, then posts
     * FeedListSaveEvent with the same response. An appended network page is added and saved
     * without clearing. A database replay replaces the adapter and is not saved again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadFeed(FeedService.FeedListEvent event) {
        // Stops refreshing signal 250ms after.
        Log.d("FeedFrag", "onLoadFeed");

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pullToRefreshLayout.setRefreshing(false);
            }
        };
        // The spinner turns off 250 ms after any list reply, whether it succeeded or not.
        handler.postDelayed(runnable, 250);

        // Releases the shared paging lock so the next scroll to the bottom can request another
        // page; this is the only place that clears it.
        Listeners.FeedEndlessScroll.lock = false;

        // Get response.
        List<Feed> feedList = event.response.body();

        // If the response was a success.
        if (feedList != null) {
            // However, if there were no newer feed posts available.
            if (feedList.isEmpty()) {
                // Log about that.
                Log.d("FeedFrag", "Reached end of feed");

                // Trigger the "reached end" function.
                reachedEnd = true;
            } else {
                // If there was feed load, but not from append view.
                if (!event.append && !event.fromBd) {
                    // Get the amount of feed posts.
                    int feedSize = feedList.size();

                    // Log to console about it.
                    Log.d(FeedFragment.class.getName(), "Downloaded " + feedSize +
                            " cleaning database");

                    // Clear the Feed DAO.
                    clearFeedTable();
                }

                // Render the RecyclerView.
                loadFeedListRecyclerView(feedList, event.append, event.fromBd);

                // If it was not derived from BD, sync the BD with the new items.
                if (!event.fromBd) {
                    // Use another background runner to save feed list.
                    EventBus.getDefault().post(new FeedService.FeedListSaveEvent(event.response, true, getActivity().getApplicationContext()));
                }
            }
        } else {
            // A null body is reported as an empty-content error, so onRefreshError shows the
            // placeholder for an empty adapter but no snackbar.
            mBus.post(new FeedService.FeedErrorEvent(new Throwable()).setEmptyContent(true));
        }
        // Runs for every reply, so the placeholder matches the adapter after the steps above.
        verifyEmptyState();
    }


    /**
     * Unlike verifyEmptyState, this also hides the list when the adapter is empty. Only errors not
     * flagged as empty content show the snackbar, and the spinner stops at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(FeedService.FeedErrorEvent ev) {

        // If the adapter is empty, show the "no content" view.
        if (adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        //If the feed is not empty, there was a truly network error.
        if (!ev.isEmptyContent()) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }

        // Should be always the last method.
        pullToRefreshLayout.setRefreshing(false);
    }

    /**
     * Sorts only the incoming batch, pinned posts first and then newest first, so an appended page
     * is ordered within itself but not merged with earlier pages.
     */
    public void loadFeedListRecyclerView(List<Feed> feedList, boolean append, boolean fromBd) {
        if (feedList != null) {
            Collections.sort(feedList,
                new Comparator<Feed>() {
                    @Override
                    public int compare(Feed lhs, Feed rhs) {
                        if (lhs.isPinned() && !rhs.isPinned()) {
                            return -1;
                        } else if (!lhs.isPinned() && rhs.isPinned()) {
                            return 1;
                        } else {
                            // The negation makes dates descend: for dates 5 and 9, compareTo gives
                            // -1, which becomes 1, so the post dated 9 sorts ahead.
                            return Long.valueOf(lhs.getDate()).compareTo(Long.valueOf(rhs.getDate())) * -1;
                        }
                    }
                });
        }

        // If there aren't results, set it to an empty list.
        if (feedList == null) {
            feedList = new ArrayList<>();
        }

        // Loads differently, if it's the first load from network or not.
        if (append && !fromBd) {
            // Pages loaded by scrolling from the network are added after the existing posts.
            adapter.addToDataList(feedList);
        } else {
            // This check uses the old item count, before setDataList. verifyEmptyState at the end
            // checks again against the new contents.
            if (feedList.size() == 0 && adapter.getItemCount() == 0) {
                layoutNoContent.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                layoutNoContent.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            adapter.setDataList(feedList);
        }

        List<Feed> tempList = new ArrayList<>();

        if (event != null) {
            for (int i = 0; i < feedList.size(); i++) {
                Feed feed = feedList.get(i);
                if (feed.getEventID() == event.getEventID()) {
                    if (feedNotApprovedAndUserIsStaff(feed)) {
                        tempList.add(feed);
                    } else if (feed.isApproved()) {
                        tempList.add(feed);
                    }
                }
            }

        }
        verifyEmptyState();
    }

    /**
     * Toggles only the placeholder; the list's own visibility stays as it is.
     */
    private void verifyEmptyState() {
        // If the adapter is empty, show the "no content" view.
        if (adapter.getItemCount() == 0) {
            layoutNoContent.setVisibility(View.VISIBLE);
        } else {
            layoutNoContent.setVisibility(View.GONE);
        }
    }

    /**
     * Calls isStaff on user, so it must only be called while a user is signed in.
     */
    private boolean feedNotApprovedAndUserIsStaff(Feed feed) {
        return(!feed.isApproved() && user.isStaff(getContext()));
    }

    /**
     * Read by FeedEndlessScroll. onLoadFeed sets it on an empty page, and any request at offset 0
     * clears it.
     */
    public boolean isReachedEnd() {
        return reachedEnd;
    }

    /**
     * The nested listeners hold the fragment only through a weak reference, so listeners left on
     * the activity's button or on the RecyclerView do not keep a destroyed fragment alive.
     */
    private static class Listeners {
        private static class FabOnClickListener implements View.OnClickListener {
            private WeakReference<FeedFragment> feedFragmentWeakReference;
            private FabOnClickListener(WeakReference<FeedFragment> feedFragmentWeakReference){
                this.feedFragmentWeakReference = feedFragmentWeakReference;
            }
            @Override
            public void onClick(View v) {
                // Treats the clicked view's context as the activity, and does nothing if it is not
                // an Activity or if the fragment has already been collected.
                if (v.getContext() instanceof Activity) {

                    // Instantiate FeedFragment reference.
                    FeedFragment feedFragment = feedFragmentWeakReference.get();

                    if (feedFragment != null) {
                        // Instantiate reference for context.
                        Activity activity = (Activity) v.getContext();
                        // Create intent for FeedNewActivity.
                        Intent i = new Intent(activity, FeedNewActivity.class);
                        // Launch FeedNewActivity.
                        feedFragment.startActivityForResult(i , Codes.FOR_REFRESH);
                        // startActivityForResult is called on the fragment, so the FOR_REFRESH
                        // result comes back to this fragment's onActivityResult, which reloads the
                        // feed.
                        activity.overridePendingTransition(R.animator.schedule_selector_transition,
                                R.animator.schedule_selector_transition_back);
                    }
                }
            }
        }

        /**
         * Asks for the next page when the base listener calls onLoadMore, using totalItemCount as
         * the offset.
         */
        private static class FeedEndlessScroll extends EndlessRecyclerViewScrollListener {
            WeakReference<FeedFragment> feedFragmentWeakReference;

            public FeedEndlessScroll(LinearLayoutManager linearLayoutManager, FeedFragment feedFragment) {
                super(linearLayoutManager);
                feedFragmentWeakReference = new WeakReference<>(feedFragment);
            }

            /**
             * Static, so one flag is shared by every instance, including those that earlier
             * resumes detached. It is set after a page request and cleared only in onLoadFeed.
             */
            static public boolean lock = false;

            @Override
            public void onLoadMore(int current_page, int totalItemCount) {
                // Send to the EventBus the fact that it's needed to
                // continue loading feed to the next page.

                if (feedFragmentWeakReference.get() == null) {
                    Log.d(TAG, "WeakRef is null");
                } else {
                    FeedFragment feedFragment = feedFragmentWeakReference.get();
                    Log.d(TAG, "isReachedEnd? " + feedFragment.isReachedEnd() + ", is lock? " + lock);

                    // Requests nothing after an empty page or while a request is pending.
                    // Otherwise it shows the spinner, asks for offset totalItemCount, for example
                    // 40 after two pages, and takes the lock.
                    if (!feedFragment.isReachedEnd() && !lock) {

                        // Start refreshing layout.
                        feedFragment.pullToRefreshLayout.setRefreshing(true);

                        feedFragment.requestFeedLoad(totalItemCount);

                        lock = true;
                    }
                }
            }
        }
    }

    @Override
    public Tab.Type getType() {
        // Also used for the delayed bottom-bar selection in configureFeedFragment.
        return Tab.Type.FEED;
    }

    @Override
    public void onTabReSelect() {
        if (recyclerView != null) {
            // Selecting the tab again scrolls back to the first post; this is skipped if the view
            // does not exist yet.
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
