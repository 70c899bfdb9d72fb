/*
 * Shows the current event's chat conversations as a pull-to-refresh list, one row per person with
 * their latest chat. On resume, if UpdateManager reports the "networking/chat" data as due, a
 * server load is requested through EventBus after 250 ms. Otherwise the fragment posts
 * LoadChatListFromBD to itself, reads PersonChat rows on a background thread and posts them back
 * as ChatLoadedFromBD for the main thread. Server replies arrive as PersonService.ChatListEvent
 * and are turned into stored Person, Chat and PersonChat records before display. personChatList is
 * shared by the background reader and the main-thread handlers.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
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
import com.dalmeria.inevent.ChatActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.NetworkingChatAdapter;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.RecyclerRefreshView;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.NetworkingFragmentInterface;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkingChatFragment extends Fragment implements RecyclerRefreshLayout.OnRefreshListener, NetworkingFragmentInterface {
	public static final int CLASS_ID = 1;


	private GlobalContents globalContents;
	private DatabaseHelper dh;
	private Event event;
	private Person user;
	private Dao<PersonChat, Integer> personChatDao;
	private Dao<Person, Integer> personDao;
	/**
	 * Null until a load finishes. The database path only queries while this is null or empty, so a
	 * list already filled by a server refresh is reused instead of being read again.
	 */
	private List<PersonChat> personChatList;
	private ToolbarActivity mainActivity;

	private RecyclerView peopleChatRecyclerView;
	private NetworkingChatAdapter adapter;
	private View layoutNoChat;

	private RecyclerRefreshLayout mPullToRefreshLayout;


	/**
	 * Has no effect until onViewCreated has built the adapter, so a filter set before then is not
	 * applied.
	 */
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
		// The host must be a ToolbarActivity, or this cast throws; its coordinatorLayout and
		// tracking are used by the handlers below.
		mainActivity = (ToolbarActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_networking_chat, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		layoutNoChat = view.findViewById(R.id.layoutNoChat);
		peopleChatRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		mPullToRefreshLayout = (RecyclerRefreshLayout) view.findViewById(R.id.pullToRefreshLayout);
		RecyclerRefreshView.setRefreshViewForRecyclerView(mPullToRefreshLayout);
		mPullToRefreshLayout.setOnRefreshListener(this);

		adapter = new NetworkingChatAdapter(mainActivity);

		LinearLayoutManager layoutManager = new LinearLayoutManager(peopleChatRecyclerView.getContext());

		peopleChatRecyclerView.addItemDecoration(
				new DividerItemDecoration(mainActivity, 1, R.drawable.divider));
		peopleChatRecyclerView.setItemAnimator(new DefaultItemAnimator());
		peopleChatRecyclerView.setLayoutManager(layoutManager);
		peopleChatRecyclerView.setAdapter(adapter);

		View actionNewChat = view.findViewById(R.id.buttonSendMessage);
		// Switches the parent NetworkingFragment's pager to page 1, so this fragment must be
		// hosted inside a NetworkingFragment.
		actionNewChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((NetworkingFragment) getParentFragment()).pager.setCurrentItem(1);
			}
		});

		// The list field can outlive a recreated view, so the empty state follows any earlier
		// load. The new adapter is not filled here; that happens on the load path started in
		// onResume.
		if (personChatList == null || personChatList.size() == 0) {
			layoutNoChat.setVisibility(View.VISIBLE);
		} else {
			layoutNoChat.setVisibility(View.GONE);
		}

		adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<NetworkingChatAdapter.ViewHolder>() {
			@Override
			public void onItemClick(View view, NetworkingChatAdapter.ViewHolder viewHolder) {

				PersonChat personChat = viewHolder.data;
				Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
				chatIntent.putExtra("personID", personChat.getPerson().getPersonID());
				getActivity().startActivity(chatIntent);
				GlobalContents.slideTransitionBegin(getActivity());
				// The row's last chat is marked viewed and saved after ChatActivity is started,
				// and the adapter redraws so the row's unread state changes. getLastChat must
				// return a chat here.
				Chat chat = personChat.getLastChat();
				chat.setViewed(true, user.getTokenID(), event, mainActivity);
				chat.saveToBD(mainActivity);
				adapter.notifyDataSetChanged();
				mainActivity.tracking.track(new Tracking.Data(event.getEventID(), "action/person/message", user.getPersonID(), new Date().getTime()));
			}
		});
	}



	@Override
	public void onResume() {
		super.onResume();
		// Registration must come before the LoadChatListFromBD post below, because this fragment
		// is that event's only subscriber shown here, and a post made before registering would not
		// reach it.
		EventBusHelper.register(EventBus.getDefault(), this);

		try {
			personDao = dh.getPersonDao();
			personChatDao = dh.getPersonChatDao();
		} catch (SQLException e) {
			// A failure is only logged, and the DAOs then keep whatever value they had before.
			e.printStackTrace();
		}

		// UpdateManager is given the "networking/chat" key and 75000L. If it reports the data as
		// due, onRefresh runs from a main-thread Handler 250 ms later; otherwise the cached rows
		// are loaded.
		if (UpdateManager.shouldUpdate("networking/chat", getActivity(), 75000L)) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}
			}, 250);
		} else {
			EventBus.getDefault().post(new LoadChatListFromBD());
		}
	}

	/**
	 * ASYNC delivery runs this on an EventBus background thread, which keeps the query off the UI
	 * thread. If the query throws while the list is still null, null is posted, and the
	 * main-thread handler shows the network-error snackbar.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void loadChatListFromBD(LoadChatListFromBD loadChatListFromBD) {

		if (personChatList == null || personChatList.size() == 0) {
			try {
				QueryBuilder<PersonChat, Integer> queryBd = personChatDao.queryBuilder();
				Where<PersonChat, Integer> where = queryBd.where();

				where.eq("event_id", event.getEventID());
				queryBd.setWhere(where);

				// In ORMLite, false means descending, so the newest conversation comes first.
				queryBd.orderBy("date", false);

				personChatList = queryBd.query();

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		EventBus.getDefault().post(new ChatLoadedFromBD(personChatList));
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBusHelper.unregister(EventBus.getDefault(), this);
		if (mPullToRefreshLayout != null) {
			mPullToRefreshLayout.setRefreshing(false);
		}
	}


	@Override
	public void onRefresh() {
		// PersonService handles this request, and the reply comes back as the ChatListEvent
		// handled in onLoadChatList below.
		EventBus.getDefault().post(new PersonService.LoadChatListEvent(user, event, 1));
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadChatList(PersonService.ChatListEvent ev) {

		// The spinner is stopped in both branches, so a failed refresh does not leave it running.
		if (ev.response.body() == null) {
			SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
		} else {
			loadChatListOnRecycler(ev);
		}

		mPullToRefreshLayout.setRefreshing(false);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadChatList(ChatLoadedFromBD ev) {

		if (ev.personChatList == null) {
			SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
		} else {
			addPersonListToAdapter(ev.personChatList);
		}

		mPullToRefreshLayout.setRefreshing(false);
	}


	private void loadChatListOnRecycler(PersonService.ChatListEvent ev) {

		JsonObject jsonResponse;
		// The server reply replaces the whole list rather than merging with rows already shown.
		personChatList = new ArrayList<>();

		for (JsonResponse jsonResponseListItem : ev.response.body()) {

			jsonResponse = jsonResponseListItem.self.getAsJsonObject("lastChat");

			try {
				// The person is looked up locally first. If they are missing, a Person is built
				// from the item's personID, name and image and saved, so later lookups find them.
				Person lead = personDao.queryForId(jsonResponseListItem.self.get("personID").getAsInt());

				if (lead == null) {
					lead = new Person();
					lead.setPersonID(jsonResponseListItem.self.get("personID").getAsInt());
					lead.setName(jsonResponseListItem.self.get("name").getAsString());
					lead.setImage(jsonResponseListItem.self.get("image").getAsString());
					lead.saveToBD(mainActivity);
				}
				Chat chat;
				// The sender decides direction. If lastChat's senderID equals the lead's id (for
				// example 42 and 42), the lead is the first person argument and the user the
				// second; otherwise the roles swap. viewed is true only for the string "1".
				if (jsonResponse.get("senderID").getAsInt() == lead.getPersonID()) {
					chat = new Chat(jsonResponse.get("chatID").getAsInt(), lead, user, jsonResponse.get("message").getAsString(), jsonResponse.get("date").getAsLong(), jsonResponse.get("viewed").getAsString().equals("1"), jsonResponseListItem.self.get("unreadMessages").getAsInt());
				} else {
					chat = new Chat(jsonResponse.get("chatID").getAsInt(), user, lead, jsonResponse.get("message").getAsString(), jsonResponse.get("date").getAsLong(), jsonResponse.get("viewed").getAsString().equals("1"), jsonResponseListItem.self.get("unreadMessages").getAsInt());
				}
				chat.saveToBD(getActivity());

				PersonChat personChat = new PersonChat(lead, chat, event);
				personChat.saveToBD(getActivity());

				personChatList.add(personChat);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		addPersonListToAdapter(personChatList);
	}


	/**
	 * The parameter shadows the field. It must not be null, because its size decides whether the
	 * empty-state view shows.
	 */
	private void addPersonListToAdapter(List<PersonChat> personChatList) {

		if (personChatList.size() == 0) {
			layoutNoChat.setVisibility(View.VISIBLE);
		} else {
			layoutNoChat.setVisibility(View.GONE);
		}

		adapter.setDataList(personChatList);
	}

	@Override
	public RecyclerView getRecyclerView() {
		return peopleChatRecyclerView;
	}

	/**
	 * Carries the database result back to the main thread. The list is null when the query failed
	 * and no earlier list existed.
	 */
	public static class ChatLoadedFromBD {
		final List<PersonChat> personChatList;

		public ChatLoadedFromBD(List<PersonChat> personChatList) {
			this.personChatList = personChatList;
		}
	}

	/**
	 * Carries no data; posting it just triggers loadChatListFromBD on a background thread.
	 */
	public static class LoadChatListFromBD {
	}
}
