/*
 * Shows an event's lectures and meetings one day per ViewPager page, read from local ORMLite
 * tables. It adds a fab to switch between the full schedule and the user's approved lectures, a
 * place and tag filter panel, and a search box that filters the visible page. SchedulePagerAdapter
 * holds one Page per day. jumpToDate selects a page and makes every inflated Page run populate,
 * which queries that day and applies the fragment's mode, selectedPlaceID and tagList fields.
 * Refreshes go out as EventBus posts and come back through the @Subscribe methods, which
 * repopulate and call resetState to stop spinners and clear modeLock and refreshLock; the fragment
 * only receives those events between onResume and onPause.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.adapter.PlaceFilterAdapter;
import com.dalmeria.inevent.adapter.ScheduleAdapter;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * Acts as a tab (InEventFragment) whose type depends on how it was opened. The host is cast to
 * ToolbarActivity in onCreate and onResume, and only EventActivity or ScheduleActivity hosts
 * supply the fab.
 */
public class ScheduleFragment extends Fragment implements InEventFragment {

    /**
     * Read only by the SchedulePagerAdapter constructor, which runs in onViewCreated, so a change
     * must happen before the view is created. year gives seven pages all dated today; any other
     * value gives one page per event day.
     */
    public EventTool.Duration duration = EventTool.Duration.week;
    private View layoutScheduleFilter, layoutFilterDetails, layoutFilterClose;
    private TabLayout tabLayout;
    private LayoutInflater layoutInflater;
    private ToolbarActivity mainActivity;
    private GlobalContents globalContents;
    private Person user;
    private Dao<Lecture, Integer> lectureDao;
    private Dao<Meeting, Integer> meetingDao;
    private Event currentEvent;
    private FabButton fab;
    private CompanyTool companyTool;
    private SearchView searchView;
    private ViewPager.OnPageChangeListener searchPageChangeListener;
    /**
     * Reported by getType, and onResume uses its tab id to select the bottom bar tab. onCreate
     * changes it to MYSCHEDULE or GENERALSCHEDULE when the flags in the saved state or arguments
     * fix the mode.
     */
    private Tab.Type tabType = Tab.Type.SCHEDULE;
    private Calendar currentSavedDay;

    /**
     * Returns SCHEDULE unless onCreate found a fixed-mode flag.
     */
    @Override
    public Tab.Type getType() {
        return tabType;
    }

