/*
 * The launcher and the company's home. It loads the company settings and then routes: without a
 * signed-in user to SignInActivity; with an eventID extra (after a sign-in) or a stored current
 * event straight into that event; else it lists the company's events, searched by name, a page at
 * a time, within the date window chosen in EventListFilterActivity. The company feed and the
 * profile are its other two tabs. Choosing an event stores it for the session and opens
 * EventActivity; every way out of an event comes back here.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.EventsAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.FeedFragment;
import com.dalmeria.inevent.fragment.ProfileFragment;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Calendar;

public class MainActivity extends ToolbarActivity {

	private static final int PAGE_SIZE = 20;

	private GlobalContents globalContents;
	private EventsAdapter adapter;
	private EditText editSearch;
	private View layoutEvents;
	private View container;
	/**
	 * The offset of the page asked last: 0 replaces the list, any other appends to it.
	 */
	private int offset = 0;
	private EventListFilterActivity.Type filterType = EventListFilterActivity.Type.ALL_EVENTS;
	/**
	 * The chosen day in epoch milliseconds, -1 for none (as EventListFilterActivity sends it).
	 */
	private long filterDate = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		GlobalContents.setMainActivityAlive();
		globalContents = GlobalContents.getGlobalContents(this);
		getSupportActionBar().setTitle(R.string.app_name);

		fab = (FloatingActionButton) findViewById(R.id.fab);
		layoutEmpty = findViewById(R.id.layoutEmpty);
		layoutEvents = findViewById(R.id.layoutContent);
		container = findViewById(R.id.container);
		editSearch = (EditText) findViewById(R.id.editText);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new EventsAdapter(this);
		adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<EventsAdapter.ViewHolder>() {
			@Override
			public void onItemClick(View v, EventsAdapter.ViewHolder viewHolder) {
				enterEvent(viewHolder.event);
			}
		});
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// A short last page means there is nothing more to ask for.
				if (totalItemsCount % PAGE_SIZE == 0)
					loadEvents(totalItemsCount);
			}
		});

		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				loadEvents(0);
			}
		});

		findViewById(R.id.item_filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, EventListFilterActivity.class);
				intent.putExtra("type", filterType);
				intent.putExtra("date", filterDate);
				startActivityForResult(intent, Codes.FOR_FILTER);
				GlobalContents.slideTransitionBegin(MainActivity.this);
			}
		});

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
		tabLayout.addTab(tabLayout.newTab().setText(R.string.signin_tab_events));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.feedTitle));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.Profile));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				showTab(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// Registered before the request, so the answer cannot arrive unheard; the company settings
		// decide the sign-in screen and the event home, so routing waits for them.
		EventBusHelper.register(EventBus.getDefault(), this);
		EventBus.getDefault().post(new CompanyService.LoadCompanyToolEvent(getApplicationContext()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		route();
	}

	/**
	 * A finished screen hears nothing more, even before it is destroyed.
	 */
	@Override
	public void finish() {
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCompanyToolLoaded(CompanyService.CompanyToolLoadedEvent ev) {
		route();
	}

	/**
	 * Without a network the stored (or default) settings are used.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCompanyError(CompanyService.CompanyErrorEvent ev) {
		route();
	}

	private void route() {
		Person user = globalContents.getAuthenticatedUser();
		int eventID = getIntent().getIntExtra("eventID", 0);

		if (user == null) {
			startActivity(new Intent(this, SignInActivity.class));
			finish();
		} else if (eventID != 0) {
			Event event = new Event();
			event.setEventID(eventID);
			EventBus.getDefault().post(new EventService.LoadEvent(user, event));
		} else if (globalContents.getCurrentEvent() != null) {
			enterEvent(globalContents.getCurrentEvent());
		} else {
			findViewById(R.id.tablayout).setVisibility(View.VISIBLE);
			loadEvents(0);
			showDemoOnce();
		}
	}

	/**
	 * The tutorial over the search box is shown on the first visit only.
	 */
	private void showDemoOnce() {
		if (!getPreferences(MODE_PRIVATE).getBoolean("demo", false)) {
			getPreferences(MODE_PRIVATE).edit().putBoolean("demo", true).apply();
			int[] location = new int[2];
			editSearch.getLocationInWindow(location);
			Intent intent = new Intent(this, DemoActivity.class);
			intent.putExtra("searchY", location[1]);
			startActivity(intent);
		}
	}

	/**
	 * The events stay in the layout; the feed and the profile are put into the container.
	 */
	private void showTab(int position) {
		layoutEvents.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		container.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
		// FeedFragment shows the FAB again as its "new post" button.
		fab.setVisibility(View.GONE);

		if (currentFragment != null)
			getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
		currentFragment = null;
		if (position == 1)
			currentFragment = new FeedFragment();
		else if (position == 2)
			currentFragment = new ProfileFragment();
		if (currentFragment != null)
			getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
	}

	private void loadEvents(int offset) {
		this.offset = offset;
		String name = editSearch.getText().toString().trim();
		Long[] window = dateWindow();
		EventBus.getDefault().post(new EventService.LoadEventsEvent(globalContents.getAuthenticatedUser(),
				name.isEmpty() ? null : name, window[0], window[1], PAGE_SIZE, offset));
	}

	/**
	 * The filter as the search's date window in epoch seconds (null leaves a side open): a chosen
	 * day, today and tomorrow are that whole local day; next events end after now, past ones
	 * began before now.
	 */
	private Long[] dateWindow() {
		long now = System.currentTimeMillis() / 1000;
		Calendar day = Calendar.getInstance();
		if (filterDate != -1)
			day.setTimeInMillis(filterDate);
		else if (filterType == EventListFilterActivity.Type.TOMORROW)
			day.add(Calendar.DAY_OF_MONTH, 1);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long begin = day.getTimeInMillis() / 1000;

		if (filterDate != -1 || filterType == EventListFilterActivity.Type.TODAY
				|| filterType == EventListFilterActivity.Type.TOMORROW)
			return new Long[]{begin, begin + 24 * 60 * 60 - 1};
		if (filterType == EventListFilterActivity.Type.NEXT_EVENTS)
			return new Long[]{now, null};
		if (filterType == EventListFilterActivity.Type.PAST_EVENTS)
			return new Long[]{null, now};
		return new Long[]{null, null};
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventList(EventService.EventListEvent ev) {
		if (ev.response.body() == null) {
			SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
			return;
		}
		EventBus.getDefault().post(new EventService.EventListSaveEvent(ev.response, getApplicationContext()));

		if (offset == 0)
			adapter.setDataList(ev.response.body());
		else
			adapter.addToDataList(ev.response.body());
		layoutEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The event named by the eventID extra; when it cannot be had, the list is shown instead.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventLoaded(EventService.EventLoaded ev) {
		if (ev.response.body() != null) {
			enterEvent(ev.response.body());
		} else {
			getIntent().removeExtra("eventID");
			route();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventError(EventService.EventErrorEvent ev) {
		SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
	}

	private void enterEvent(Event event) {
		globalContents.setCurrentEvent(event);
		globalContents.storeCurrentEventForSession();
		startActivity(new Intent(this, EventActivity.class));
		GlobalContents.slideTransitionBegin(this);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Codes.FOR_FILTER && resultCode == Codes.FOR_FILTER_OK && data != null) {
			filterType = (EventListFilterActivity.Type) data.getSerializableExtra("type");
			filterDate = data.getLongExtra("date", -1);
			loadEvents(0);
		}
	}
}
