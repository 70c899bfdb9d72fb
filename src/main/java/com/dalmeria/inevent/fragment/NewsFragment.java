/*
 * Shows the current event's news feed in a ListView with swipe-to-refresh and endless scrolling.
 * For staff it adds an options-menu action to start writing a message to the whole event or to one
 * activity. Every refresh builds a new LoadNews, whose constructor requests the first page through
 * the event's news call and installs its own scroll listener on the list, replacing the previous
 * loader's. LoadNews keeps its paging position in offset and counter and receives each reply in
 * requestResults, which fills or extends the adapter and stops the spinner. The host must be an
 * EventActivity.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.LectureSelectorActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SendMessageActivity;
import com.dalmeria.inevent.adapter.MenuEventAdapter;
import com.dalmeria.inevent.adapter.NewsAdapter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.UnavailableContent;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class NewsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

    private View rootView = null;
    private ListView flowList;
    private AlertDialog dialog;
    private NewsAdapter adapter;
    private Handler handler;
    private EventActivity mainActivity = null;

    private GlobalContents globalContents;
    private Person user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options-menu callbacks below are not called.
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be an EventActivity, or this cast throws. The title and empty text are set
        // again each time the view is built.
        mainActivity = (EventActivity) getActivity();
        mainActivity.getSupportActionBar().setTitle(R.string.newsTitle);
        mainActivity.setEmptyText(getString(R.string.noNews));

        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // May be null; the menu code checks for that.
        user = globalContents.getAuthenticatedUser();

        // variables initializations and configuration

        rootView = inflater.inflate(R.layout.fragment_news, container, false);
        flowList = (ListView) rootView.findViewById(R.id.listView);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(flowList);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        adapter = new NewsAdapter(mainActivity);
        flowList.setAdapter(adapter);

        // loading first items

        handler = new Handler();
        // The first load runs 250 ms after the view is created, through the same path as a pull.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        }, 250);

        return rootView;
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        // Each new loader starts at offset 0, so its first reply replaces the list. It also takes
        // over the list's scroll listener from the previous loader.
        new LoadNews(adapter, "self", flowList, mPullToRefreshLayout);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When GlobalContents.oldAsShit() is true, staff get flow_staff_old and other users
        // flow_old. Otherwise staff get flow_staff and other users get no menu here.
        if (GlobalContents.oldAsShit()) {
            if (user != null && user.isStaff(mainActivity)) {
                inflater.inflate(R.menu.flow_staff_old, menu);
            } else {
                inflater.inflate(R.menu.flow_old, menu);
            }
        }
        else if (user != null && user.isStaff(mainActivity)) {
            inflater.inflate(R.menu.flow_staff, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_send_message:
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(R.string.dialog_send_message_title);

                final View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_select_message, null);
                // The dialog layout's root must be a ViewGroup whose first child is a ListView, or
                // these casts throw.
                final ListView listView = (ListView) ((ViewGroup) dialogView).getChildAt(0);
                List<MenuEventAdapter.Data> dataList = new ArrayList<>();

                // Two rows are offered, tagged 0 for the whole event and 1 for a single activity.
                // The click handler below switches on the same two values.
                MenuEventAdapter.Data event = new MenuEventAdapter.Data();
                event.title = mainActivity.getString(R.string.dialog_send_message_event);
                event.subtitle = "";
                event.icon = getString(R.string.md_event);
                event.tag = 0;
                event.badge = 0;
                dataList.add(event);

                MenuEventAdapter.Data lecture = new MenuEventAdapter.Data();
                lecture.title = mainActivity.getString(R.string.dialog_send_message_activity);
                lecture.subtitle = "";
                lecture.icon = getString(R.string.md_group);
                lecture.tag = 1;
                lecture.badge = 0;
                dataList.add(lecture);

                MenuEventAdapter adapter = new MenuEventAdapter(getActivity());
                adapter.setDataList(dataList);

                listView.setAdapter(adapter);

                builder.setView(dialogView);
                // Kept in a field so the row click handler can dismiss it.
                dialog = builder.show();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        MenuEventAdapter.MenuIdentification menuIdentification = (MenuEventAdapter.MenuIdentification) view.getTag();
                        // Both targets are started from the activity with startActivityForResult,
                        // so results go to the activity, not this fragment. Any other id starts
                        // nothing but still closes the dialog.
                        switch (menuIdentification.id) {
                            case 0:
                                Intent intent = new Intent(mainActivity, SendMessageActivity.class);
                                intent.putExtra("TARGET", Constants.MESSAGE_EVENT);
                                mainActivity.startActivityForResult(intent, Codes.FOR_SEND_MESSAGE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                            case 1:
                                intent = new Intent(mainActivity, LectureSelectorActivity.class);
                                mainActivity.startActivityForResult(intent, Codes.FOR_SELECTION_LECTURE);
                                mainActivity.overridePendingTransition(R.animator.schedule_selector_transition, R.animator.schedule_selector_transition_back);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                break;
            default:
                // Other items go to the default handling, which returns its own result.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    //----------------------------------------------------------------------------------------------------------------//

    class LoadNews extends Delegate {
        private DefAPI api;
        /**
         * Start position sent with the next request; 0 until the first successfully parsed reply.
         */
        private int offset = 0;
        /**
         * Number of pages successfully parsed so far.
         */
        private int counter = 0;
        private NewsAdapter adapter;
        private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;

        public LoadNews(NewsAdapter adapter, final String selection, ListView flowList,
                final com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout) {
            this.mPullToRefreshLayout = mPullToRefreshLayout;
            this.adapter = adapter;
            // Clears any no-content or no-network notice before asking again.
            mainActivity.unavailableContentHandler.dismiss();
            api = new DefAPI(this);
            // The first request goes out at once with offset 0, and the reply arrives in
            // requestResults.
            mainActivity.currentEvent.news(selection, GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(), offset, api);

            flowList.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // Further pages are asked for only once more than 10 rows exist, each time
                    // with the current offset.
                    if (totalItemsCount > 10) {
                        mPullToRefreshLayout.setRefreshing(true);
                        mainActivity.currentEvent.news(selection, GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser().getTokenID(), offset, api);
                    }
                }
            });
        }

        public void requestResults(boolean hasInternet, Response<String> jsonObj, JSONObject jObj, String message) {
            if (hasInternet) {
                // Only 200 is parsed. 401 and every other code show the no-network notice, as does
                // having no connection.
                switch (jsonObj.code()) {
                    case 200: {
                        List<NewsAdapter.Data> flowArray = new ArrayList<NewsAdapter.Data>();
                        JSONArray obj = null;
                        int i;
                        try {
                            obj = jObj.getJSONArray("data");
                            int len = obj.length();
                            for (i = 0; i < len; i++) {
                                NewsAdapter.Data flow = new NewsAdapter.Data();
                                flow.categoryType = "news";
                                // Missing text fields become empty strings, and every item is
                                // labelled news.
                                flow.senderID = obj.getJSONObject(i).optString("senderID", "");
                                flow.receiverID = obj.getJSONObject(i).optString("receiverID", "");
                                flow.message = obj.getJSONObject(i).optString("message", "");
                                flow.senderName = obj.getJSONObject(i).optString("senderName", "");
                                // A missing or non-numeric date throws. JSONException aborts the
                                // whole page and returns after the spinner is stopped, while
                                // NumberFormatException is not caught here.
                                flow.timestamp = Long.parseLong(obj.getJSONObject(i).getString("date"));

                                flowArray.add(flow);
                            }
                            // The first page replaces the rows and shows the no-content notice
                            // when empty; later pages are appended.
                            if (offset == 0) {
                                adapter.setDataSet(flowArray);
                                if (flowArray.size() == 0) {
                                    mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_CONTENT);
                                }
                            }
                            else {
                                for (NewsAdapter.Data flow : flowArray) adapter.addToDataSet(flow);
                                adapter.notifyDataSetChanged();
                            }
                            // Here i equals the number of items parsed in this page. With replies
                            // of 20 and then 15 items, offset becomes 0*20+20 = 20 and then
                            // 1*20+15 = 35, while counter goes to 1 and then 2.
                            offset = counter * 20 + i;
                            counter++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mPullToRefreshLayout.setRefreshing(false);
                            return;
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    case 401:
                    default: {
                        mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
                    }
                }
            }
            else {
                mainActivity.unavailableContentHandler.show(UnavailableContent.Type.NO_NETWORK);
            }

            // Reached after every outcome except a JSONException, which stops the spinner itself
            // before returning.
            mPullToRefreshLayout.setRefreshing(false);
        }

        public DefAPI getAPI() { return null; }
        /**
         * The delegate's context is the host activity.
         */
        public Context getContext() {
            return mainActivity;
        }
        public void bitmapDelegate(Bitmap img, int id, int d) {}
    }

}