    /**
     * Scrolls the visible day's list back to the top when its tab is tapped again. A Page that was
     * never inflated has a null RecyclerView, so the check skips scrolling then.
     */
    @Override
    public void onTabReSelect() {
        if (viewPager != null) {
            PagerAdapter adapter = viewPager.getAdapter();
            if (adapter != null && adapter instanceof SchedulePagerAdapter) {
                SchedulePagerAdapter schedulePagerAdapter = (SchedulePagerAdapter) adapter;
                int currentItem = viewPager.getCurrentItem();
                Page page = schedulePagerAdapter.dataList.get(currentItem);
                RecyclerView recyclerView = page.getRecyclerView();
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    /**
     * onCreate reads the Bundle. "mySchedule" true fixes the personal mode, "generalSchedule" true
     * fixes the general mode, and either flag hides the mode fab.
     */
    public static ScheduleFragment newInstance(Bundle args) {
        ScheduleFragment scheduleFragment = new ScheduleFragment();
        scheduleFragment.setArguments(args);
        return scheduleFragment;
    }

    /**
     * The host activity may implement this to open an item. Row taps and the right button both
     * call it, and nothing happens when the host does not implement it.
     */
    public interface OnScheduleItemSelected {
        void onItemSelected(SortableModel model);
    }

    /**
     * PersonalCalendar keeps only approved lectures when a user is signed in, and the left button
     * does nothing in it. GeneralCalendar lists all of the day's lectures and lets the left button
     * bind or dismiss them.
     */
    public enum Mode {
        PersonalCalendar,
        GeneralCalendar
    }

    /**
     * Public and read by every populate. Changing it alone redraws nothing; the fab handler
     * follows the change with jumpToDate to requery the pages.
     */
    public Mode mode = Mode.GeneralCalendar;

    /**
     * While true the mode cannot be switched. toggleFabWheel and configureScheduleFab keep the fab
     * hidden, configureTitle picks a fixed title, and onSaveInstanceState stores the mode.
     */
    private boolean blockModeToggle = false;
    /**
     * modeLock is held while the fab switches the mode; refreshLock is held while a pull to
     * refresh is in flight. refreshLock blocks both a new pull and a mode switch, modeLock blocks
     * a second switch, and resetState and onRefreshError clear both.
     */
    private boolean modeLock = false;
    private boolean refreshLock = false;
    private ViewPager viewPager;
    /**
     * The swipe layout of the page that started the pull to refresh, so resetState can stop that
     * page's spinner when the response arrives.
     */
    private RecyclerRefreshLayout refreshingLayout = null;
    /**
     * -1 means no place filter; otherwise populate keeps only lectures with this place ID. The
     * place list sets it and the places reset button clears it.
     */
    private int selectedPlaceID = -1;
    private String selectedPlaceName = null;
    /**
     * Tags chosen in the filter panel. It stays null until the tags filter is first set up, and
     * null or empty means no tag filter. A lecture passes when hasAnyOfTags is true for it.
     */
    private List<Tag> tagList;

    /**
     * Loads shared state and the DAOs, then fixes the mode, and the order matters. isBlockSchedule
     * first forces personal mode, then the flags may override it, with mySchedule winning when
     * both are set. Saved state is used instead of the arguments when present. A SQLException is
     * only printed, which leaves the DAOs null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        currentEvent = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
        mainActivity = (ToolbarActivity) getActivity();
        companyTool = GlobalContents.getCompanyTool(getActivity());

        if (companyTool.isBlockSchedule()) {
            mode = Mode.PersonalCalendar;
            blockModeToggle = true;
        }

        setHasOptionsMenu(true);

        try {
            this.lectureDao = ContentHelper.getDbHelper(getActivity()).getLectureDao();
            this.meetingDao = ContentHelper.getDbHelper(getActivity()).getMeetingDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        currentSavedDay = new GregorianCalendar();

        boolean mySchedule = false;
        boolean generalSchedule = false;
        if (savedInstanceState != null) {
            // A missing "savedDay" falls back to the current time.
            long savedDay = savedInstanceState.getLong("savedDay", new Date().getTime());
            currentSavedDay.setTimeInMillis(savedDay);
            mySchedule = savedInstanceState.getBoolean("mySchedule", false);
            generalSchedule = savedInstanceState.getBoolean("generalSchedule", false);
        } else {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mySchedule = bundle.getBoolean("mySchedule", false);
                generalSchedule = bundle.getBoolean("generalSchedule", false);
            }
        }

        if (mySchedule) {
            mode = Mode.PersonalCalendar;
            blockModeToggle = true;
            tabType = Tab.Type.MYSCHEDULE;
        } else if (generalSchedule) {
            mode = Mode.GeneralCalendar;
            blockModeToggle = true;
            tabType = Tab.Type.GENERALSCHEDULE;
        }
    }

    /**
     * Registers for EventBus and looks up the host and fab again. In an EventActivity the bottom
     * bar tab is selected on the main looper 200 ms later, and the runnable reads mainActivity
     * when it runs, not when posted. The fab first gets the general icon pair and is shown unless
     * a mode switch is running. configureScheduleFab then hides it or sets the icons for the
     * current mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);

        mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity)mainActivity;
                        if (eventActivity.bottomBar != null) {
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                        }
                    }
                }
            }, 200);

            ((EventActivity) mainActivity).collapseToolbar();
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if (mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }
        if (fab != null) {
            fab.setIcon(ContextCompat.getDrawable(getActivity(),R.drawable.m_ic_action_bookmark),ContextCompat.getDrawable(getActivity(),R.drawable.ic_action_navigation_close_inverted));
        }
        if (!modeLock && fab != null) {
            fab.setVisibility(View.VISIBLE);
        }

        configureScheduleFab();

        configureTitle();

        globalContents = GlobalContents.getGlobalContents(getActivity());

        mainActivity.setToolbarShadowVisibility(View.INVISIBLE);

        mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/schedule", 0, new Date().getTime()));

        resetState();

        // Closing the filter panel also runs applyFilters, so every resume requeries each inflated
        // page with the current mode and filters.
        destroyLayoutFilter();
    }

    /**
     * Unregistering means LectureService events posted while paused do not reach this fragment.
     * onResume calls resetState to clear any locks they would have released.
     */
    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);

        super.onPause();
    }

    /**
     * Hides the fab for an anonymous user or a fixed mode. Otherwise it sets the icon pair for the
     * mode, and a click flips the mode and calls jumpToDate on the current day to requery the
     * pages. Exceptions from jumpToDate are dropped so the locks still get cleared. modeLock is
     * still true when resetState runs, so resetState takes its fab branch rather than stopping a
     * pull-to-refresh spinner.
     */
    private void configureScheduleFab() {
        if (mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if (mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if (user == null || blockModeToggle) {
            toggleFabWheel(false);
        } else if (fab != null) {
            if (mode == Mode.GeneralCalendar) {
                fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
            } else {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
            }
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click is ignored while another switch or a pull to refresh is running.
                    if (!modeLock && !refreshLock) {
                        modeLock = true;

                        if (mode == Mode.PersonalCalendar) {
                            mode = Mode.GeneralCalendar;
                        } else {
                            mode = Mode.PersonalCalendar;
                        }

                        try {
                            schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
                        } catch (Exception e) {}

                        resetState();
                        modeLock = false;
                    }
                }
            });
        }
    }

