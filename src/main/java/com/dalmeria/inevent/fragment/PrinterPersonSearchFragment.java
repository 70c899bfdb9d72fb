/*
 * Finds attendees for the printer flow by email, username or name, first in the local database and
 * then, for a submitted query with no local match, through PersonService. Typing at least three
 * characters or submitting calls doQuerySearch, which posts an EventSearchResults on the default
 * EventBus. This fragment receives that event itself on a background thread, but only while
 * resumed, since it registers in onResume and unregisters in onPause. Local results are applied on
 * the UI thread; a remote load's result or error comes back on the main thread. mRunningSearch
 * stays set for the whole round trip, and picking a result hands its Person to the OnSearchFound
 * listener.
 */
package com.dalmeria.inevent.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrinterSearchAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterPersonSearchFragment extends PrinterActivity.PrinterFragment {

    public static final String TAG = "$PPSearch";

    private SearchView mSearchView;

    private RecyclerView mRecyclerView;
    private PrinterSearchAdapter mPrinterSearchAdapter;

    /**
     * True from the moment a search is posted until its results are shown or it fails; queries
     * made in the meantime are dropped, not queued.
     */
    private boolean mRunningSearch;
    /**
     * Query of the last started search; onLoadPerson compares the returned email with its trimmed
     * form.
     */
    private String mSearchQuery;

    private OnSearchFound onSearchFound;

    private Dao<Person, Integer> personDao;

    public PrinterPersonSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_person_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchView = (SearchView) view.findViewById(R.id.searchView);
        mSearchView.setIconifiedByDefault(false);

        mPrinterSearchAdapter = new PrinterSearchAdapter(getActivity());

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mPrinterSearchAdapter);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                doQuerySearch(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Fewer than three characters clears the list. For example, "an" shows nothing,
                // while "ann" runs a local-only search that never falls back to the network.
                if (query.length() >= 3) doQuerySearch(query, false);
                else mPrinterSearchAdapter.setDataList(null);
                return true;
            }
        });

        mPrinterSearchAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PrinterSearchAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, PrinterSearchAdapter.ViewHolder holder) {
                // The list and query are cleared both before and after the onSearchFound callback,
                // so both end up empty whatever the callback does to them.
                mPrinterSearchAdapter.setDataList(null);
                mSearchView.setQuery("", false);

                if (onSearchFound != null)
                    onSearchFound.onSearchFound(holder.person);

                mSearchView.setQuery("", false);
                mPrinterSearchAdapter.setDataList(null);

                // Moving focus to the root view and hiding the keyboard take the cursor out of the
                // search field; a failure while hiding the keyboard is ignored.
                if (getView() != null)
                    getView().requestFocus();

                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                } catch (Exception ignored) { }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), PrinterPersonSearchFragment.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), PrinterPersonSearchFragment.this);
    }

    private void doQuerySearch(String text, boolean searchIfNotFound) {
        // While a search is running, a new query starts nothing. For example, if "ann" is still
        // running, typing "anna" is dropped and the list keeps the results for "ann".
        if (!mRunningSearch) {
            mRunningSearch = true;
            mSearchQuery = text;
            EventBus.getDefault().post(new EventSearchResults(text, searchIfNotFound));
        }
    }

    /**
     * Runs on an EventBus background thread, so the database is queried off the UI thread and the
     * results are handed back through runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSearch(final EventSearchResults ev) {
        try {
            // The DAO is fetched on the first search and kept for later ones.
            if (personDao == null)
                personDao = ContentHelper.getDbHelper(getActivity()).getPersonDao();

            QueryBuilder<Person, Integer> qb = personDao.queryBuilder();
            EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

            // In partial mode the untrimmed text is wrapped in % for a LIKE match. For example,
            // "jo" matches any email or username containing jo, and matches the name too unless
            // the search field is exactly "email".
            if (eventPrinter != null && eventPrinter.isSearchParcial()) {
                if (eventPrinter.getSearchField().equals("email"))
                    qb.where().like("email", "%" + ev.text + "%")
                            .or().like("username", "%" + ev.text + "%");
                else if (eventPrinter.getSearchField().equals("name/email"))
                    qb.where().like("email", "%" + ev.text + "%")
                            .or().like("username", "%" + ev.text + "%")
                            .or().like("name", "%" + ev.text + "%");
                else
                    qb.where().like("email", "%" + ev.text + "%")
                            .or().like("username", "%" + ev.text + "%")
                            .or().like("name", "%" + ev.text + "%");
            } else {
                // Without partial mode, or with no EventPrinter, only an exact match of the
                // trimmed text on email or username counts.
                qb.where().eq("email", ev.text.trim())
                        .or().eq("username", ev.text.trim());
            }

            // At most ten people are returned.
            qb.limit(10);
            final List<Person> peopleList = personDao.query(qb.prepare());

            if (activity == null)
                activity = (PrinterActivity) getActivity();

            // With ignorePreCache set, the local results are discarded, so a submitted query
            // always goes to the remote load and a typed one shows an empty list.
            if (activity.ignorePreCache)
                peopleList.clear();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On the remote path mRunningSearch stays true; onLoadPerson or
                    // onLoadPersonError clears it.
                    if (peopleList.size() == 0 && ev.searchIfNotFound) loadPerson(ev.text.trim());
                    else {
                        mPrinterSearchAdapter.setDataList(peopleList);
                        mRunningSearch = false;
                    }
                }
            });
        } catch (SQLException e) {
            // A database failure ends the search without any message and leaves the list as it
            // was.
            mRunningSearch = false;
        }
    }

    /**
     * Shows the activity's progress dialog and posts the load request with the activity's user and
     * event; onLoadPerson and onLoadPersonError handle the PersonEvent and PersonErrorEvent
     * replies.
     */
    private void loadPerson(String email) {
        activity.createProgressDialog(getString(R.string.progress_please_wait));
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(activity.user, activity.event, email));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        EventPrinter eventPrinter = activity.getPrinterHelper().getEventPrinter();

        activity.dismissProgressDialog();

        mRunningSearch = false;

        // A null body means no person was found for the query.
        if (ev.response.body() == null) {
            mPrinterSearchAdapter.setDataList(null);
            SnackbarHelper.error(getView(), R.string.snackbar_text_email_not_found);
        } else {
            final Person person = ev.response.body();
            // The returned person is stored locally before the check below, so later local
            // searches can find it even when it is not shown now.
            person.saveToBD(getActivity());
            // Outside partial mode the returned person is shown only if their email equals the
            // trimmed submitted query exactly.
            if ((eventPrinter != null && eventPrinter.isSearchParcial()) || person.getEmail().equals(mSearchQuery.trim())) {
                List<Person> list = new ArrayList<>();
                list.add(person);
                mPrinterSearchAdapter.setDataList(list);
            } else {
                mPrinterSearchAdapter.setDataList(null);
                SnackbarHelper.error(getView(), R.string.snackbar_text_email_not_found);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        // Clearing the flag lets the next query run after a failed remote load.
        mRunningSearch = false;
        activity.dismissProgressDialog();
        SnackbarHelper.error(getView(), R.string.snackbar_text_network_error);
    }

    @Override
    public boolean onBackPressed() {
        if (activity == null)
            activity = (PrinterActivity) getActivity();

        // With lockScreen set, the back press is consumed without leaving the search screen.
        if (!activity.lockScreen)
            activity.loadFragment(PrinterActivity.Screen.ModeSelector, PrinterActivity.Screen.Search);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public OnSearchFound getOnSearchFound() {
        return onSearchFound;
    }

    public void setOnSearchFound(OnSearchFound onSearchFound) {
        this.onSearchFound = onSearchFound;
    }

    public interface OnSearchFound {
        void onSearchFound(Person person);
    }

    public static class EventSearchResults {
        public String text;
        /**
         * Defaults to false, so events built with the one-argument constructor never trigger a
         * remote load.
         */
        public boolean searchIfNotFound = false;

        public EventSearchResults(String text) {
            this.text = text;
        }

        public EventSearchResults(String text, boolean searchIfNotFound) {
            this.text = text;
            this.searchIfNotFound = searchIfNotFound;
        }
    }
}
