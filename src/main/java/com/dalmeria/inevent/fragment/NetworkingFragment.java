package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingSearchAdapter;
import com.dalmeria.inevent.content.Ally;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ColorUtil;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.HeaderListView;
import com.dalmeria.view.MViewPager;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

    /**
     * Hosts the networking screen: a pager of chat, people and favorite lists chosen from the
     * company tool flags, plus a search mode that swaps the pager for a result list fed by
     * PersonService events over EventBus and falls back to locally stored people when the request
     * fails.
     */
    public class NetworkingFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, InEventFragment, BackPressedListener {

        public static final int CLASS_ID = 0;
        public static final String TAG = "NetworkingFragment";
        /**
         * Search results are paged in blocks of this size; offset counts pages, not rows, so the
         * row offset sent is offset * PAGE_SIZE (offset 2 gives rows from 30).
         */
        private final int PAGE_SIZE = 15;
        public MViewPager pager;
        private CompanyTool companyTool;
        private Person user;
        private Dao<Person, Integer> personDao;
        private Dao<PersonChat, Integer> personChatDao;
        private Dao<PersonEvent, Integer> personEventDao;
        private View rootView;
        private View textSearchPlaceholder;
        private View layoutPages;
        private RecyclerRefreshLayout layoutSearch;
        private HeaderListView listSearch;
        private NetworkingSearchAdapter searchAdapter;
        private Event event;
        private String query;
        /**
         * Page index of the current search, reset to 0 by every new search and advanced only by
         * the endless scroll listener.
         */
        private int offset = 0;
        /**
         * Set while a search request is in flight so refresh and new searches do not post a second
         * request; cleared when a people list or an error event arrives.
         */
        private boolean apiLock = false;
        private ToolbarActivity mainActivity = null;
        private TabLayout tablayout;
        private GlobalContents globalContents;
        private NetworkingPagerAdapter adapter = null;
        /**
         * Pager position remembered in onPause, because the adapter is detached there and rebuilt
         * in onResume.
         */
        private int currentPage = 1;
        /**
         * Cached local chats and people for search mode; both are cleared when the search view
         * closes so the next open reads them fresh.
         */
        private List<PersonChat> oldChatList = null;
        private List<Person> oldPeopleList = null;
        private List<Tag> filteredTags = new ArrayList<Tag>();
        private NetworkingPeopleFragment.OnPersonSelectedListener onPersonSelectedListener;
        private boolean hasTabs = true;
        private boolean forLodging = false;

        public NetworkingFragment(){
            super();
        }

        /**
         * Builds the fragment with its flags in the arguments bundle so they survive recreation;
         * onCreate reads them back.
         */
        public static NetworkingFragment instantiate(boolean hasTabs, boolean forLodging) {

            Bundle args = new Bundle();
            args.putBoolean("hasTabs", hasTabs);
            args.putBoolean("forLodging", forLodging);

            NetworkingFragment frag = new NetworkingFragment();
            frag.setArguments(args);

            return frag;
        }

        /**
         * Does nothing until setupViewPager has built the adapter.
         */
        public void refresh(){
            if(adapter != null)
                adapter.refresh();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Needed for onCreateOptionsMenu to run, and that callback is where all search views
            // are bound.
            setHasOptionsMenu(true);

            if(getArguments() != null) {
                hasTabs = getArguments().getBoolean("hasTabs", true);
                forLodging = getArguments().getBoolean("forLodging", false);
            }

            // The contact sync below runs before onCreateView and sends with the user and event.
            globalContents = GlobalContents.getGlobalContents(getActivity());
            event = globalContents.getCurrentEvent();
            user = globalContents.getAuthenticatedUser();

            // Contact sync is offered only outside lodging mode. The first run asks once; later
            // runs sync silently only if the user agreed earlier.
            if(!forLodging){

                if(Ally.firstTime(getActivity())) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_contact_sync_title)
                            .setMessage(R.string.dialog_contact_sync_message)
                            .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Ally.allow(getActivity());
                                    checkPermissionsAndSyncContacts();
                                }
                            })
                            .setNegativeButton(R.string.buttonNo, null)
                            .create().show();

                }else if(Ally.allowed(getActivity()))
                    checkPermissionsAndSyncContacts();
            }

        }

        /**
         * Throws when the host activity does not implement ActionPermission, since the permission
         * manager comes from it. Request code 0 ties the callbacks to this check.
         */
        private void checkPermissionsAndSyncContacts() {
            if(!(getActivity() instanceof ActionPermission))
                throw new IllegalArgumentException("The activity must implements ActionPermission");

            PermissionCallbacks callback = new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    mustSyncContact();
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    mustSyncContact();
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {

                    SnackbarHelper.make(getView(), R.string.read_contact_permission_denied);
                }
            };

            PermissionsManager permissionsManager = ((ActionPermission) getActivity()).getPermissionManager();
            permissionsManager.registerPermissionCallbacks(EventActivity.NETWORKING_FRAG_READ_CONTACTS_REQ_CODE, callback);
            permissionsManager.doCheckForPermissions(getActivity(), EventActivity.NETWORKING_FRAG_READ_CONTACTS_REQ_CODE, R.string.read_contact_rationale,
                    "android.permission.READ_CONTACTS");
        }

        /**
         * Compares the contact count with what Ally stored and uploads only when it differs, so an
         * unchanged address book costs no network call. The cursor is closed even if the
         * comparison throws.
         */
        private void mustSyncContact() {
            ContentResolver cr = getActivity().getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);

            if(cur == null)
                return;

            try {

                if (Ally.hasChanged(getActivity(), cur.getCount())) {
                    syncContacts();
                }

            }finally{
                if(cur != null) cur.close();
            }
        }


        /**
         * Reads every email row and sends each one as an object with one email and one telephone
         * entry. Both projection columns and both indexes point at the same email column, so the
         * two entries hold the same value.
         */
        private void syncContacts(){

            final String[] PROJECTION = new String[] {
                    ContactsContract.CommonDataKinds.Email.DATA1,
                    ContactsContract.CommonDataKinds.Email.DATA1
            };

            ContentResolver cr = getActivity().getContentResolver();
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, null);
            JSONArray jsonArray = new JSONArray();

            // An empty or null cursor leaves the array empty, and the length check below then
            // skips the upload.
            if(cursor != null && cursor.getCount()>0) {
                try {
                    final int addressIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                    final int phoneNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);

                    while (cursor.moveToNext()) {
                        String emailAddress = cursor.getString(addressIndex);
                        String phoneNumber = cursor.getString(phoneNumberIndex);

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("emails", new JSONArray());
                            jsonObject.getJSONArray("emails").put(emailAddress);
                            jsonObject.put("telephones", new JSONArray());
                            jsonObject.getJSONArray("telephones").put(phoneNumber);
                            jsonArray.put(jsonObject);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                } finally {
                    cursor.close();
                }
            }

            // Needs a signed-in user. The result is shown on the activity's coordinator layout,
            // not this fragment's view.
            if(jsonArray.length() > 0 && user != null) {

                Ally.sync(user.getTokenID(), event.getEventID(), jsonArray, new DefAPI(new Delegate() {
                    @Override
                    public Context getContext() {
                        return null;
                    }

                    @Override
                    public void requestResults(boolean isConnected, Response<String> response, JSONObject jsonObject, String transferMode) {

                        if(isConnected) {
                            // Only HTTP 200 counts as success; any other code or a lost connection
                            // shows the same network error.
                            if (response.code() == 200) {
                                SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_contact_sync_successful);
                            } else {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            }
                        }else{
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        }
                    }

                }));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Loads the current event and user, opens the DAOs and fills the event's people before
            // the view exists. A SQL failure is only logged, leaving the DAOs null for later use.
            if(globalContents == null)
                globalContents = GlobalContents.getGlobalContents(getActivity());

            DatabaseHelper dbh = ContentHelper.getDbHelper(getActivity());

            event = globalContents.getCurrentEvent();
            user = globalContents.getAuthenticatedUser();

            try {
                personDao = dbh.getPersonDao();
                personChatDao = dbh.getPersonChatDao();
                personEventDao = dbh.getPersonEventDao();

                event.populatePeople(dbh, true);

            } catch (SQLException e) {
                e.printStackTrace();
            }
            companyTool = GlobalContents.getCompanyTool(getActivity());

            mainActivity = ((ToolbarActivity) getActivity());
            String tabText = companyTool.getTabText("networking", getString(R.string.peopleTitle));
            mainActivity.getSupportActionBar().setTitle(tabText);

            rootView = inflater.inflate(R.layout.fragment_networking, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The pager is looked up here but filled in onResume, so there is always a fresh
            // adapter after each pause.
            pager = (MViewPager) rootView.findViewById(R.id.pager);

            if(user != null && user.isPrivate()){
                SnackbarHelper.make(pager, R.string.snackbar_text_you_are_hidden);
            }
        }

        /**
         * Makes a new adapter every time because onPause sets the pager's adapter to null. With a
         * tab layout present the tab text gets the best contrast for the toolbar color, and the
         * middle page is selected; onResume later restores the saved page after a delay.
         */
        public void setupViewPager(int currentPage) {
            adapter = new NetworkingPagerAdapter(getChildFragmentManager());
            pager.setAdapter(adapter);

            if(hasTabs) {
                pager.setCurrentItem(currentPage);

                if (tablayout != null) {
                    tablayout.setupWithViewPager(pager);

                    // Assumes the toolbar background is a plain ColorDrawable; any other drawable
                    // makes this cast fail.
                    int toolbarBackgroundColor = ((ColorDrawable)mainActivity.toolbar.getBackground()).getColor();
                    int contrastForColor = ColorUtil.getBestContrastForColor(getActivity(), toolbarBackgroundColor);
                    tablayout.setTabTextColors(ColorStateList.valueOf(contrastForColor));
                    pager.setCurrentItem(1);
                }
            }
        }

        /**
         * The filter button is shown only when the event has tags that are not activity tags,
         * since the dialog would be empty otherwise.
         */
        private void configureFab() {
            if(hasTabs) {
                FloatingActionButton fab = mainActivity.fab;
                if (!hasTags()) {
                    fab.setVisibility(View.GONE);
                } else {
                    fab.setVisibility(View.VISIBLE);
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            filterTags();
                        }
                    });
                }
            }
        }

        /**
         * Counts the current event's tags, leaving out activity tags. A database error is logged
         * and reported as no tags.
         */
        public boolean hasTags(){
            Dao<Tag, Integer> tagDao;
            boolean hasAnyTag = false;

            try {
                tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
                List<Tag> tags = tagDao.queryBuilder().where().eq("eventID", globalContents.getCurrentEvent().getEventID())
                        .and().ne("type", Tag.TYPE.activity).query();
                if(tags != null && tags.size() > 0)
                    hasAnyTag = true;

            } catch (SQLException e) {
                e.printStackTrace();
            }

            return hasAnyTag;
        }

        @Override
        public void onResume() {
            super.onResume();

            tablayout = (TabLayout) getActivity().findViewById(R.id.tablayout);
            mainActivity = ((ToolbarActivity) getActivity());

            // Selects this tab in the bottom bar after 200 ms, giving the activity time to set up
            // that bar. The null checks cover the activity going away in the meantime.
            if(mainActivity instanceof EventActivity){
                (new Handler(Looper.getMainLooper()))
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mainActivity != null) {
                                    EventActivity activity = ((EventActivity) mainActivity);
                                    if(activity.bottomBar != null)
                                        activity.bottomBar.selectTabWithId2(getType().getTabId());
                                }
                            }
                        }, 200);
            }

            // Tag filter choices are not kept across a pause; every resume starts with none
            // selected.
            filteredTags = new ArrayList<Tag>();

            // Registered only while resumed, so search results that arrive while paused are
            // dropped and apiLock may stay set.
            EventBusHelper.register(EventBus.getDefault(), this);

            if(mainActivity instanceof EventActivity)
                ((EventActivity) mainActivity).collapseToolbar();

            event = globalContents.getCurrentEvent();

            if(hasTabs){
                // The event's tags feed the filter button; onTagList stores them.
                EventBus.getDefault().post(new EventService.LoadTagsEvent(user, event));

                mainActivity.fab.setVisibility(View.VISIBLE);
                mainActivity.fab.setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.m_ic_filter_list_light));
                tablayout.setVisibility(View.VISIBLE);
                mainActivity.setToolbarShadowVisibility(View.INVISIBLE);
                // Runs after the filter icon is set so it can hide the button again when there are
                // no tags.
                configureFab();

            }

            (mainActivity.tracking).track(
                    new Tracking.Data(
                            event.getEventID(),
                            "screen/people",
                            0,
                            (new Date()).getTime()
                    )
            );

            // pager is null only if onViewCreated has not run. The second page change after 250 ms
            // restores the saved page, overriding the select of page 1 made in setupViewPager.
            if(pager != null) {
                setupViewPager(currentPage);

                if(hasTabs) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pager.setCurrentItem(currentPage);
                        }

                    }, 250);
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            EventBusHelper.unregister(EventBus.getDefault(), this);

            if(hasTabs && mainActivity != null && mainActivity.fab != null){
                mainActivity.fab.setOnClickListener(null);
            }

            // Saves the page before detaching the adapter; getCurrentItem after setAdapter(null)
            // would not give the user's page.
            currentPage = pager.getCurrentItem();
            pager.setAdapter(null);
            if(hasTabs && tablayout != null)
                tablayout.setupWithViewPager(null);
        }

        /**
         * Builds one toggle chip per non-activity tag of the event. Selected tags are filled with
         * the tag color with white text; others are outlined in the tag color. OK passes the
         * selection to every list page; Cancel keeps the toggled choices in filteredTags without
         * applying them.
         */
        private void filterTags() {
            Dao<Tag, Integer> tagDao;
            View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_filter_tags, null);
            final RowLayout tagLayout = (RowLayout) dialogView.findViewById(R.id.layoutTags);

            try {
                tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
                List<Tag> tags = tagDao.queryBuilder().where().eq("eventID", globalContents.getCurrentEvent().getEventID())
                        .and().ne("type", Tag.TYPE.activity).query();

                if(tags.size() ==  0){
                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
                    return;
                }

                for(final Tag tag : tags){
                    NewTextView newTextView = new NewTextView(getActivity(), 2, 12);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    newTextView.setHorizontallyScrolling(true);
                    newTextView.setEllipsize(TextUtils.TruncateAt.END);
                    newTextView.setSingleLine(true);
                    newTextView.setMaxLines(1);
                    newTextView.setLayoutParams(params);
                    newTextView.setText(tag.getName().toUpperCase());
                    newTextView.setBackgroundResource(R.drawable.tag_text);
                    newTextView.setPadding(16, 8, 16, 8);

                    // Membership uses Tag equality through indexOf and remove, so chips on reopen
                    // show as selected only if Tag equals matches the stored objects.
                    if(filteredTags.indexOf(tag) != -1){
                        newTextView.setTextColor(Color.parseColor("#ffffff"));
                        ((GradientDrawable)newTextView.getBackground().mutate()).setStroke(0, Color.parseColor(tag.getColor()));
                        ((GradientDrawable)newTextView.getBackground()).setColor(Color.parseColor(tag.getColor()));
                    }else{
                        newTextView.setTextColor(Color.parseColor(tag.getColor()));
                        ((GradientDrawable)newTextView.getBackground().mutate()).setStroke(1, Color.parseColor(tag.getColor()));
                        ((GradientDrawable)newTextView.getBackground()).setColor(Color.parseColor("#fefefe"));
                    }

                    newTextView.setTag(tag);
                    newTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tag tag = (Tag) view.getTag();
                            NewTextView tv = (NewTextView) view;

                            if(filteredTags.indexOf(tag) == -1) {
                                tv.setTextColor(Color.parseColor("#ffffff"));
                                ((GradientDrawable)tv.getBackground()).setStroke(0, Color.parseColor(tag.getColor()));
                                ((GradientDrawable)tv.getBackground()).setColor(Color.parseColor(tag.getColor()));
                                filteredTags.add(tag);
                            }else {
                                tv.setTextColor(Color.parseColor(tag.getColor()));
                                ((GradientDrawable)tv.getBackground()).setStroke(1, Color.parseColor(tag.getColor()));
                                ((GradientDrawable)tv.getBackground()).setColor(Color.parseColor("#fefefe"));
                                filteredTags.remove(tag);
                            }

                        }
                    });

                    tagLayout.addView(newTextView);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

            new AlertDialog.Builder(mainActivity)
                    .setTitle(R.string.filter)
                    .setView(dialogView)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            adapter.setTagFilter(filteredTags);
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, null)
                    .create().show();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.people_old, menu);

            MenuItem searchItem = menu.findItem(R.id.item_search);
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            // Search views are bound here, not in onCreateView, because this callback comes after
            // the root view exists and it also wires the search view.
            textSearchPlaceholder = rootView.findViewById(R.id.textSearchPlaceholder);
            layoutPages = rootView.findViewById(R.id.layoutPages);
            layoutSearch = (RecyclerRefreshLayout) rootView.findViewById(R.id.layoutSearch);
            RecyclerRefreshView.setRefreshViewForRecyclerView(layoutSearch);
            listSearch = (HeaderListView) rootView.findViewWithTag("listSearch");

            layoutSearch.setOnRefreshListener(this);

            searchAdapter = new NetworkingSearchAdapter(getActivity(), !forLodging);
            listSearch.setAdapter(searchAdapter);
            setupEndlessScrollForSearch();

            searchAdapter.setOnClickListener(new NetworkingSearchAdapter.OnClickListener() {
                @Override
                public void onChatClick(Person person, Chat chat) {
                    // A set person listener always wins, then lodging room selection, then the
                    // normal chat screen. In the normal case the chat is marked viewed and saved
                    // after the chat screen opens.
                    if(onPersonSelectedListener != null){
                        onPersonSelectedListener.onPersonSelected(person);
                    }else if(forLodging && mainActivity instanceof LodgingActivity){
                        ((LodgingActivity) mainActivity).loadSelectionRoomForPerson(person);
                    }else {

                        Intent intent = new Intent(mainActivity, ChatActivity.class);
                        intent.putExtra("personID", person.getPersonID());
                        mainActivity.startActivity(intent);
                        GlobalContents.slideTransitionBegin(mainActivity);
                        chat.setViewed(true, user.getTokenID(), event, mainActivity);
                        chat.saveToBD(mainActivity);

                        if (mainActivity instanceof EventActivity) {
                            EventActivity eventActivity = (EventActivity) mainActivity;
                            eventActivity.tracking.track(
                                    new Tracking.Data(
                                            event.getEventID(),
                                            "action/person/message",
                                            user.getPersonID(),
                                            (new Date()).getTime()
                                    )
                            );
                        }
                    }
                }

                @Override
                public void onPersonClick(Person person) {
                    // Tapping yourself opens nothing in lodging mode, and in the normal case opens
                    // your profile only when hosted by EventActivity.
                    int meID = user.getPersonID();
                    if(onPersonSelectedListener != null){
                        onPersonSelectedListener.onPersonSelected(person);
                    }else if(forLodging && mainActivity instanceof LodgingActivity){
                        if(person.getPersonID() != meID)
                            ((LodgingActivity) mainActivity).loadSelectionRoomForPerson(person);

                    }else {
                        if (person.getPersonID() != meID) {
                            globalContents.setCurrentPerson(person);
                            Intent intent = new Intent(mainActivity, PersonActivity.class);
                            intent.putExtra("personID", person.getPersonID());
                            mainActivity.startActivity(intent);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }else if(mainActivity instanceof EventActivity){

                            Intent intent = new Intent(mainActivity, ProfileActivity.class);
                            mainActivity.startActivity(intent);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    }
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener(){

                @Override
                public boolean onClose() {
                    layoutPages.setVisibility(View.VISIBLE);
                    layoutSearch.setVisibility(View.GONE);
                    if(hasTabs)
                        tablayout.setVisibility(View.VISIBLE);

                    oldChatList = null;
                    oldPeopleList = null;

                    if(forLodging && mainActivity instanceof LodgingActivity) {
                        LodgingActivity activity = (LodgingActivity) mainActivity;
                        activity.setToolbarTextVisible(true);
                    }

                    return false;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutPages.setVisibility(View.GONE);
                    layoutSearch.setVisibility(View.VISIBLE);
                    if(hasTabs)
                        tablayout.setVisibility(View.GONE);
                    textSearchPlaceholder.setVisibility(View.VISIBLE);
                    listSearch.setVisibility(View.GONE);

                    // Reads cached chats newest first and downloaded people of this event by name,
                    // once per opening of search. On a SQL error the lists stay null and the next
                    // open tries again.
                    if(oldChatList == null || oldPeopleList == null) {
                        try {
                            QueryBuilder<PersonChat, Integer> qb = personChatDao.queryBuilder();
                            Where<PersonChat, Integer> where = qb.where();
                            where.eq("event_id", event.getEventID());
                            qb.setWhere(where);
                            qb.orderBy("date", false);
                            oldChatList = qb.query();

                            QueryBuilder<PersonEvent, Integer> qbPe = personEventDao.queryBuilder();
                            Where<PersonEvent, Integer> wherePe = qbPe.where();
                            wherePe.eq("event_id", event.getEventID());

                            QueryBuilder<Person, Integer> spb = personDao.queryBuilder();
                            Where<Person, Integer> wherePerson = spb.where();
                            wherePerson.eq("downloaded", true);
                            spb.orderBy("name", true);
                            // The join with PersonEvent limits people to this event; distinct
                            // drops duplicates when a person has several matching rows.
                            spb.join(qbPe);

                            PreparedQuery<Person> preparedQuerys = spb.distinct().prepare();
                            oldPeopleList = personDao.query(preparedQuerys);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    searchAdapter.setChatList(oldChatList);
                    // Opening search shows recent chats only; the people list starts empty until a
                    // query returns.
                    searchAdapter.setPeopleList(new ArrayList<Person>());

                    if(forLodging && mainActivity instanceof LodgingActivity) {
                        LodgingActivity activity = (LodgingActivity) mainActivity;
                        activity.setToolbarTextVisible(false);
                    }
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                // Debounce. Each change reschedules r for one second later. On its first run r
                // only stores the time and runs again a second later; a second run with a gap over
                // 2 ms then starts the search. lastTimestamp is never reset, so once set, later
                // runs search right away.
                private long lastTimestamp = 0;
                private Handler h = new Handler(Looper.getMainLooper());
                private Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        long timestamp = (new Date()).getTime();
                        if(lastTimestamp != 0 && (timestamp - lastTimestamp) > 2){
                            setSearch();
                        }else{
                            lastTimestamp = timestamp;
                            h.postDelayed(this, 1000);
                        }
                    }
                };

                @Override
                public boolean onQueryTextSubmit(String query) {
                    GlobalContents.dismissKeyboard(mainActivity);
                    h.removeCallbacks(r);
                    setSearch();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Queries are lowercased before being stored in query. Clearing the text
                    // empties the people list but does not cancel a pending run of r.
                    if (newText.length() > 0) {
                        newText = newText.toLowerCase();
                        query = newText;
                        h.removeCallbacks(r);
                        h.postDelayed(r, 1000);
                        textSearchPlaceholder.setVisibility(View.GONE);
                        listSearch.setVisibility(View.VISIBLE);
                    } else {
                        searchAdapter.setPeopleList(new ArrayList<Person>());
                        textSearchPlaceholder.setVisibility(View.VISIBLE);
                        listSearch.setVisibility(View.GONE);
                    }
                    return true;
                }


            });

            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Starts a search from page 0. Lodging mode searches all people, otherwise only downloaded
         * ones. The last argument 0 is the source that onLoadPeople accepts.
         */
        private void setSearch() {
            if(!apiLock) {
                apiLock = true;
                offset = 0;
                layoutSearch.setRefreshing(true);
                if(forLodging)
                    EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, 0));
                else
                    EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, 0));
            }
        }

        /**
         * On failure the page comes from the local list so search still shows something offline.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPersonErrorEvent(PersonService.PersonErrorEvent ev){
            layoutSearch.setRefreshing(false);
            filterOffline();
            apiLock = false;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onTagList(EventService.TagListEvent ev){
            if(ev.response.body() != null) {
                for (Tag tag : ev.response.body())
                    tag.saveToBD(mainActivity);
                configureFab();
            }
        }

        @Override
        public void onRefresh() {
            if(apiLock) {
                layoutSearch.setRefreshing(false);
            }else {
                setSearch();
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onLoadPeople(PersonService.PeopleListEvent ev) {

            // Only results tagged with source 0 belong to this screen. Page 0 replaces the list,
            // later pages are appended. A missing body falls back to the local list.
            if(ev.source == 0) {
                if (ev.response.body() != null) {
                    if (offset == 0) {
                        searchAdapter.setPeopleList(ev.response.body());
                    } else {
                        searchAdapter.addPeopleList(ev.response.body());
                    }
                    searchAdapter.setSearchFilter(query, false);
                }else{
                    filterOffline();
                }

                layoutSearch.setRefreshing(false);
                apiLock = false;
            }
        }

        /**
         * Appends the current page from the local people list, only when that list holds more than
         * a full page past it, so a final partial page is never shown and a network error appears
         * instead. Example: 40 people, offset 1, needs more than 30, so rows 15 to 29 are added.
         * The search filter is then applied locally.
         */
        public void filterOffline(){
            if(oldPeopleList != null && oldPeopleList.size() > ((offset+1)*PAGE_SIZE)){
                List<Person> personList = oldPeopleList.subList(offset * PAGE_SIZE,((offset+1)*PAGE_SIZE));
                searchAdapter.addPeopleList(personList);
            }else{
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
            searchAdapter.setSearchFilter(query, true);
        }

        public void setupEndlessScrollForSearch(){
            if(listSearch != null) {
                listSearch.setOnScrollListener(new EndlessScrollListener() {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount) {
                        // Loads more only when a first full page exists or paging has started.
                        // This always asks for downloaded people, in lodging mode too, and does
                        // not check apiLock first.
                        if((offset != 0 || searchAdapter.countPeopleList() >= PAGE_SIZE) && layoutSearch != null) {

                            EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, ++offset * PAGE_SIZE, 0));
                            apiLock = true;
                            layoutSearch.setRefreshing(true);
                        }
                    }
                });
            }
        }

        @Override
        public Tab.Type getType() {
            return Tab.Type.NETWORKING;
        }

        @Override
        public void onTabReSelect() {
            if(pager != null) {
                int currentItem = pager.getCurrentItem();
                if (adapter != null) {
                    Fragment fragment = adapter.getItem(currentItem);

                    if (fragment instanceof NetworkingFragmentInterface) {
                        NetworkingFragmentInterface networkingFragment = (NetworkingFragmentInterface) fragment;
                        if (networkingFragment.getRecyclerView() != null)
                            networkingFragment.getRecyclerView()
                                    .smoothScrollToPosition(0);
                    }
                }
            }
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }

        /**
         * Holds fixed fragment instances. A single page is used with no tabs or when chats and
         * favorites are both blocked; otherwise chats come first and favorites last when allowed.
         * People is always present and gets the selection listener.
         */
        public class NetworkingPagerAdapter extends FragmentPagerAdapter {
            private String[] titles;
            private Fragment[] fragments;
            private FragmentManager fm;

            public NetworkingPagerAdapter(FragmentManager fm) {
                super(fm);

                this.fm = fm;

                if(!hasTabs) {
                    fragments = new Fragment[1];
                    fragments[0] = NetworkingPeopleFragment.instantiate(true, forLodging);
                    ((NetworkingPeopleFragment) fragments[0]).setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[1];
                    titles[0] = getString(R.string.PeopleList);

                }else if(!companyTool.isBlockChats() && !companyTool.isBlockFavorites()) {
                    fragments = new Fragment[3];
                    fragments[0] = new NetworkingChatFragment();
                    fragments[1] = new NetworkingPeopleFragment();
                    fragments[2] = new NetworkingFavoriteFragment();
                    ((NetworkingPeopleFragment) fragments[1]).setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[3];
                    titles[0] = getString(R.string.ChatList);
                    titles[1] = getString(R.string.PeopleList);
                    titles[2] = getString(R.string.FavoriteList);
                }else if(!companyTool.isBlockChats()){
                    fragments = new Fragment[2];
                    fragments[0] = new NetworkingChatFragment();
                    fragments[1] = new NetworkingPeopleFragment();
                    ((NetworkingPeopleFragment) fragments[1]).setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[2];
                    titles[0] = getString(R.string.ChatList);
                    titles[1] = getString(R.string.PeopleList);
                }else if(!companyTool.isBlockFavorites()){
                    fragments = new Fragment[2];
                    fragments[0] = new NetworkingPeopleFragment();
                    fragments[1] = new NetworkingFavoriteFragment();
                    ((NetworkingPeopleFragment) fragments[0]).setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[2];
                    titles[0] = getString(R.string.PeopleList);
                    titles[1] = getString(R.string.FavoriteList);
                }else{
                    fragments = new Fragment[1];
                    fragments[0] = new NetworkingPeopleFragment();
                    ((NetworkingPeopleFragment) fragments[0]).setOnPersonSelectedListener(onPersonSelectedListener);

                    titles = new String[1];
                    titles[0] = getString(R.string.PeopleList);
                }
            }

            public void refresh(){
                // Takes the fragment at the pager index from the child manager's list, which
                // assumes that list follows page order. Any failure, such as an index out of
                // range, is swallowed.
                List<Fragment> fList = fm.getFragments();
                try {
                    Fragment f = fList.get(pager.getCurrentItem());
                    if (f instanceof NetworkingChatFragment)
                        ((NetworkingChatFragment) f).onRefresh();
                    else if (f instanceof NetworkingPeopleFragment)
                        ((NetworkingPeopleFragment) f).onRefresh();
                    else
                        ((NetworkingFavoriteFragment) f).onRefresh();
                }catch(Exception e){}
            }

            /**
             * Sends the filter to every child fragment. Anything not a chat or people fragment is
             * cast to the favorites type, so another child fragment would throw here.
             */
            public void setTagFilter(List<Tag> filteredTags){
                List<Fragment> fList = fm.getFragments();
                for (Fragment f : fList) {
                    if (f instanceof NetworkingChatFragment)
                        ((NetworkingChatFragment) f).setTagFilter(filteredTags);
                    else if (f instanceof NetworkingPeopleFragment)
                        ((NetworkingPeopleFragment) f).setTagFilter(filteredTags);
                    else
                        ((NetworkingFavoriteFragment) f).setTagFilter(filteredTags);
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Fragment getItem(int pos) {
                return fragments[pos];
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            /**
             * Saving no state keeps the manager from restoring old page fragments, matching an
             * adapter that is rebuilt on every resume.
             */
            @Override
            public Parcelable saveState() {
                return null;
            }
        }

        public NetworkingPeopleFragment.OnPersonSelectedListener getOnPersonSelectedListener() {
            return onPersonSelectedListener;
        }

        public void setOnPersonSelectedListener(NetworkingPeopleFragment.OnPersonSelectedListener onPersonSelectedListener) {
            this.onPersonSelectedListener = onPersonSelectedListener;
        }
    }
