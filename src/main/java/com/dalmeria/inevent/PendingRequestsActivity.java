/*
 * Shows how many stored pending requests per module have been sent and how many are still pending.
 * Each onResume posts LoadReportEvent. Its subscriber runs a grouped query off the main thread,
 * merges the rows into one Report per module and posts ReportsLoadedEvent. The main-thread
 * subscriber then binds that list to the RecyclerView. The sync menu item starts an upload, and
 * the counts refresh on the next resume.
 */
package com.dalmeria.inevent;

import android.app.AlarmManager;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.adapter.PendingRequestAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.offlinesync.UploadIntentHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PendingRequestsActivity extends ToolbarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pending_requests);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        // Registering before posting is needed, or this activity would not receive its own load
        // event.
        EventBus.getDefault().post(new LoadReportEvent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pending_requests, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.sync:
                ToastHelper.make(getString(R.string.pending_requests_initializing), this);
                // Only the toast and the upload request happen here; the list is not reloaded
                // until the next onResume.
                new UploadIntentHelper((AlarmManager) getSystemService(ALARM_SERVICE), getApplicationContext()).forceUpload();
                return true;
        }
        return super.onOptionsItemSelected(item);


    }

    @Override
    protected void onPause() {
        // Unregistering before super stops both subscribers once the activity is paused, so a
        // result arriving later is dropped.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    /**
     * ASYNC runs the database query on a background thread, never on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadReportEvent(LoadReportEvent event) throws SQLException {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(getApplicationContext());
        Dao<PendingRequest, Integer> pendingRequestDao = dbHelper.getPendingRequestDao();

        // Returns up to two rows per module: one for sent requests and one for unsent ones.
        String query = "select module, sended, count(0) from pendingRequest group by module, sended";
        GenericRawResults<Report> results = pendingRequestDao.queryRaw(query, new RawRowMapper<Report>() {
            @Override
            public Report mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                String module = resultColumns[0];
                // Only the text "1" counts as sent; any other value, including null, counts as
                // pending.
                boolean sended = "1".equals(resultColumns[1]);
                Long count = null;
                try {
                    // A count that cannot be parsed leaves the value null instead of failing the
                    // whole load.
                    count = Long.parseLong(resultColumns[2]);
                } catch (NumberFormatException ignored) {
                }
                // Each row fills only one of the two counts; the other stays null until merged.
                return sended ? new Report(module, count, null) : new Report(module, null, count);
            }
        });
        List<Report> reports = results.getResults();
        Map<String,Report> mapReport = new HashMap<>();
        if (reports != null) {
            // Merges the two rows of a module, for example ("chat",0,3) then ("chat",1,5): the
            // first gives Report(chat, null, 3) and is stored; the second has pending null, so the
            // else branch sets totalSync to 5, giving sync 5 and pending 3. A module with only one
            // status keeps the other count null.
            for (Report report : reports) {
                Report currentReport = mapReport.get(report.module);
                if (currentReport != null) {
                    if (currentReport.totalPending == null && report.totalPending != null) {
                        currentReport.totalPending = report.totalPending;
                    } else if (currentReport.totalSync == null && report.totalSync != null) {
                        currentReport.totalSync = report.totalSync;
                    }
                } else {
                    mapReport.put(report.module, report);
                }
            }
        }
        // HashMap values have no fixed order, so the list order is not stable between loads.
        EventBus.getDefault().post(new ReportsLoadedEvent(new ArrayList<>(mapReport.values())));
    }

    /**
     * Runs on the main thread because it touches views; a new adapter is built for each load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReportsLoadedEvent(ReportsLoadedEvent event) {
        List<Report> dataList = event.reports;
        PendingRequestAdapter adapter = new PendingRequestAdapter();
        adapter.setDataList(dataList);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalContents.slideTransitionFinish(this);
    }

    /**
     * Per-module counts shown by PendingRequestAdapter; either count can be null when the module
     * has no rows of that status or the count could not be parsed.
     */
    public static class Report {
        private String module;
        private Long totalSync;
        private Long totalPending;

        public Report(String module, Long totalSync, Long totalPending) {
            this.module = module;
            this.totalSync = totalSync;
            this.totalPending = totalPending;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public Long getTotalSync() {
            return totalSync;
        }

        public void setTotalSync(Long totalSync) {
            this.totalSync = totalSync;
        }

        public Long getTotalPending() {
            return totalPending;
        }

        public void setTotalPending(Long totalPending) {
            this.totalPending = totalPending;
        }
    }

    /**
     * Empty marker event that starts a background load.
     */
    private static class LoadReportEvent {
    }

    /**
     * Carries the merged reports from the background subscriber to the main-thread one.
     */
    private static class ReportsLoadedEvent {
        private final List<Report> reports;

        public ReportsLoadedEvent(List<Report> reports) {
            this.reports = reports;
        }
    }
}
