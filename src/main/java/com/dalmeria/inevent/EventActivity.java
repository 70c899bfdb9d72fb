/*
 * EventActivity is the per-event home screen. On create it reads the current event from
 * GlobalContents, sending the user to MainActivity if there is none, builds the bottom bar from
 * the company tool's tabs plus a trailing menu tab, and shows the first tab. Start-up and
 * bottom-bar switches go through loadFragment, which resets the shared chrome, checks sign-in,
 * builds the fragment in chooseNewFragment, commits it in doFragmentTransaction and records it in
 * currentFragment. Refreshes are asynchronous: methods post request events on the default
 * EventBus, and main-thread @Subscribe handlers store the returned person, event and badges. The
 * activity registers with the bus in onCreate and onResume and unregisters in onStop, while a
 * handler loop reloads the advertisement every five minutes.
 */
package com.dalmeria.inevent;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.inevent.content.Badge;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tab.Type;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.EventActivityDrawerFragment;
import com.dalmeria.inevent.fragment.EventInformationFragment;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.GamingTasksFragment;
import com.dalmeria.inevent.fragment.ItineraryFragment;
import com.dalmeria.inevent.fragment.LodgingIntroductionFragment;
import com.dalmeria.inevent.fragment.MaterialsFragment;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NotificationsFragment;
import com.dalmeria.inevent.fragment.PeopleRankingFragment;
import com.dalmeria.inevent.fragment.PhotoFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.fragment.SpeakersFragment;
import com.dalmeria.inevent.fragment.SponsorsFragment;
import com.dalmeria.inevent.fragment.VoucherFragment;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.BTCheckInHelper;
import com.dalmeria.inevent.helper.BundleBuilder;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventActivityHelper;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NotificationHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.view.ControllableAppBarLayout;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.j256.ormlite.dao.Dao;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.sromku.simple.fb.SimpleFacebook;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * {@code EventActivity} is the application's "Home", this activity can
 * contain one of the following:
 *
 * - {@link FeedFragment}
 * - {@link VoucherFragment}
 * - {@link EventInformationFragment}
 * - {@link ScheduleFragment}
 * - {@link NetworkingFragment}
 * - {@link NotificationsFragment}
 * - {@link PhotoFragment}
 * - {@link PeopleRankingFragment}
 * - {@link MaterialsFragment}
 * - {@link SpeakersFragment}
 * - {@link SponsorsFragment}
 * - {@link WebLinkFragment}
 * - {@link MenuFragment}
 * - {@link AccessControllerFragment}
 * - {@link GamingTasksFragment}
 * - {@link ProfileFragment}
 * - {@link LodgingIntroductionFragment}
 * - {@link ItineraryFragment}
 *
 * On top of it, there are two buttons, one hidden and one visible. It's up to
 * each fragment to decide which button to show/hide and its behavior.
 *
 * For more informations about how this activity communicates with
 * fragments and its decisions, take a look into
 * {@link #loadFragment(Tab)}
 *
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public class EventActivity extends ToolbarActivity implements
		EventActivityDrawerFragment.NavigationDrawerCallbacks,
		ActionPermission, ScheduleFragment.OnScheduleItemSelected {

	// Log tag used by chooseNewFragment when it reports the selected tab type.
	public static final String TAG = "EventActivity";
	public static final int NETWORKING_FRAG_READ_CONTACTS_REQ_CODE = 0;
	// Request code checked in onActivityResult; when a result with this code arrives,
	// BeaconService is started whatever the result code is.
	public static final int BLUETOOTH_ENABLER_CODE = 230;

    /** Whether the enrollment form should no longer be shown */
    public static boolean skipFeedback = false;

	/* The current event */
	public Event currentEvent = null;
	/* Facebook manager */
	public SimpleFacebook mSimpleFacebook = null;
	/* App Bar Layout */
	public ControllableAppBarLayout appbar;
	/* Badge Bubbles - express notifications on tabs */
	public Badge badgeFlow, badgeSchedule, badgeNetworking, badgeEvent;

	// Assigned in configureBottomTab and still null before it runs, which is why the back-press
	// checks test it for null.
	public BottomBar bottomBar;
	// Hidden by prepareToLoadFragment on every fragment load; the schedule back handling turns it
	// into an indeterminate spinner or clears it.
	public FabButton fabWheel;
	// Created by the no-argument refreshEvent and dismissed by onRefreshEvent or
	// onRefreshEventError, which both null-check it because the argument version of refreshEvent
	// never creates one.
	private ProgressDialog progressDialog;
	// Filled from the local database in onCreate, with a fresh EventTool as the fallback, so it is
	// non-null once onCreate has passed the null-event check.
	public EventTool eventTool;
	public ShareDialog shareDialog;
	private GlobalContents globalContents;
	// Two-press exit flag: onBackPressed sets it when one fragment remains, and every loadFragment
	// call clears it, so the presses must come back to back.
	private boolean shouldExitApp;
    // Gates only the ad load inside the periodic runnable; it is true in onCreate and onResume and
    // false in onPause and onStop, while the runnable keeps rescheduling itself.
    private boolean displayAd = false;
    // Runs the advertisement loop; onDestroy removes every callback and message posted to it.
    private Handler handler = new Handler();
    /* RSVP layout */
    public View rsvpLayout;

	private BTCheckInHelper btCheckInHelper;

	/**
	 * A method to handle back press on each fragment, it's very useful to handle
	 * {@link FragmentManager} transactions.
	 */
	@Override
	public void onBackPressed() {
		// Handle back presses on WebLink, so when we press back and webview can
		// go back, it will do it
		if (currentFragment instanceof WebLinkFragment) {
			// A web link fragment uses back first to leave a fullscreen custom view and then to
			// step back through web history; only when neither applies does back reach the
			// fragment handling below.
			WebLinkFragment f = ((WebLinkFragment) currentFragment);
			if (f.webChromeFullScreenClient.mCustomViewContainer != null) {
				f.webChromeFullScreenClient.onHideCustomView();
				return;
			} else if (f.webview.canGoBack()) {
				f.webview.goBack();
				return;
			}
		}
		// Handle press back based on the current Fragment
		if (currentFragment != null
				&& currentFragment instanceof ScheduleFragment) {
			ScheduleFragment sf = (ScheduleFragment) currentFragment;
			View layoutFilterDetails = findViewById(R.id.layoutFilterDetails);
			// From the general calendar, back switches to the personal calendar and shows the
			// wheel FAB as an indeterminate spinner, then returns without touching the back stack.
			if (sf.mode == ScheduleFragment.Mode.GeneralCalendar) {
				sf.mode = ScheduleFragment.Mode.PersonalCalendar;
				sf.refreshSchedule();
				fabWheel.setIndeterminate(true);
				fabWheel.showProgress(true);
				// The toast appears only when the filter panel is visible and the bottom bar
				// exists; the mode switch above happens either way.
				if (layoutFilterDetails != null && layoutFilterDetails.getVisibility() == View.VISIBLE && bottomBar != null) {
					ToastHelper.make(
							"Press back again to leave filter screen",
							this);

				}
				return;
			}
			// With the filter panel open on the personal calendar, back restores the bottom bar,
			// switches to the general calendar and reloads the schedule tab, then returns so
			// the back stack pop below does not remove the reloaded tab.
			if (layoutFilterDetails != null && layoutFilterDetails.getVisibility() == View.VISIBLE && bottomBar != null) {
				bottomBar.setVisibility(View.VISIBLE);
				sf.mode = ScheduleFragment.Mode.GeneralCalendar;
				sf.refreshSchedule();
				fabWheel.setIndeterminate(false);
				fabWheel.showProgress(false);
				// The chrome reset runs here although loadFragment runs it again; both steps hide
				// the FABs, tab layout and RSVP layout.
				prepareToLoadFragment();
				loadFragment(Type.SCHEDULE);
				return;
			}
		}
		// For other fragments, pop transaction
		prepareToLoadFragment();
		FragmentManager fm = getSupportFragmentManager();
		// Pending commits, such as those from commitAllowingStateLoss, are run first so the pop
		// acts on the latest state; popBackStack itself is asynchronous, so the count below
		// reflects the manager before the pop is carried out.
		fm.executePendingTransactions();
		fm.popBackStack();
		int numberOfFragments = 0;
		// The support fragment list can hold null slots, so only non-null entries are counted.
		for (int i = 0; i < fm.getFragments().size(); i++) {
			if (fm.getFragments().get(i) != null)
				numberOfFragments++;
		}
		// Only one fragment left: press back twice to leave
		if (numberOfFragments == 1 && !shouldExitApp) {
			shouldExitApp = true;
			ToastHelper.make(R.string.press_back_one_more_time, this);
		} else if (numberOfFragments == 1 && shouldExitApp) {
			finish();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the ShareDialog below is built, as the dialog depends on
        // an initialised SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        shareDialog = new ShareDialog(this);
        setContentView(R.layout.activity_with_fragment_and_bottom_tab);
        tracking = Tracking.getInstance(this);
        globalContents = GlobalContents.getGlobalContents(this);

        displayAd = true;
        currentEvent = globalContents.getCurrentEvent();

        // Without a current event the activity hands over to MainActivity and finishes, skipping
        // all remaining setup, so views, bus registration and the bottom bar stay unset on that
        // path.
        if(currentEvent == null){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Registered before the refresh requests below are posted, so the replies reach this
            // activity's subscribers.
            EventBusHelper.register(EventBus.getDefault(), this);

            rsvpLayout = findViewById(R.id.rsvpLayout);

            // set the entry layout
            fab = (FloatingActionButton) findViewById(R.id.fab);
            // These views must be found before any loadFragment call, because
            // prepareToLoadFragment dereferences fab, fabWheel and rsvpLayout.
            fabWheel = (FabButton) findViewById(R.id.fab2);

            layoutEmpty = findViewById(R.id.layoutEmpty);
            textEmptyText = (TextView) findViewById(R.id.textEmptyText);
            layoutNoNetwork = findViewById(R.id.layoutNoNetwork);
            appbar = (ControllableAppBarLayout) findViewById(R.id.appbar);

            // Shared helper that toggles the empty-content and no-network layouts for the
            // fragments.
            unavailableContentHandler = new UnavailableContent(layoutEmpty, layoutNoNetwork);

            Person user = globalContents.getAuthenticatedUser();
            // Log in when automatic enrollment
            if (user == null && currentEvent.isAutomaticEnrollment()) {
                Intent intent = new Intent(this, SignInActivity.class);
                startActivityForResult(intent, Codes.FOR_LOGIN);
                GlobalContents.slideTransitionBegin(this);
            }

            DatabaseHelper dh = ContentHelper.getDbHelper(this);
            try {
                Dao<EventTool, Integer> eventToolDao = dh.getEventToolDao();
                // The stored tool is keyed by the event id; a missing row gives null and a
                // database error is only printed, and both cases fall through to the default
                // below.
                eventTool = eventToolDao.queryForId(currentEvent.getEventID());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (eventTool == null) {
                eventTool = new EventTool(currentEvent.getEventID(), true);
            }

            refreshEventTool();

            // Zero placeholders for the four targets keep the badge fields non-null; stored rows
            // whose target matches one of the four names replace them, other targets are ignored,
            // and for a repeated target the last row read wins.
            badgeEvent = new Badge(0, 0, 0, "event", 0);
            badgeFlow = new Badge(0, 0, 0, "flow", 0);
            badgeSchedule = new Badge(0, 0, 0, "schedule", 0);
            badgeNetworking = new Badge(0, 0, 0, "networking", 0);

            try {
                Dao<Badge, Integer> badgeDao = dh.getBadgeDao();
                List<Badge> badges = badgeDao.queryForAll();
                for (Badge bd : badges) {
                    switch (bd.getTarget()) {
                        case "event":
                            badgeEvent = bd;
                            break;
                        case "flow":
                            badgeFlow = bd;
                            break;
                        case "schedule":
                            badgeSchedule = bd;
                            break;
                        case "networking":
                            badgeNetworking = bd;
                            break;
                    }
                }
            }catch (SQLException e) {
                e.printStackTrace();
            }


            // Both calls do nothing when no user is signed in; otherwise the network replies
            // update the badges and the stored user.
            refreshBadges(user);
            refreshPerson(user);

            /** Configure bottom tab **/
            final CompanyTool companyTool = GlobalContents.getCompanyTool(this);
            // Builds the bar before any fragment is loaded, so a tab selection cannot arrive for
            // an unconfigured bar.
            configureBottomTab(companyTool);

            /** Define page to show **/
            Tab tabToShow = (Tab) getIntent().getSerializableExtra("showPage");
            if (tabToShow == null) {
                tabToShow = getPageToShow(companyTool);
            }

            // For a notification tab: when notifications are on the bottom bar they load in place;
            // otherwise the first tab loads here and NotificationsActivity opens on top of it.
            if (tabToShow != null && tabToShow.type.equals(Tab.Type.NOTIFICATION)) {
                boolean mustOpenActivity = isNotificationTabOnBottomBar(companyTool);
                if (mustOpenActivity) {
                    loadFragment(tabToShow);
                } else {
                    loadFragment(getPageToShow(companyTool));
                    Intent intent = new Intent(this, NotificationsActivity.class);
                    startActivity(intent);
                }
            } else {
                loadFragment(tabToShow);
            }

            // load the advertisement now and then periodically
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (displayAd && companyTool.isAd()) {
                        globalContents.loadAdvertisement(EventActivity.this );
                    }
                    // re-run again in 5 minutes
                    handler.postDelayed(this, 5 * 60 * 1000);
                }
            });

            // Check if is offline push enabled
            if (companyTool.isOfflinePush()) {
                // Offline notifications are set up for this event only when the company tool
                // enables offline push.
                NotificationHelper.setupForEvent(currentEvent, this);
            }
        }
    }

    private Tab getPageToShow(CompanyTool companyTool) {
        // May return null when the company tool has no first tab; loadFragment then loads nothing.
        return companyTool.getFirstTab();
    }

    // Adds one bar tab per configured tab, taking its id and icon from the tab's ref and its title
    // from the localized title, then a final "more" tab titled "Menu"; selections are turned back
    // into tabs by their id.
    private void configureBottomTab(final CompanyTool companyTool) {
        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        bottomBar.setTabTitleTextAppearance(R.style.BottomBarTextStyle);

        List<Tab> tabList = companyTool.getBottomBarTabs(globalContents.getAuthenticatedUser(), this);
        List<BottomBarTab> bottomBarTabList = new ArrayList<>();
        for (Tab t : tabList) {
            bottomBarTabList.add(BottomBarTab.build(this, bottomBar, Tab.Type.findIdByTypeTab(t.ref), Tab.Type.findIconByTypeTab(t.ref), t.getTitleLocalized()));
        }
        bottomBarTabList.add(BottomBarTab.build(this, bottomBar, Tab.Type.findIdByTypeTab("more"), Tab.Type.findIconByTypeTab("more"), "Menu"));

        bottomBar.setItems(bottomBarTabList);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            // The bar reports its current tab as soon as the listener is set; skipping that first
            // call keeps the default tab from loading a second fragment over the one onCreate
            // loads.
            private boolean first = true;

            @Override public void onTabSelected(@IdRes final int tabId) {
                if(first){
                    first = false;
                }else{
                    // Later selections load after 200 ms on the main looper; the menu tab becomes
                    // a MORE tab, and other ids are looked up in a freshly fetched company tool.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (tabId == R.id.tab_menu) {
                                loadFragment(new Tab(Tab.Type.MORE));
                            } else {
                                CompanyTool companyTool = GlobalContents.getCompanyTool(EventActivity.this);
                                loadFragment(Tab.getTabForTabId(companyTool, tabId));
                            }
                        }
                    }, 200);
                }
            }
        });
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override public void onTabReSelected(@IdRes int tabId) {
                // Reselecting a tab loads nothing new and is forwarded only to fragments that
                // implement InEventFragment.
                if (currentFragment != null && currentFragment instanceof InEventFragment) {
                    InEventFragment inEventFragment = (InEventFragment) currentFragment;
                    inEventFragment.onTabReSelect();
                }
            }
        });
    }

    // Pops synchronously until the back stack is empty; doFragmentTransaction calls it when no
    // fragment is recorded but back stack entries remain.
    private void cleanFragmentManager() {
		FragmentManager fm = getSupportFragmentManager();
		while (fm.getBackStackEntryCount() > 0) {
			fm.popBackStackImmediate();
		}
	}

    @Override
	protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // The periodic ad, stopped by onPause and onStop, runs again while this screen shows.
        displayAd = true;

        // check what type of Person is on the app
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        // A sponsor controller is sent to the scanner in sponsor mode, but this activity stays and
        // the checks below still run.
        Person person = globalContents.getAuthenticatedUser();
        if (person != null && person.isSponsorController()) {
            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("type", QrCodeScannerHelper.TYPE.SPONSOR);
            startActivity(intent);
        }

        // A check-in controller, whether known from the person or from the stored flag, has the
        // flag stored, access control started from the menu helper and this activity finished, so
        // none of the refreshes below run.
        if ((person != null && person.isCheckInController()) || ContentHelper.isCheckInController(this)) {
            ContentHelper.setCheckInController(this);
            ToastHelper.make("Access Control Started", this);
            MenuFragment.handleAccessControlAndCheckIn(this);
            finish();
        } else {
            // update and sync data
            refreshEvent(person);

            if (person != null) {
                // Voucher, lecture list and speaker list loads are requested on every resume for a
                // signed-in user.
                EventBus.getDefault().post(new PersonService.GetVoucherEvent(person, currentEvent));
                // the schedule and the speakers, which ApplicationSubscribers stores
                EventBus.getDefault().post(new LectureService.LoadLectureListEvent(person, currentEvent, true, false));
                EventBus.getDefault().post(new SpeakerService.LoadSpeakerListEvent(person.getTokenID(), currentEvent));
            }

            // start a notification if needed
            if (getIntent() != null) {
                Log.d(getClass().getName(), getIntent().getBooleanExtra("DIALOG_EXTRA", false) + "");
                Log.d(getClass().getName(), getIntent().getStringExtra("DIALOG_EXTRA_MSG") + "");

                // A notification dialog request opens the notifications tab with the message when
                // that tab is on the bottom bar, and NotificationsActivity otherwise; an empty or
                // missing message opens neither.
                if (getIntent().getBooleanExtra("DIALOG_EXTRA", false)) {
                    String msg = getIntent().getStringExtra("DIALOG_EXTRA_MSG");
                    if (msg != null && !msg.isEmpty()) {
                        final CompanyTool companyTool = GlobalContents.getCompanyTool(this);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("DIALOG_EXTRA", getIntent().getBooleanExtra("DIALOG_EXTRA", false));
                        bundle.putString("DIALOG_EXTRA_MSG", msg);

                        boolean loadFragmentWithBundle = isNotificationTabOnBottomBar(companyTool);

                        if (loadFragmentWithBundle) {
                            loadFragmentWithBundle(companyTool, bundle);
                        } else {
                            Intent intent = new Intent(this, NotificationsActivity.class);
                            intent.putExtra("DIALOG_EXTRA", getIntent().getBooleanExtra("DIALOG_EXTRA", false));
                            intent.putExtra("DIALOG_EXTRA_MSG", msg);
                            startActivity(intent);
                        }
                    }
                    // The extras are removed even when the message was empty, so a later resume
                    // with the same intent does not open the dialog again.
                    getIntent().removeExtra("DIALOG_EXTRA");
                    getIntent().removeExtra("DIALOG_EXTRA_MSG");
                }
            }
        }
    }

    // Scans the tabs configured for the current user and skips null entries; an empty list gives
    // false.
    private boolean isNotificationTabOnBottomBar(final CompanyTool companyTool) {
        List<Tab> tabList = companyTool.getBottomBarTabs(globalContents.getAuthenticatedUser(), this);
        boolean hasNotification = false;
        for (Tab tab : tabList) {
            if (tab != null && tab.type == Tab.Type.NOTIFICATION) {
                hasNotification = true;
                break;
            }
        }
        return hasNotification;
    }

    private void loadFragmentWithBundle(final CompanyTool companyTool, final Bundle bundle) {
        // Deferred 200 ms on the main looper like bottom-bar selections; the tab is found through
        // the notification tab id, and the bundle becomes the fragment's arguments.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFragment(Tab.getTabForTabId(companyTool, Tab.Type.NOTIFICATION.getTabId()), bundle);
            }
        }, 200);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so the onResume that follows reads its dialog
        // extras.
        setIntent(intent);
    }

    @Override
	public PermissionsManager getPermissionManager() {
		return mPermissionManager;
	}

	private final PermissionsManager mPermissionManager = new PermissionsManager();

  @SuppressWarnings("UnusedParameters")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Permission results are handed to the shared manager that fragments reach through
		// getPermissionManager.
		mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// Requests a fresh copy of the signed-in person for this event; nothing is posted without a
	// signed-in user.
	public void refreshPerson(Person person) {
		if (person != null) {
			EventBus.getDefault().post(
					new PersonService.RefreshAuthenticatedEventPersonEvent(
							person, currentEvent, getApplicationContext()));
		}
	}

	public void refreshEvent(Person person) {
		if (person != null) {
			EventBus.getDefault().post(
					new EventService.LoadEvent(person, currentEvent));
		}
	}

	/**
	 * Implementation of {@link ScheduleFragment.OnScheduleItemSelected}, used
	 * to make Fragment communication <br>
	 * When user select any item on {@link ScheduleFragment}, it calls this
	 * method and then it decides how to open the lecture or meeting.
	 */
	@Override
	public void onItemSelected(SortableModel item) {
		// A Lecture is stored as the current lecture and opened by id; any other item is cast to
		// Meeting and opened by its meeting id, both for a result with Codes.FOR_REFRESH.
		try {
			if (item instanceof Lecture) {
				Lecture lecture = (Lecture) item;
				GlobalContents.getGlobalContents(this).setCurrentLecture(lecture);
				Intent intent = new Intent(this, LectureActivity.class);
				intent.putExtra("lectureID", lecture.getActivityID());
				startActivityForResult(intent, Codes.FOR_REFRESH);
				GlobalContents.slideTransitionBegin(this);
			} else {
				Meeting meeting = (Meeting) item;
				Intent intent = new Intent(this, MeetingSingleActivity.class);
				intent.putExtra("meetingID", meeting.getMeetingID());
				startActivityForResult(intent, Codes.FOR_REFRESH);
				GlobalContents.slideTransitionBegin(this);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subscriber for {@link PersonService.PersonEvent}, when receiving updated
	 * Person informations.
	 *
	 * @param ev
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPerson(PersonService.PersonEvent ev) {
		// The returned person gets the token of the user signed in now before it is saved and set
		// as the authenticated user, so this relies on a signed-in user; a null body changes
		// nothing.
		if (ev.response.body() != null) {
			// keep the current token
			ev.response.body().setTokenID(
					globalContents.getAuthenticatedUser().getTokenID());
			// handle data
			ev.response.body().saveToBD(this);
			globalContents.setAuthenticatedUser(ev.response.body());
		}
	}

	public void refreshBadges(Person person) {
		// Badge counts are fetched only for a signed-in user; the reply is handled by onBadgeList.
		if (person != null) {
			EventBus.getDefault().post(
					new EventService.LoadBadgesEvent(person, currentEvent));
		}
	}

	/**
	 * Subscriber for {@link EventService.BadgeListEvent}, when receiving the list of Badge resources
	 *
	 * @param ev
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBadgeList(EventService.BadgeListEvent ev) {
		// Same target mapping as onCreate, here overwriting fields from the network reply; the
		// save request below is posted even when the body is null.
		if (ev.response.body() != null) {
			for (Badge bd : ev.response.body()) {
				switch (bd.getTarget()){
					case "event":
						badgeEvent = bd;
						break;
					case "flow":
						badgeFlow = bd;
						break;
					case "schedule":
						badgeSchedule = bd;
						break;
					case "networking":
						badgeNetworking = bd;
						break;
				}

			}
		}
		// Save the list of badges on database
		EventBus.getDefault().post(new EventService.BadgeListSaveEvent(ev.response, getApplicationContext()));
	}

	/**
	 * Loads the fragment for the given tab into the container, optionally
	 * with arguments. Nothing is loaded when the tab is null or when it
	 * needs an authenticated user and there is none.
	 */
    public void loadFragment(Type fragmentType) {
        // Wraps the type in a new Tab, so a tab built this way carries no title or link.
        loadFragment(new Tab(fragmentType));
    }

    public void loadFragment(Tab fragmentTab) {
        loadFragment(fragmentTab,null);
    }

    public void loadFragment(Tab fragmentTab, Bundle arguments) {
        // The exit flag is cleared before the null check, so even a null tab cancels a pending
        // second back press.
        shouldExitApp = false;
        if (fragmentTab == null) {
            return;
        }
        if (prepareToLoadFragment()) {
            return;
        }
        // Stops, after the chrome reset above, when the tab needs a signed-in user and there is
        // none.
        if (verifyIfNeedsTobeAuthenticated(fragmentTab)) {
            return;
        }
        Fragment newFragment = chooseNewFragment(fragmentTab);
        // Caller arguments replace any arguments chooseNewFragment set, such as those of the
        // check-in, access-control and form cases.
        if (arguments != null) {
            newFragment.setArguments(arguments);
        }
        doFragmentTransaction(fragmentTab, newFragment);
        currentFragment = newFragment;
        // Each new fragment starts with the app bar expanded and the toolbar pinned by
        // uncollapseToolbar.
        appbar.expandToolbar(true);
        uncollapseToolbar();
    }

    private boolean prepareToLoadFragment() {
        // Resets chrome that fragments may have shown: tab layout hidden and put in fixed mode,
        // both FABs and the RSVP layout hidden, toolbar shadow visible.
        TabLayout tablayout = (TabLayout) findViewById(R.id.tablayout);
        setToolbarShadowVisibility(View.VISIBLE);
        tablayout.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        fabWheel.setVisibility(View.GONE);
        tablayout.setTabMode(TabLayout.MODE_FIXED);
        rsvpLayout.setVisibility(View.GONE);
        setTabLayoutRegular();
        // Clean layouts
        View layoutNoContent = findViewById(R.id.layoutNoContent);
        if (layoutNoContent != null) {
            layoutNoContent.setVisibility(View.GONE);
        }
        final CompanyTool companyTool = GlobalContents.getCompanyTool(this);
        // In quick preview the up arrow is hidden, so the home action in onOptionsItemSelected
        // cannot leave the event that way.
        if(companyTool.isQuickPreview() && getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Returns false, so loadFragment goes on after the reset.
        return false;
    }

	/**
	 * In case if the fragment to be called needs an authenticated User, then,
	 * verify this and post an {@code InEvent.UnauthorizedEvent}
	 *
	 * @param which
	 *            which type of fragment we will display
	 * @return true if it needed to stop {@code loadFragment(Tab)}
	 */
	private boolean verifyIfNeedsTobeAuthenticated(Tab which) {
		Person person = globalContents.getAuthenticatedUser();
		// Only the notification and networking tabs require a user; every other tab loads
		// anonymously.
		if ((which.type == Type.NOTIFICATION || which.type == Type.NETWORKING) && person == null) {
			EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
			return true;
		}
		return false;
	}

	private Fragment chooseNewFragment(final Tab fragmentTab) {
		Fragment newFragment = null;
		Log.d(TAG, "Tab selected: " + fragmentTab.type.name());
		// Several types share a class: both schedule variants are ScheduleFragment with a boolean
		// flag, check-in and access control are AccessControllerFragment with a different type,
		// and FORM is a FeedFragment with eventID, preQualify and fullscreen set; an unmatched
		// type yields null.
		switch (fragmentTab.type) {
			case FEED:
				newFragment = new FeedFragment();
				break;
			case EVENT:
				newFragment = new EventInformationFragment();
				break;
			case SCHEDULE:
				newFragment = new ScheduleFragment();
				break;
			case MYSCHEDULE:
				Bundle b = new BundleBuilder()
						.add("mySchedule", true)
						.create();
				newFragment = ScheduleFragment.newInstance(b);
				break;
			case GENERALSCHEDULE:
				newFragment = ScheduleFragment.newInstance(new BundleBuilder()
						.add("generalSchedule", true)
						.create());
				break;
			case NETWORKING:
				newFragment = new NetworkingFragment();
				break;
			case NOTIFICATION:
				newFragment = new NotificationsFragment();
				break;
			case MORE:
				Log.d("NEWTAB", "Loading more!!!");
				newFragment = new MenuFragment();
				break;
			case SPEAKER:
				newFragment = new SpeakersFragment();
				break;
			case SPONSOR:
				newFragment = new SponsorsFragment();
				break;
			case PHOTO:
				newFragment = new PhotoFragment();
				break;
			case MATERIAL:
				newFragment = new MaterialsFragment();
				break;
			case RANKING:
				newFragment = new PeopleRankingFragment();
				break;
			case LODGING:
				newFragment = new LodgingIntroductionFragment();
				break;
			case ITINERARY:
				newFragment = new ItineraryFragment();
				break;
			case CHECKIN:
				newFragment = new AccessControllerFragment();
				Bundle extras_checkin = new Bundle();
				extras_checkin.putSerializable("type",
						AccessControllerActivity.TYPE.checkIn);
				newFragment.setArguments(extras_checkin);
				break;
			case LINK:
				// Uses the tab's localized title and its link, so a LINK tab built from just a
				// type has no link.
				newFragment = WebLinkFragment.setupInstanceWithTitleAndLink(
						fragmentTab.getTitleLocalized(),
						fragmentTab.link);
				break;
			case FORM:
				newFragment = new FeedFragment();
				Bundle extras = new Bundle();
				extras.putInt("eventID", currentEvent.getEventID());
				extras.putBoolean("preQualify", true);
				extras.putBoolean("fullscreen", true);
				newFragment.setArguments(extras);
				break;
			case ACCESSCONTROL:
				newFragment = new AccessControllerFragment();
				Bundle extras_acesscontrol = new Bundle();
				extras_acesscontrol.putSerializable("type",
						AccessControllerActivity.TYPE.accessControl);
				newFragment.setArguments(extras_acesscontrol);
				break;
			case GAMIFICATION:
				newFragment = new GamingTasksFragment();
				break;
			case VOUCHER:
				newFragment = new VoucherFragment();
				break;
			default:
				break;
		}
		return newFragment;
	}

	private void doFragmentTransaction(Tab fragmentTab, Fragment newFragment) {
		// A null fragment commits nothing and leaves the previous fragment registered on the bus.
		if (newFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
            FragmentManager fm = getSupportFragmentManager();
            // With no recorded fragment but back stack entries left, the stack is emptied before
            // the new fragment goes in.
            if (currentFragment == null && fm.getBackStackEntryCount() > 0) {
                cleanFragmentManager();
            }
            // The outgoing fragment is unregistered from the bus before it is replaced, so it
            // stops getting events.
            if (currentFragment != null) {
				EventBusHelper
						.unregister(EventBus.getDefault(), currentFragment);
			}
            // The first fragment is added without a back stack entry, making it the base that back
            // cannot pop; later ones replace it and are pushed, tagged with their class name.
            if (fm.getFragments() != null && fm.getFragments().size() > 0) {
                transaction.replace(R.id.container, newFragment,
				newFragment.getClass().getName());
				shouldAddToBackStack(transaction, newFragment);
			} else {
				transaction.add(R.id.container, newFragment,
						newFragment.getClass().getName());
			}
			// State loss is allowed, so a commit after the state has been saved, as the delayed
			// tab loads can cause, does not throw.
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * By default it tells the system that we want to add the current
	 * {@link Fragment} to {@code BackStack}, this will allow the user to go
	 * back and forward when handling {@link #onBackPressed()}
	 *
	 * @param transaction The {@link FragmentTransaction} that will do the process.
	 * @param newFragment New {@link Fragment} added to {@code transaction}
	 */
	public void shouldAddToBackStack(FragmentTransaction transaction,
			Fragment newFragment) {
		// The back stack entry is named after the fragment's class name.
		transaction.addToBackStack(newFragment.getClass().getName());
	}

	public void uncollapseToolbar() {
		((AppBarLayout.LayoutParams) toolbar.getLayoutParams())
				.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
	}

	public void collapseToolbar() {
		((AppBarLayout.LayoutParams) toolbar.getLayoutParams())
				.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
	}

    @Override
	protected void onStop() {
		super.onStop();
        // Stops ad loads, sends queued tracking data with any exception ignored, and unregisters
        // from the bus until the next onResume.
        displayAd = false;
        try {
            tracking.dispatch();
        } catch (Exception ex) {

        }

        EventBus.getDefault().unregister(this);
	}

    @Override
    protected void onPause() {
        super.onPause();
        displayAd = false;
    }

    @Override
    protected void onDestroy() {
        // Removes every pending callback on this handler, ending the advertisement loop.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
	@SuppressWarnings("ConstantConditions")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == BLUETOOTH_ENABLER_CODE) {
			Intent bserv = new Intent(this, BeaconService.class);
			startService(bserv);
		}

		try {
			// A NullPointerException from a missing Facebook manager is swallowed so the
			// request-code switch below still runs.
			mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
		} catch (NullPointerException e) {
		}

		switch (requestCode) {
			case Codes.FOR_REFRESH:
				if (resultCode == Codes.FOR_REFRESH_OK) {
					Log.d("onActivityResult", "TRUE");
				}
				break;
			case Codes.FOR_SELECTION_LECTURE:
				// Both selection results clear the helper's inSchedule flag before checking the
				// result code.
				EventActivityHelper.getHelper().inSchedule = false;
				// For request codes 2 and 3 the result code carries a lecture id or a person id; a
				// lecture id is positive (0 and -1 mean nothing was picked), and -1 means no person.
				if (resultCode > 0) {
					Intent i = new Intent(this, SendMessageActivity.class);
					i.putExtra("TARGET", Constants.MESSAGE_ACTIVITY);
					i.putExtra("LECTURE", resultCode);
					startActivityForResult(i, Codes.FOR_SEND_MESSAGE);
					overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
				}
				break;
			case Codes.FOR_SELECTION_PEOPLE:
				EventActivityHelper.getHelper().inSchedule = false;
				// Any value except -1, zero included, is sent on as the person for the message
				// screen.
				if (resultCode != -1) {
					Intent i = new Intent(this, SendMessageActivity.class);
					i.putExtra("TARGET", Constants.MESSAGE_PERSON);
					i.putExtra("PERSON", resultCode);
					startActivityForResult(i, Codes.FOR_SEND_MESSAGE);
					overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
				}
				break;
			case Codes.FOR_LINKEDIN_LINKAGE:
				// The current fragment is swapped for a new ProfileFragment by remove and add,
				// outside loadFragment, so there is no chrome reset, bus unregister or back stack
				// entry.
				getSupportFragmentManager().beginTransaction()
						.remove(currentFragment).commit();
				currentFragment = new ProfileFragment();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, currentFragment).commit();
				break;
			case Codes.FOR_LOGIN:
				// After a successful login, the update state is reset and the event is reloaded
				// with a progress dialog.
				if (resultCode == Codes.FOR_LOGIN_OK) { // if logged
					UpdateManager.reset(this);
					refreshEvent();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            // Home clears the session's event, tracks an exit action with the current time in
            // milliseconds and goes back to MainActivity.
            case android.R.id.home: {
                //back button
                globalContents.destroyCurrentEventForSession();
                tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0, (new Date()).getTime()));
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
            }
		}
		// Other menu items are left unhandled.
		return false;
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		/*
		 * Nothing to do
		 */
	}

	/**
	 * Calls {@code EventService} to refresh all Event related data
	 */
	public void refreshEvent() {
		// A new dialog is made on each call; it stays on screen until a loaded or error event for
		// the event request arrives.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.show();
		EventBus.getDefault()
				.post(new EventService.LoadEvent(globalContents
                        .getAuthenticatedUser(), currentEvent));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshEvent(EventService.EventLoaded ev) {
        // A loaded event is saved, becomes currentEvent and is stored for the session; a null body
        // keeps the previous event.
        if (ev.response.body() != null) {
            Event e = ev.response.body();
            e.saveToBD(getApplicationContext());
            currentEvent = e;
            globalContents.setCurrentEvent(e);
            globalContents.storeCurrentEventForSession();

            final CompanyTool companyTool = GlobalContents.getCompanyTool(this);
            // The enrollment form opens only for an unfilled event whose company tool enables
            // forms, and only once per process, since the static skipFeedback is set after the
            // first successful load.
            if (!currentEvent.isFilled() && companyTool.isForm() && !skipFeedback) {
                Intent intent = new Intent(EventActivity.this, FeedbackActivity.class);
                intent.putExtra("eventID", currentEvent.getEventID());
                intent.putExtra("fullscreen", true);
                intent.putExtra("enrollment", true);
                startActivity(intent);
            }
            skipFeedback = true;
            invalidateOptionsMenu();
        }
        // The access end date is checked after both a successful load and an error, on whatever
        // event is current.
        checkAccessEndDate();
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRefreshEventError(EventService.EventErrorEvent ev) {
		ToastHelper.make(R.string.toastNetworkError, this);
        checkAccessEndDate();
        if (progressDialog != null)
			progressDialog.dismiss();
	}

    public void checkAccessEndDate() {
        // Dates are compared in UTC by day: on the end date access remains, and from the next UTC
        // day the user is sent back to the event list.
        LocalDate accessEndLD = currentEvent.getAccessEndLD();
        if (accessEndLD != null) {
            LocalDate now = LocalDate.now(DateTimeZone.UTC);
            if (now.isAfter(accessEndLD)) {
                ToastHelper.make(getString(R.string.event_access_date_ended), this);

                MenuFragment.backToEventList(globalContents, currentEvent, this);
            }
        } // TODO else notify that we don't have access end date!
    }

	public Toolbar getToolbar() {
		return toolbar;
	}

    /**
     * Sets the action bar title to the localized title of the tab of the given type
     */
    public static void screenTabTitle(final CompanyTool companyTool, final Type type, final ToolbarActivity activity) {
        // Sets nothing when the company tool has no tab of this type or the activity has no action
        // bar.
        final Tab tab = Tab.getTabForType(companyTool, type);
        if (tab != null) {
            final String title = tab.getTitleLocalized();
            if (activity != null && activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(title);
            }
        }
    }

    private void refreshEventTool() {
		// Asks for the event's tool settings with the application context.
		EventBus.getDefault().post(new EventService.LoadEventTool(currentEvent, getApplicationContext()));
	}
}