    /**
     * Takes the tab text from companyTool, with a string resource as fallback. It uses the
     * "schedule" key normally, or "mySchedule" or "generalSchedule" when the mode is fixed. The
     * title is set only when the host is a ToolbarActivity with an action bar.
     */
    private void configureTitle() {
        String title = companyTool.getTabText("schedule", getString(R.string.scheduleTitle));

        if (blockModeToggle) {
            if (mode == Mode.PersonalCalendar) {
                title = companyTool.getTabText("mySchedule", getString(R.string.myScheduleTitle));
            } else {
                title = companyTool.getTabText("generalSchedule", getString(R.string.generalScheduleTitle));
            }
        }

        if (getActivity() instanceof ToolbarActivity) {
            ActionBar actionBar = ((ToolbarActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Only the fixed-mode flags are stored, so a mode switched with the fab comes back as the
     * default. A fragment fixed by isBlockSchedule is saved as mySchedule and is restored with
     * tabType MYSCHEDULE.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("savedDay", currentSavedDay.getTimeInMillis());
        if (blockModeToggle) {
            if (mode == Mode.PersonalCalendar) {
                outState.putBoolean("mySchedule", true);
            } else {
                outState.putBoolean("generalSchedule", true);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for Page.inflate and refreshTabs, which run later.
        layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_year_schedule, container, false);
    }

    /**
     * Sets up tabLayout with the pager before the first jumpToDate, because refreshTabs reads its
     * tab count. The adapter is unlocked first so that call gives the tabs their custom day views.
     * The first page shown comes from nearEventDate. A refresh runs 250 ms later only when
     * UpdateManager reports the "schedule" data as due.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup rootView = (ViewGroup)view;

        viewPager = (ViewPager)rootView.findViewById(R.id.viewPager);
        schedulePagerAdapter = new SchedulePagerAdapter();
        viewPager.setAdapter(schedulePagerAdapter);

        tabLayout = (TabLayout)rootView.findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundResource(R.color.tabStripColor);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.textHeader));

        layoutScheduleFilter = rootView.findViewById(R.id.layoutScheduleFilter);
        layoutFilterDetails = rootView.findViewById(R.id.layoutFilterDetails);
        layoutFilterClose = rootView.findViewById(R.id.layoutFilterClose);

        schedulePagerAdapter.unlock();
        schedulePagerAdapter.jumpToDate(nearEventDate());

        if (UpdateManager.shouldUpdate("schedule", getActivity())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshSchedule();
                }
            }, 250);
        }

        // hasFilters short-circuits. When a places list exists, setupTagsFilter is not called
        // here, and the tag chips are built only when the panel opens.
        if (hasFilters()) {
            layoutScheduleFilter.setVisibility(View.VISIBLE);
            layoutScheduleFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buildLayoutFilter();
                }
            });

            layoutFilterClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyLayoutFilter();
                }
            });
        } else {
            layoutScheduleFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Starts from the event's first day in UTC and returns today instead when the loop meets it.
     * The loop advances before comparing, so it tests dateBegin+1 through dateBegin+days+1. Today
     * equal to dateBegin is not matched but still yields dateBegin as the default. Example: a
     * three-day event gives days = 2, so the loop tests the second day, the third day and the day
     * after.
     */
    public LocalDate nearEventDate() {
        LocalDate resultDate;
        LocalDate dateBegin = new LocalDate(currentEvent.getDateBeginTS(), DateTimeZone.UTC);
        LocalDate dateEnd = new LocalDate(currentEvent.getDateEndTS(), DateTimeZone.UTC);
        int days = Days.daysBetween(dateBegin, dateEnd).getDays();

        resultDate = dateBegin;

        LocalDate date = dateBegin.plusDays(0);
        for (int i = 0; i <= days; i++) {
            date = date.plusDays(1);
            if (LocalDate.now().equals(date)) {
                resultDate = date;
                break;
            }
        }

        return resultDate;
    }

    /**
     * True when at least one filter section has data. As a side effect it fills that section's
     * list.
     */
    private boolean hasFilters() {
        return setupPlacesFilter() || setupTagsFilter();
    }

    /**
     * Calls both setups without short-circuit, so the tag chips are rebuilt too. It then opens the
     * panel and hides the fab while it is open. In an EventActivity the toolbar expands and the
     * bottom bar hides; in a ScheduleActivity the showResult margins are zeroed. With no places
     * and no tags only a snackbar is shown.
     */
    private void buildLayoutFilter() {
        boolean placesFilter, tagsFilter;
        placesFilter = setupPlacesFilter();
        tagsFilter = setupTagsFilter();

        if (placesFilter || tagsFilter) {
            toggleFabWheel(false);
            layoutFilterDetails.setVisibility(View.VISIBLE);

            View showResult = getView().findViewById(R.id.showResult);
            showResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    destroyLayoutFilter();
                }
            });

            if (mainActivity instanceof EventActivity) {
                ((EventActivity) mainActivity).appbar.expandToolbar();
                ((EventActivity) mainActivity).bottomBar.setVisibility(View.GONE);
            } else if (mainActivity instanceof ScheduleActivity) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) showResult.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                showResult.setLayoutParams(layoutParams);
            }
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
        }
    }

    /**
     * Closes the panel and shows the fab again when allowed. It labels the filter bar with the
     * chosen place or the "all" text, then requeries the pages. Choices made in the panel reach
     * the lists through this requery; it also handles the close and showResult buttons. getView
     * must be non-null, so it runs only after onViewCreated.
     */
    private void destroyLayoutFilter() {
        toggleFabWheel(true);
        layoutFilterDetails.setVisibility(View.GONE);
        TextView filterName = (TextView) getView().findViewById(R.id.filterName);
        if (selectedPlaceName != null) {
            filterName.setText(selectedPlaceName);
        } else {
            filterName.setText(getString(R.string.schedule_filter_all));
        }
        applyFilters();
        if (mainActivity instanceof EventActivity) {
            ((EventActivity) mainActivity).bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Jumping to the current page's date makes jumpToDate repopulate every inflated page with the
     * present filters.
     */
    private void applyFilters() {
        schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
    }

    /**
     * true shows the fab only for a signed-in user with a switchable mode; false always hides it.
     * The fab is looked up from the host again on each call.
     */
    private void toggleFabWheel(boolean activated) {
        if (mainActivity instanceof EventActivity) {
            fab = ((EventActivity) mainActivity).fabWheel;
        } else if (mainActivity instanceof ScheduleActivity) {
            fab = ((ScheduleActivity) mainActivity).fabWheel;
        }

        if (fab != null) {
            if (activated && !blockModeToggle && user != null) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the places list from PlaceFilterAdapter.Data.buildDataList and reports whether there
     * was anything to show; a null or empty list hides the section. A tap stores the place in
     * selectedPlaceID and selectedPlaceName, and reset sets them to -1 and null. Each call makes a
     * new adapter, so an earlier choice is marked again by ID 250 ms later.
     */
    private boolean setupPlacesFilter() {
        View rootView = getView();
        View layoutFilterPlaces = rootView.findViewById(R.id.layoutFilterPlaces);

        final ListView listPlaces = (ListView) rootView.findViewById(R.id.listPlaces);

        final PlaceFilterAdapter adapter = new PlaceFilterAdapter();
        List<PlaceFilterAdapter.Data> dataList = PlaceFilterAdapter.Data.buildDataList(mainActivity);

        if (dataList == null || dataList.size() == 0) {
            layoutFilterPlaces.setVisibility(View.GONE);

            return false;
        }

        layoutFilterPlaces.setVisibility(View.VISIBLE);

        adapter.setDataList(dataList);
        listPlaces.setAdapter(adapter);
        listPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                adapter.setSelectedItem(position);
                selectedPlaceID = ((PlaceFilterAdapter.Data) adapter.getItem(position)).placeID;
                selectedPlaceName = ((PlaceFilterAdapter.Data) adapter.getItem(position)).placeName;
            }
        });

        View resetPlaces = rootView.findViewById(R.id.buttonResetPlaces);
        resetPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setSelectedItem(-1);
                selectedPlaceID = -1;
                selectedPlaceName = null;
            }
        });

        if (selectedPlaceID != -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.setSelectedItemByID(selectedPlaceID);
                }
            }, 250);
        }

        return true;
    }

    /**
     * Removes the old chips and builds one chip per tag from Lecture.getTags. With no tags it
     * hides the section and returns false. tagList lives across calls, so chips for tags already
     * in it are drawn selected. Membership uses indexOf and remove, so it rests on Tag.equals.
     */
    private boolean setupTagsFilter() {
        View rootView = getView();
        final RowLayout listTags = (RowLayout) rootView.findViewById(R.id.listTags);
        View layoutFilterTags = rootView.findViewById(R.id.layoutFilterTags);
        View resetTags = rootView.findViewById(R.id.buttonResetTags);

        if (tagList == null) {
            tagList = new ArrayList<>();
        }

        List<Tag> tags = Lecture.getTags(currentEvent, mainActivity);

        if(tags.size() == 0){
            layoutFilterTags.setVisibility(View.GONE);

            return false;
        } else {
            layoutFilterTags.setVisibility(View.VISIBLE);
        }

        listTags.removeAllViews();

        for (final Tag tag : tags) {
            final NewTextView tagView = new NewTextView(getActivity(), Typeface.BOLD, 12);
            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagView.setHorizontallyScrolling(true);
            tagView.setEllipsize(TextUtils.TruncateAt.END);
            tagView.setSingleLine(true);
            tagView.setMaxLines(1);

            tagView.setLayoutParams(layoutParams);
            tagView.setText(tag.getName().toUpperCase());
            tagView.setBackgroundResource(R.drawable.tag_text);
            tagView.setPadding(16,8,16,8);

            // Selected chips get white text on the tag's own color; the others get disabled-color
            // text with a 1 px outline on a near-white fill. tag.getColor() must be a string
            // Color.parseColor accepts, or it throws IllegalArgumentException.
            if (tagList.indexOf(tag) != -1) {
                tagView.setTextColor(Color.parseColor("#ffffff"));

                // mutate gives this chip its own drawable state, so changing its color and stroke
                // leaves other views drawn from the tag_text resource unchanged.
                GradientDrawable drawable = (GradientDrawable) tagView.getBackground().mutate();
                drawable.setStroke(0, Color.parseColor(tag.getColor()));
                drawable.setColor(Color.parseColor(tag.getColor()));
            } else {
                int disabled = getResources().getColor(R.color.textDisabled);
                tagView.setTextColor(disabled);

                GradientDrawable drawable = (GradientDrawable) tagView.getBackground().mutate();
                drawable.setStroke(1, disabled);
                drawable.setColor(Color.parseColor("#fefefe"));
            }

            tagView.setTag(tag);

            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tag tag = (Tag) view.getTag();

                    NewTextView tagView = (NewTextView)view;

                    // getBackground returns the drawable already mutated during setup, so
                    // restyling it touches only this chip. The tap adds the tag to tagList or
                    // removes it; the lists change only when destroyLayoutFilter requeries.
                    if (tagList.indexOf(tag) == -1) {
                        tagView.setTextColor(Color.parseColor("#ffffff"));

                        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                        drawable.setStroke(0, Color.parseColor(tag.getColor()));
                        drawable.setColor(Color.parseColor(tag.getColor()));

                        tagList.add(tag);
                    } else {
                        int disabled = getResources().getColor(R.color.textDisabled);
                        tagView.setTextColor(disabled);

                        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                        drawable.setStroke(1, disabled);
                        drawable.setColor(Color.parseColor("#fefefe"));

                        tagList.remove(tag);
                    }
                }
            });

            // The listener is set again on each pass of the loop; the last one set is kept, and
            // every copy does the same thing. It restyles all chips as unselected and replaces
            // tagList with a new empty list.
            resetTags.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int disabled = getResources().getColor(R.color.textDisabled);
                    for(int i = 0; i < listTags.getChildCount(); i++){
                        NewTextView tagView = (NewTextView) listTags.getChildAt(i);
                        Tag tag = (Tag) tagView.getTag();
                        tagView.setTextColor(disabled);

                        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
                        drawable.setStroke(1, disabled);
                        drawable.setColor(Color.parseColor("#fefefe"));
                    }

                    tagList = new ArrayList<>();
                }
            });

            listTags.addView(tagView);
        }

        return true;
    }

    /**
     * Created in onViewCreated and shared by the fab, filter, search and EventBus handlers.
     */
    private SchedulePagerAdapter schedulePagerAdapter;

    /**
     * One day of the pager. build inflates its view lazily, and destroy removes it from the
     * container but keeps it, so a later build can reuse it. populate does its work only once a
     * view exists.
     */
    private class Page implements RecyclerRefreshLayout.OnRefreshListener {

        private LocalDate date;
        private View view = null;
        private RecyclerRefreshLayout swipeRefreshLayout;
        private RecyclerView recyclerView;
        private ScheduleAdapter adapter;
        private View layoutNoContent;
        private List<SortableModel> modelList;

        public Page(LocalDate date) {
            this.date = date;
        }

        /**
         * Creates the day's layout, the refresh view and an empty ScheduleAdapter; build then
         * calls populate to fill the list. Inside a ScheduleActivity the list's padding is
         * removed.
         */
        private void inflate(ViewGroup container) {
            view = layoutInflater.inflate(R.layout.pager_year_schedule, container, false);
            swipeRefreshLayout = (RecyclerRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
            RecyclerRefreshView.setRefreshViewForRecyclerView(swipeRefreshLayout);

            recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);

            if(mainActivity instanceof ScheduleActivity){
                recyclerView.setPadding(0,0,0,0);
            }

            swipeRefreshLayout.setOnRefreshListener(this);

            adapter = new ScheduleAdapter(getActivity());

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


            layoutNoContent = view.findViewById(R.id.layoutNoContent);
        }

        /**
         * Runs the query for this page's day and fills its list. It does nothing until the page
         * has been inflated. The range is from 00:00 UTC of the day up to, but not including,
         * 00:00 UTC of the next day.
         */
        private void populate() {
            if (view != null) {
                ImageView imagePlaceholder = (ImageView) view.findViewById(R.id.imagePlaceholder);
                TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
                TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

                imagePlaceholder.setImageResource(R.drawable.ic_empty_state_agenda);
                if (mode == Mode.GeneralCalendar) {
                    textTitle.setText(R.string.text_no_content_year_schedule_title);
                    textMessage.setText(R.string.text_no_content_year_schedule_message);
                } else {
                    textTitle.setText(R.string.text_no_content_year_schedule_personal_title);
                    textMessage.setText(R.string.text_no_content_year_schedule_personal_message);
                }

                try {
                    adapter.setMode(mode);

                    QueryBuilder<Lecture, Integer> lectureBuilder = lectureDao.queryBuilder();
                    Where<Lecture, Integer> lectureWhere = lectureBuilder.where();
                    // The bounds are Unix seconds of UTC midnights. For example, a day starting at
                    // 172800 s gives dateBegin "172800" and dateEnd "259200", since UTC days are
                    // 86400 s apart.
                    LocalDate nDate = date.plusDays(1);
                    String dateBegin = String.valueOf(date.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000);
                    String dateEnd = String.valueOf(nDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000);
                    lectureWhere
                            .eq("eventID", String.valueOf(currentEvent.getEventID()))
                            .and()
                            .ge("dateBegin", dateBegin)
                            .and()
                            .lt("dateBegin", dateEnd);

                    companyTool = GlobalContents.getCompanyTool(mainActivity);

                    // Without a signed-in user, personal mode shows every lecture of the day.
                    if (user != null && mode == Mode.PersonalCalendar) {
                        lectureWhere.and().eq("approved", "1");
                    }

                    lectureBuilder.setWhere(lectureWhere);
                    lectureBuilder.orderBy("dateBegin", true);
                    lectureBuilder.orderBy("name", true);
                    List<Lecture> lectureListRaw = lectureBuilder.query();

                    List<Lecture> lectureList = new ArrayList<>();

                    List<Meeting> meetingList = new ArrayList<>();

                    // The branches cover every case. With no place and no tags the raw list is
                    // kept as it is. A place plus tags needs both to match, then place only, then
                    // tags only. An empty tagList counts the same as null.
                    if(selectedPlaceID == -1 && (tagList == null || tagList.size() <= 0)){
                        lectureList = lectureListRaw;
                    } else if(selectedPlaceID != -1 && tagList != null && tagList.size() > 0) {
                        for (Lecture lecture : lectureListRaw) {
                            if (lecture.getPlaceID() == selectedPlaceID && lecture.hasAnyOfTags(tagList)) {
                                lectureList.add(lecture);
                            }
                        }
                    } else if(selectedPlaceID != -1) {
                        for (Lecture lecture : lectureListRaw) {
                            if (lecture.getPlaceID() == selectedPlaceID) {
                                lectureList.add(lecture);
                            }
                        }
                    } else if(tagList != null && tagList.size() > 0){
                        for (Lecture lecture : lectureListRaw) {
                            if (lecture.hasAnyOfTags(tagList)) {
                                lectureList.add(lecture);
                            }
                        }
                    }

                    // Meetings are only loaded for a signed-in user. Like lectures, they are
                    // listed on the day they begin. A meeting is kept when getStatus does not
                    // return -1 for the user, or when the user is the meeting's person. A meeting
                    // whose check throws is skipped.
                    if (user != null) {
                        List<Meeting> meetingListToFilter = meetingDao.queryBuilder().orderBy("dateBegin", true).where()
                                .eq("eventID", String.valueOf(currentEvent.getEventID()))
                                .and()
                                .ge("dateBegin", dateBegin)
                                .and()
                                .lt("dateBegin", dateEnd)
                                .query();

                        for (Meeting meeting : meetingListToFilter) {
                            try {
                                if (meeting.getPerson() != null) {
                                    if ((meeting.getStatus(user) != -1) || (meeting.getPerson().getPersonID() == user.getPersonID())) {
                                        meetingList.add(meeting);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }


                    // Speakers are loaded only for lectures that passed the filters. The merged
                    // list is ordered by SortableModel's compareTo, which replaces the query's
                    // date and name order.
                    modelList = new ArrayList<>();
                    for (int i = 0; i < lectureList.size(); i++) {
                        lectureList.get(i).populateSpeakers(ContentHelper.getDbHelper(getActivity()));
                    }
                    modelList.addAll(lectureList);
                    modelList.addAll(meetingList);
                    Collections.sort(modelList);
                    adapter.setDataList(modelList);
                    adapter.setOnClickListener(new ScheduleAdapter.OnClickListener() {
                        private boolean leftClickLock = false;

                        @Override
                        public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                            ScheduleAdapter.ViewHolder holder = (ScheduleAdapter.ViewHolder) viewHolder;
                            SortableModel model = holder.object;
                            if (mainActivity instanceof OnScheduleItemSelected) {
                                ((OnScheduleItemSelected) mainActivity).onItemSelected(model);
                            }
                        }

                        @Override
                        public void onLeftButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                            // leftClickLock blocks a second bind or dismiss request until the
                            // first response comes back. This listener is created per populate, so
                            // each populate starts with a fresh lock. The lock is only set when a
                            // request is sent.
                            if (!leftClickLock) {
                                final ScheduleAdapter.ViewHolder holder = (ScheduleAdapter.ViewHolder) viewHolder;
                                SortableModel model = holder.object;

                                if (model instanceof Lecture) {
                                    final Lecture lecture = (Lecture) model;

                                    // Only lectures in general mode react; meetings, and any row
                                    // in personal mode, ignore the left button.
                                    if (mode == Mode.GeneralCalendar) {
                                        leftClickLock = true;
                                        holder.setLeftButtonLoading(true);

                                        Delegate delegate = new Delegate() {
                                            @Override
                                            public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
                                                holder.setLeftButtonLoading(false);
                                                // On 200 the local approved flag is flipped and
                                                // saved, so the row updates without a refresh. 406
                                                // shows the server's message, and anything else,
                                                // including no connection, shows the network error.
                                                // The loading state and the lock are released in
                                                // every branch.
                                                if (hasInternet && response.code() == 200) {
                                                    if (lecture.getApproved().equals("1")) {
                                                        lecture.setApproved("0");
                                                    } else {
                                                        lecture.setApproved("1");
                                                    }
                                                    lecture.saveToBD(mainActivity);
                                                    adapter.notifyDataSetChanged();
                                                } else if (hasInternet && response.code() == 406) {
                                                    SnackbarHelper.error(holder.layoutActions, response.message());
                                                } else {
                                                    SnackbarHelper.make(holder.layoutActions, R.string.snackbar_text_network_error);
                                                }

                                                leftClickLock = false;
                                            }

                                            @Override
                                            public Context getContext() {
                                                return null;
                                            }
                                        };

                                        // An approved lecture ("1") is dismissed and any other is
                                        // bound, using the signed-in user's token.
                                        if (lecture.getApproved().equals("1")) {
                                            lecture.dismiss(user.getTokenID(), new DefAPI(delegate));
                                        } else {
                                            lecture.bind(user.getTokenID(), new DefAPI(delegate));
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onRightButtonClick(View view, RecyclerView.ViewHolder viewHolder, int pos) {
                            ScheduleAdapter.ViewHolder holder = (ScheduleAdapter.ViewHolder) viewHolder;
                            SortableModel model = holder.object;

                            if (mainActivity instanceof OnScheduleItemSelected) {
                                ((OnScheduleItemSelected) mainActivity).onItemSelected(model);
                            }
                        }
                    });

                    // An empty result shows the placeholder, whose texts were set for the current
                    // mode at the top of populate.
                    if (modelList.size() == 0) {
                        layoutNoContent.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        layoutNoContent.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * With force, or when no view exists yet, the page is inflated and populated afresh;
         * otherwise the kept view is added back. instantiateItem forces in general mode, so only
         * personal mode reuses views. The returned view is the pager's key object.
         */
        public View build(ViewGroup container, boolean force) {
            if (view == null || force) {
                inflate(container);
                populate();
            }
            container.addView(view);

            return view;
        }

        /**
         * Keeps view and adapter after removal, so setDate, populate and search still work on the
         * page.
         */
        private void destroy(ViewGroup container) {
            if (view != null) {
                container.removeView(view);
            }
        }

        /**
         * While a refresh runs, a second pull only stops its own spinner. Otherwise the page's
         * layout goes into refreshingLayout so resetState stops the right spinner, and
         * refreshSchedule posts the load request.
         */
        @Override
        public void onRefresh() {
            if (!refreshLock) {
                refreshLock = true;
                refreshingLayout = swipeRefreshLayout;
                refreshSchedule();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * An inflated page is requeried at once; an uninflated page is queried when it is built.
         */
        public void setDate(LocalDate date) {
            this.date = date;
            if (view != null) {
                populate();
            }
        }

        public LocalDate getDate() {
            return date;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }

    /**
     * Holds the Page list, which is fixed at construction; positions count days from the event's
     * first day.
     */
    public class SchedulePagerAdapter extends PagerAdapter {

        private List<Page> dataList = new ArrayList<>();

        private boolean lock = true;

        /**
         * Timestamps on the same UTC day give days = 0 and one page; three consecutive days give
         * days = 2 and three pages.
         */
        public SchedulePagerAdapter() {
            if (duration == EventTool.Duration.year) {
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
                dataList.add(new Page(LocalDate.now()));
            }
            else {
                LocalDate dateBegin = new LocalDate(currentEvent.getDateBeginTS(), DateTimeZone.UTC);
                LocalDate dateEnd = new LocalDate(currentEvent.getDateEndTS(), DateTimeZone.UTC);
                int days = Days.daysBetween(dateBegin, dateEnd).getDays();

                for (int i = 0; i <= days; i++) {
                    dataList.add(new Page(dateBegin));
                    dateBegin = dateBegin.plusDays(1);
                }
            }
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Forcing in general mode rebuilds the page each time it is instantiated.
            return dataList.get(position).build(collection, mode == Mode.GeneralCalendar);
        }


        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            dataList.get(position).destroy(collection);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // build returns the page's view, so the key object and the view are the same.
            return view == object;
        }

        /**
         * lock starts true, and until unlock, jumpToDate leaves the tab views alone.
         */
        public void unlock() {
            lock = false;
        }

        private void setDate(LocalDate date, int position) {
            dataList.get(position).setDate(date);
        }

        /**
         * Returns null past the last page; refreshTabs stops at the first null.
         */
        public LocalDate getDate(int position) {
            return position >= dataList.size() ? null : dataList.get(position).getDate();
        }

        public LocalDate getCurrentDate() {
            return getDate(viewPager.getCurrentItem());
        }

        /**
         * Dates before the event go to page 0 and dates after it go to the last page. Inside the
         * range the loop tests dateBegin+1 through dateBegin+days and selects page i+1 on a match.
         * A date equal to dateBegin matches nothing and leaves the selection as it is. Example:
         * for days 1 to 3 and date day 3, days = 2; i = 0 tests day 2, and i = 1 tests day 3 and
         * selects page 2.
         */
        public void jumpToDate(LocalDate date) {
            LocalDate dateBegin = currentEvent.getDateBeginLD();
            LocalDate dateEnd = currentEvent.getDateEndLD();

            if (dateBegin.isAfter(date)) {
                viewPager.setCurrentItem(0);
            } else if (!dateEnd.isBefore(date)) {
                int days = Days.daysBetween(dateBegin, dateEnd).getDays();

                LocalDate localDate = dateBegin.plusDays(0);

                for (int i = 0; i < days; i++) {
                    localDate = localDate.plusDays(1);
                    if (localDate.equals(date)) {
                        viewPager.setCurrentItem(i + 1);

                        break;
                    }
                }
            } else {
                viewPager.setCurrentItem(dataList.size()-1);
            }

            // Every page is asked to populate; uninflated pages return at once.
            for (Page page : dataList) {
                page.populate();
            }

            if (!lock) {
                refreshTabs();
            }
        }

        /**
         * Gives each tab a freshly inflated view with the capitalized weekday abbreviation ("EEE")
         * and the two-digit day of month ("dd"). Tabs beyond the pages end the loop. A custom view
         * still attached to a parent is detached before it is replaced.
         */
        private void refreshTabs() {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                View tabView = layoutInflater.inflate(R.layout.adapter_schedule_title, null);
                TextView dayText = (TextView) tabView.findViewById(R.id.dayText);
                TextView dayNumber = (TextView) tabView.findViewById(R.id.dayNumber);
                LocalDate date = getDate(i);
                if (date == null) {
                    break;
                } else {
                    dayText.setText(date.toString("EEE").toUpperCase());
                    dayNumber.setText(date.toString("dd"));
                }

                View customView = tab.getCustomView();
                if (customView != null && customView.getParent() != null) {
                    ((ViewGroup)customView.getParent()).removeView(customView);
                }

                tab.setCustomView(tabView);
            }
        }
    }

    /**
     * Called on the main thread when the lecture and meeting list arrives. An empty body is shown
     * as a network error; otherwise the response is posted again to be saved (ApplicationSubscribers
     * saves a list asked for with autoSave), and onScheduleSaved redraws once the save is done.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshSchedule(LectureService.LectureMeetingListEvent ev) {
        // Retrofit fills body() only for successful responses, so an HTTP error status also lands
        // in this branch.
        if (ev.response.body() == null) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            resetState();
        }else if (!ev.autoSave) {
            EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(
                    ev.response,
                    true,
                    user,
                    currentEvent,
                    getActivity().getApplicationContext()
            ));
        }
    }

    /**
     * Repopulates every inflated page from the database at the current date. Any exception is
     * dropped, such as a null adapter before the view is created. resetState then stops the
     * spinner and clears the locks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScheduleSaved(LectureService.LectureMeetingListSavedEvent ev) {
        try {
            schedulePagerAdapter.jumpToDate(schedulePagerAdapter.getCurrentDate());
        } catch (Exception e) {}

        resetState();
    }

    /**
     * Same cleanup as resetState, and the fab goes back to the icon pair for the current mode.
     * It still clears refreshLock and modeLock so refresh and toggling
     * work again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshError(LectureService.LectureErrorEvent ev) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

        if (!modeLock && refreshingLayout != null) {
            refreshingLayout.setRefreshing(false);
        } else {
            if (mainActivity instanceof EventActivity) {
                fab = ((EventActivity) mainActivity).fabWheel;
            } else if (mainActivity instanceof ScheduleActivity) {
                fab = ((ScheduleActivity) mainActivity).fabWheel;
            }
        }

        if (fab != null) {
            fab.showProgress(false);
            if (mode == Mode.GeneralCalendar) {
                fab.setIcon( getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
            } else {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
            }
            // Unlike resetState, the title is set again here only when a fab exists.
            configureTitle();
        }

        refreshLock = false;
        modeLock = false;
    }

    /**
     * Whichever branch runs, a present fab loses its progress and gets the icon pair for the mode:
     * bookmark first in general mode, close first in personal mode. Then the title and both locks
     * are reset.
     */
    private void resetState() {
        // Valida se é o pull to refresh que está ativo
        if (!modeLock && refreshingLayout != null) {
            refreshingLayout.setRefreshing(false);
        } else {
            if (mainActivity instanceof EventActivity) {
                fab = ((EventActivity) mainActivity).fabWheel;
            } else if (mainActivity instanceof ScheduleActivity) {
                fab = ((ScheduleActivity) mainActivity).fabWheel;
            }
        }

        if (fab != null) {
            fab.showProgress(false);
            if (mode == Mode.GeneralCalendar) {
                fab.setIcon(getResources().getDrawable(R.drawable.m_ic_action_bookmark), getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted));
            } else {
                fab.setIcon(getResources().getDrawable(R.drawable.ic_action_navigation_close_inverted), getResources().getDrawable(R.drawable.m_ic_action_bookmark));
            }
        }

        configureTitle();

        refreshLock = false;
        modeLock = false;
    }

    /* Search */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu.clear drops items added by others, so only the schedule menu shows. Search works on
        // the current page's adapter: opening saves its list in dataBackup, typing filters it and
        // closing restores it.
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();

        inflater.inflate(R.menu.schedule, menu);

        MenuItem searchItem = menu.findItem(R.id.item_filter);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (schedulePagerAdapter != null) {
                    List<Page> dataList = schedulePagerAdapter.dataList;

                    if (viewPager != null && dataList != null && !dataList.isEmpty()) {
                        Page page = dataList.get(viewPager.getCurrentItem());

                        if (page != null) {
                            // The backup is taken as the search opens, before any filter runs, so
                            // clearTextFilter has the full list to restore.
                            page.adapter.dataBackup = page.adapter.getDataList();
                        }
                    }
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (viewPager != null) {
                    clearTextFilter(viewPager.getCurrentItem());
                }

                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (schedulePagerAdapter != null) {
                    List<Page> dataList = schedulePagerAdapter.dataList;

                    if (viewPager != null && dataList != null && !dataList.isEmpty()) {
                        Page page = dataList.get(viewPager.getCurrentItem());

                        if (page != null) {
                            Filter filter = page.adapter.getFilter();

                            if (filter != null) {
                                filter.filter(query);
                            }
                        }
                    }
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (schedulePagerAdapter != null) {
                    List<Page> dataList = schedulePagerAdapter.dataList;

                    if (viewPager != null && dataList != null && !dataList.isEmpty()) {
                        Page page = dataList.get(viewPager.getCurrentItem());

                        if (page != null) {
                            Filter filter = page.adapter.getFilter();

                            if (filter != null) {
                                // If no backup was taken yet and the text is cleared, the list is
                                // saved at that point.
                                if (page.adapter.dataBackup.isEmpty() && newText.isEmpty()) {
                                    page.adapter.dataBackup = page.adapter.getDataList();
                                }
                                filter.filter(newText);
                            }
                        }
                    }
                }

                return true;
            }
        });

        // The old listener is removed first so a rebuilt menu adds only one. lastPosition holds
        // the position from the previous scroll callback. When the search is open it is collapsed
        // and that page's list restored, so a filter does not stay on a page left behind. The
        // first callback only records the position.
        if (viewPager != null) {
            if (searchPageChangeListener != null) {
                viewPager.removeOnPageChangeListener(searchPageChangeListener);
            }
            searchPageChangeListener = new ViewPager.OnPageChangeListener() {
                int lastPosition = -1;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (lastPosition != -1) {
                        if (searchView != null && !searchView.isIconified()) {
                            searchView.onActionViewCollapsed();
                            clearTextFilter(lastPosition);
                        }
                    }

                    lastPosition = position;
                }

                @Override
                public void onPageSelected(int position) {}

                @Override
                public void onPageScrollStateChanged(int state) {}
            };
            viewPager.addOnPageChangeListener(searchPageChangeListener);
        }
    }

    /**
     * Restores the page's list only from a non-null, non-empty dataBackup; otherwise the list
     * stays as it is.
     */
    public void clearTextFilter(int position) {
        if (schedulePagerAdapter != null) {
            List<Page> dataList = schedulePagerAdapter.dataList;

            if (viewPager != null && dataList != null && !dataList.isEmpty()) {
                Page page = dataList.get(position);

                if (page != null) {
                    List<SortableModel> dataBackup = page.adapter.dataBackup;
                    if (dataBackup != null && !dataBackup.isEmpty()) {
                        page.adapter.setDataList(dataBackup);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports taps on the search item as handled; other items go to the Fragment default.
        return item.getItemId() == R.id.item_filter || super.onOptionsItemSelected(item);
    }

    public void refreshSchedule() {
        if(searchView != null){
            if (!searchView.isIconified()) {
                searchView.onActionViewCollapsed();
                if (viewPager != null) {
                    clearTextFilter(viewPager.getCurrentItem());
                }
            }
        }

        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(user, currentEvent, false, false));
    }
}
