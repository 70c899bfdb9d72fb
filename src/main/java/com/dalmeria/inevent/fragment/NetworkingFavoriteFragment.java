/*
 * Lists the current event's favorite people who are marked downloaded, sorted by name. On resume,
 * if no list is held yet, an AsyncTask queries the local database; otherwise the held list is
 * rebound to the adapter. Pull-to-refresh asks PersonService for the downloaded people list tagged
 * with source 3. The reply is filtered to favorites and shown, and the full reply is posted back
 * to be saved. Un-starring a row clears the favorite flag, saves the person, and removes them from
 * both the adapter and personList.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dinuscxj.refresh.RecyclerRefreshLayout;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.NetworkingFavoriteAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonEvent;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingFavoriteFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, NetworkingFragmentInterface {
	public static final int CLASS_ID = 3;


	private GlobalContents globalContents;
	private DatabaseHelper dh;
	private Dao<PersonEvent, Integer> personEventDao;
	private Dao<Person, Integer> personDao;
	/**
	 * Shared by the AsyncTask result, onViewCreated, the refresh handler and the star handler. It
	 * is null until a load completes.
	 */
	private List<Person> personList;
	private Person user;

	private ToolbarActivity mainActivity;
	private Event event;

	private RecyclerView peopleRecyclerView;

	private NetworkingFavoriteAdapter adapter;
	private View layoutNoFavorite;

	private RecyclerRefreshLayout mPullToRefreshLayout;


	public void setTagFilter(List<Tag> tagFilter) {
		if (adapter != null) {
			adapter.setTagFilter(tagFilter, mainActivity);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		globalContents = GlobalContents.getGlobalContents(getActivity());
		dh = ContentHelper.getDbHelper(getActivity());
		event = globalContents.getCurrentEvent();
		user = globalContents.getAuthenticatedUser();
		mainActivity = (ToolbarActivity) getActivity();

		// The DAOs are fetched once here; a failure is only logged.
		try {
			personEventDao = dh.getPersonEventDao();
			personDao = dh.getPersonDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts only from here to onPause, so a non-sticky PeopleListEvent posted
		// while the fragment is paused is not delivered to it.
		EventBus.getDefault().register(this);

		if (personList == null || personList.size() == 0) {
			new AsyncTask<String, String, String>() {
				private List<Person> result;

				@Override
				protected String doInBackground(String... params) {

					try {
						QueryBuilder<PersonEvent, Integer> personEventQb = personEventDao.queryBuilder();
						// Limits the joined PersonEvent rows to the current event, so the join
						// below keeps only people attached to that event.
						personEventQb.where().eq("event_id", event.getEventID());

						QueryBuilder<Person, Integer> personQb = personDao.queryBuilder();

						personQb
								.where()
								.eq("favorite", true)
								.and()
								.eq("downloaded", true);

						// True means ascending, giving alphabetical order.
						personQb.orderBy("name", true);
						personQb.join(personEventQb);

						PreparedQuery<Person> favoritePeopleQuery = personQb.prepare();
						// The result goes into the task's own field, because doInBackground
						// returns null. If the query throws, result stays null.
						result = personDao.query(favoritePeopleQuery);

					} catch (SQLException e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					// Checked again on the main thread: if a server refresh filled personList
					// while the query ran, the database result does not overwrite it.
					if (personList == null || personList.size() == 0) {
						personList = result;
					}

					if (adapter != null) {
						adapter.setDataList(personList);
						if (personList != null && personList.size() > 0) {
							layoutNoFavorite.setVisibility(View.GONE);
						} else {
							layoutNoFavorite.setVisibility(View.VISIBLE);
						}
					}
				}
			}.execute();
		} else {
			if (adapter != null) {
				adapter.setDataList(personList);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		if (mPullToRefreshLayout != null) {
			mPullToRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_networking_people, container, false);
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		layoutNoFavorite = view.findViewById(R.id.layoutNoFavorite);
		peopleRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
		RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		adapter = new NetworkingFavoriteAdapter(mainActivity);

		LinearLayoutManager layoutManager = new LinearLayoutManager(peopleRecyclerView.getContext());
		peopleRecyclerView.addItemDecoration(
				new DividerItemDecoration(mainActivity, 1, R.drawable.divider));
		peopleRecyclerView.setItemAnimator(new DefaultItemAnimator());
		peopleRecyclerView.setLayoutManager(layoutManager);
		peopleRecyclerView.setAdapter(adapter);

		View actionAddFavorite = view.findViewById(R.id.buttonAddFavorite);
		actionAddFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((NetworkingFragment) getParentFragment()).pager.setCurrentItem(1);
			}
		});


		// After the view is recreated, a list kept from an earlier load is shown at once instead
		// of waiting for onResume.
		if (personList == null) {
			layoutNoFavorite.setVisibility(View.VISIBLE);
		} else {
			adapter.setDataList(personList);
			if (personList.size() > 0) {
				layoutNoFavorite.setVisibility(View.GONE);
			} else {
				layoutNoFavorite.setVisibility(View.VISIBLE);
			}
		}

		adapter.setOnClickListener(new NetworkingFavoriteAdapter.OnClickListener<NetworkingFavoriteAdapter.ViewHolder>() {
			@Override
			public void onItemClick(View view, NetworkingFavoriteAdapter.ViewHolder viewHolder) {
				Person person = viewHolder.data;
				// Tapping your own row opens ProfileActivity. Any other person is stored as the
				// current person and opened in PersonActivity with their personID.
				int meID = globalContents.getAuthenticatedUser().getPersonID();
				if (person.getPersonID() != meID) {

					globalContents.setCurrentPerson(person);
					Intent intent = new Intent(mainActivity, PersonActivity.class);
					intent.putExtra("personID", person.getPersonID());
					mainActivity.startActivity(intent);
					GlobalContents.slideTransitionBegin(mainActivity);

				} else {
					Intent intent = new Intent(mainActivity, ProfileActivity.class);
					mainActivity.startActivity(intent);
					GlobalContents.slideTransitionBegin(mainActivity);
				}
			}

			@Override
			public void onStarClick(View view, NetworkingFavoriteAdapter.ViewHolder viewHolder) {

				Person data = viewHolder.data;
				// The change is saved and the person is removed from both the adapter and
				// personList. The empty view appears once the last favorite is removed.
				data.setFavorite(false, user, event);
				data.saveToBD(getActivity());
				adapter.removeFromDataList(data);
				personList.remove(data);
				if (personList.size() == 0) layoutNoFavorite.setVisibility(View.VISIBLE);
			}
		});
	}


	@Override
	public void onRefresh() {
		EventBus.getDefault().post(new PersonService.LoadDownloadedPeopleListEvent(user, event, null, null, null, 3));
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPeopleList(PersonService.PeopleListEvent ev) {
		// The source 3 matches the last argument posted in onRefresh. PeopleListEvent replies with
		// any other source are ignored here.
		if (ev.source == 3) {

			if (ev.response.body() == null) {
				SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);

			} else {

				personList = new ArrayList<>();

				// Only people whose isFavorite() is true are kept, in the order the reply lists
				// them.
				for (Person person : ev.response.body()) {

					if (person.isFavorite()) {
						personList.add(person);
					}

				}

				if (personList.size() > 0) {
					layoutNoFavorite.setVisibility(View.GONE);
				} else {
					layoutNoFavorite.setVisibility(View.VISIBLE);
				}

				adapter.setDataList(personList);
			}

			mPullToRefreshLayout.setRefreshing(false);
			// The whole reply, non-favorites included, is passed to PersonService to be saved,
			// with the application context.
			EventBus.getDefault().post(new PersonService.PeopleListSaveEvent(ev.response.body(), user, event, getActivity().getApplicationContext()));
		}
	}

	@Override
	public RecyclerView getRecyclerView() {
		return peopleRecyclerView;
	}

}
