/*
 * Shows the current event's people as a paged RecyclerView list with pull-to-refresh and endless
 * scrolling. When resumed with nothing held, it fills the first page from locally stored people on
 * a background task. After the view is built it may also schedule a refresh. Each load is
 * requested by posting an event on the default EventBus tagged with CLASS_ID. The reply comes back
 * on the main thread to onPeopleList or onPersonErrorEvent, which stop the spinner and release
 * apiLock. offset holds the page index, apiLock allows one request at a time, and query carries an
 * optional tag filter into every request.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingPeopleAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonArray;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 */
public class NetworkingPeopleFragment extends Fragment
        implements RecyclerRefreshLayout.OnRefreshListener, NetworkingFragmentInterface {

    /**
     * Size of every request and of each slice taken from stored people. onLoadMore also uses it to
     * tell a full page from a short one.
     */
    private static final int PAGE_SIZE = 25;

    /**
     * Sent as the source of every load request. onPeopleList drops replies whose source differs,
     * so loads posted by other screens on the same bus do not reach this list.
     */
    public static final int CLASS_ID = 2;

    private DatabaseHelper dh;

    private GlobalContents globalContents;
    private Event event;
    private Person user;
    private ToolbarActivity mainActivity;
    private NetworkingPeopleAdapter adapter;
    private LinearLayoutManager layoutManager;

    private RecyclerView peopleRecyclerView;
    private RecyclerRefreshLayout mPullToRefreshLayout;
    /**
     * Last list loaded: either the locally stored first page or the latest page from a reply. It
     * is null until something is loaded, which onResume and onViewCreated treat as nothing held.
     */
    private List<Person> personList = null;

    /**
     * JSON array text of tag words sent with every request, or null for no filter.
     */
    private String query = null;
    /**
     * Page index, not item index. Requests start at offset * PAGE_SIZE, so offset 2 asks for items
     * from 50 on.
     */
    private int offset = 0;
    /**
     * Set while a load is in flight so a pull-to-refresh during it just hides the spinner; cleared
     * when a people-list or error event arrives, or when the fragment pauses.
     */
    private boolean apiLock = false;
    /**
     * When set, item taps go only to this listener and none of the default navigation runs.
     */
    private  OnPersonSelectedListener onPersonSelectedListener;
    /**
     * Passed to the adapter when the view is built.
     */
    private boolean simplified = false;
    /**
     * Picks LoadPeopleListEvent over LoadDownloadedPeopleListEvent, forces a refresh when the view
     * is built, and sends taps to lodging room selection.
     */
    private boolean forLodging = false;

    /**
     * Does nothing until onViewCreated has built the adapter. Each tag contributes only the first
     * space-separated word of its name, so tags "Data Science" and "Mobile" give the query
     * ["Data","Mobile"]. Both branches restart from page 0 through onRefresh. If a load is in
     * flight, onRefresh only hides the spinner, and the new query takes effect with the next
     * request.
     */
    public void setTagFilter(List<Tag> tagFilterList) {
        if (adapter != null) {
            adapter.setTagFilter(tagFilterList, mainActivity);
            if (tagFilterList == null || tagFilterList.size() == 0) {
                query = null;
                onRefresh();
            } else {
                JsonArray queryArray = new JsonArray();
                for (Tag tag : tagFilterList) {
                    String[] names = tag.getName().split(" ");
                    if (names.length > 0)
                        queryArray.add(names[0]);
                }
                query = queryArray.toString();
                onRefresh();
            }
        }
    }

    /**
     * The flags travel in the arguments bundle under the keys onCreate reads back, so they are
     * kept when the system recreates the fragment.
     */
    public static NetworkingPeopleFragment instantiate(boolean simplified, boolean forLodging) {
        Bundle args = new Bundle();
        args.putBoolean("simplified", simplified);
        args.putBoolean("forLodging", forLodging);
        NetworkingPeopleFragment fragment = new NetworkingPeopleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(getActivity());
        dh = ContentHelper.getDbHelper(getActivity());
        event = globalContents.getCurrentEvent();
        user = globalContents.getAuthenticatedUser();
        // The host activity must be a ToolbarActivity, or this cast throws.
        mainActivity = (ToolbarActivity) getActivity();

        if (getArguments() != null) {
            simplified = getArguments().getBoolean("simplified", false);
            // Both flags fall back to false when missing.
            forLodging = getArguments().getBoolean("forLodging");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so load replies posted while paused are
        // not delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);

        // The local load runs only when nothing is held; otherwise only the scroll listener is
        // installed again.
        if (personList == null || personList.size() == 0) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        // A database failure is only logged. The list read next is whatever the
                        // event then holds, and null becomes an empty list.
                        event.populatePeople(dh, true);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    personList = event.getPeople();
                    if (personList == null) personList = new ArrayList<Person>();
                    // Keeps only the first page, for example 25 of 60 stored people, so that
                    // onLoadMore later sees a multiple of PAGE_SIZE and can ask for the next page.
                    if (personList.size() > PAGE_SIZE) {
                        personList = personList.subList(0, PAGE_SIZE);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    // onPostExecute runs on the main thread. If the view is not built yet,
                    // onViewCreated picks up personList instead.
                    if (adapter != null) {
                        adapter.setDataList(personList);
                        setupEndlessScroll();
                    }
                }
            }.execute();
        } else {
            if (adapter != null) setupEndlessScroll();
        }
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        // Released here because replies are no longer delivered once unregistered, so a pending
        // load could otherwise keep refreshes blocked.
        apiLock = false;
        if (mPullToRefreshLayout != null) mPullToRefreshLayout.setRefreshing(false);
        if (adapter != null) {
            // The rows are emptied while personList is kept.
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networking_people, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        peopleRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
        RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        adapter = new NetworkingPeopleAdapter(mainActivity, simplified);
        layoutManager = new LinearLayoutManager(peopleRecyclerView.getContext());
        peopleRecyclerView.addItemDecoration(new DividerItemDecoration(mainActivity,
                LinearLayoutManager.VERTICAL, R.drawable.divider));
        peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());
        peopleRecyclerView.setLayoutManager(layoutManager);
        peopleRecyclerView.setAdapter(adapter);

        // Shows a list already held, for example from the background load in onResume.
        if (personList != null) adapter.setDataList(personList);

        // Refreshes only when less than a full page is held, and then only if UpdateManager allows
        // it for "networking/people"; lodging mode always refreshes. For example, with 25 people
        // held outside lodging mode there is no refresh.
        if (personList == null || personList.size() < PAGE_SIZE || forLodging) {
            boolean shouldUpdate = UpdateManager.shouldUpdate("networking/people",
                    mainActivity);
            if (shouldUpdate || forLodging) {
                // onRefresh runs 250 ms later on the main thread rather than during view creation.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                    }
                }, 250L);
            }
        }

        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingPeopleAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, final NetworkingPeopleAdapter.ViewHolder holder) {
                // Taps go to onPersonSelectedListener when it is set. Otherwise the user's own
                // entry is ignored, and lodging mode in a LodgingActivity opens room selection.
                // Every other case stores the person globally and opens PersonActivity with the
                // person's ID.
                Person person = holder.data;
                if (onPersonSelectedListener != null) {
                    onPersonSelectedListener.onPersonSelected(person);
                } else {
                    int meID = globalContents.getAuthenticatedUser().getPersonID();
                    if (person.getPersonID() != meID) {
                        if (forLodging && mainActivity instanceof LodgingActivity) {
                            ((LodgingActivity) mainActivity).loadSelectionRoomForPerson(person);
                        } else {
                            globalContents.setCurrentPerson(person);
                            Intent intent = new Intent(mainActivity, PersonActivity.class);
                            intent.putExtra("personID", person.getPersonID());
                            mainActivity.startActivity(intent);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull while a load is in flight leaves that load running and just hides the spinner.
        if (apiLock) {
            mPullToRefreshLayout.setRefreshing(false);
        } else {
            mPullToRefreshLayout.setRefreshing(true);
            // Restarts at page 0, so the reply replaces the list instead of being appended to it.
            offset = 0;
            apiLock = true;
            if (forLodging) {
                EventBus.getDefault().post(
                        new PersonService.LoadPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, CLASS_ID)
                );
            } else {
                EventBus.getDefault().post(
                        new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, offset * PAGE_SIZE, CLASS_ID)
                );
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        // Replies for other sources are ignored and leave apiLock and the spinner as they are.
        if (ev.source == CLASS_ID) {
            // A reply without a body is handled like a failed connection.
            if (ev.response.body() == null) {
                continueLoadWithoutConnection();
            } else {
                personList = ev.response.body();
                // Page 0 replaces the rows. Later pages are appended and only the inserted range
                // is announced, for example start 25 and count 25 when the second full page
                // arrives.
                if (offset == 0) {
                    adapter.setDataList(personList);
                } else {
                    int oldSize = adapter.getItemCount();
                    adapter.appendToDataList(personList);
                    adapter.notifyItemRangeInserted(oldSize, personList.size());
                }
                // The received page is posted again to be saved. getActivity() is non-null here
                // because events are delivered only while the fragment is resumed.
                EventBus.getDefault().post(
                        new PersonService.PeopleListSaveEvent(ev.response.body(),
                                user, event, getActivity().getApplicationContext())
                );
            }
            mPullToRefreshLayout.setRefreshing(false);
            // Released after both outcomes, so scrolling and refresh can request again.
            apiLock = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent ev) {
        // Runs for any PersonErrorEvent, with no source check.
        continueLoadWithoutConnection();
        mPullToRefreshLayout.setRefreshing(false);
        apiLock = false;
    }

    /**
     * On the first page only a snackbar is shown. On later pages it falls back to the stored
     * people, taking the slice for the current offset. The slice, which may be short, is used only
     * if the list reaches past the start of that page; for offset 1 that means more than 25 people.
     */
    public void continueLoadWithoutConnection() {
        if (offset == 0) {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            personList = event.getPeople();
            if (personList != null && personList.size() > offset * PAGE_SIZE) {
                // For offset 2 with 60 stored people this takes items 50 to 59, ten in all.
                personList = personList.subList(offset * PAGE_SIZE, Math.min(personList.size(), (offset+1) * PAGE_SIZE));
                int oldSize = adapter.getItemCount();
                adapter.appendToDataList(personList);
                adapter.notifyItemRangeInserted(oldSize, personList.size());
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }
    }

    public void setupEndlessScroll() {
        if (peopleRecyclerView != null) {
            // Old listeners are removed first, so repeated calls from onResume do not stack
            // listeners.
            peopleRecyclerView.clearOnScrollListeners();
            peopleRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // A count that is not a multiple of the page size means the last page was
                    // short, so nothing more is loaded. The tag query is sent here too, and offset
                    // is advanced before it is used.
                    if (!apiLock && totalItemsCount % PAGE_SIZE == 0 && mPullToRefreshLayout != null) {
                        if (forLodging) {
                            EventBus.getDefault().post(
                                    new PersonService.LoadPeopleListEvent(user, event, query, PAGE_SIZE, ++offset * PAGE_SIZE, CLASS_ID)
                            );
                        } else {
                            EventBus.getDefault().post(
                                    new PersonService.LoadDownloadedPeopleListEvent(user, event, query, PAGE_SIZE, ++offset * PAGE_SIZE, CLASS_ID)
                            );
                        }
                        // Set after posting, and only when a request was actually sent.
                        apiLock = true;
                        mPullToRefreshLayout.setRefreshing(true);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView getRecyclerView() {
        // Null until onViewCreated has run.
        return peopleRecyclerView;
    }

    public OnPersonSelectedListener getOnPersonSelectedListener() {
        return onPersonSelectedListener;
    }

    public void setOnPersonSelectedListener(OnPersonSelectedListener onPersonSelectedListener) {
        this.onPersonSelectedListener = onPersonSelectedListener;
    }

    public static interface OnPersonSelectedListener {
        public void onPersonSelected(Person person);
    }

}
