/*
 * Shows a paged list of materials for the current event, or for a single lecture when the host is
 * MaterialsActivity, and lets staff upload a file as a new material. Loading goes through the
 * default EventBus: load posts a request carrying limit and offset, and onGotMaterials, subscribed
 * only while resumed, appends the page and moves offset forward. flush resets paging and empties
 * the adapter, and both onResume and onRefresh call flush and then load. An upload makes two
 * network calls through one Delegate: it sends the file, then creates a material with the returned
 * URL, and then refreshes the list. A tag dialog sets the adapter's selected tag to filter rows.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.MaterialsAdapter;
import com.dalmeria.inevent.adapter.ScheduleTrackAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.EndlessScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.MaterialsService;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class MaterialsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, InEventFragment {

    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private                       GlobalContents              globalContents;
    private                       Lecture                     lecture;
    private                       Person                      user;
    private                       View                        noMaterials;
    private                       Menu                        menu;
    /**
     * Tag chosen in the filter dialog. Null means no filter. The value is handed to the adapter to
     * narrow the rows.
     */
    private                       Tag                         selectedTag  = null;
    private                       ListView                    listView;
    private                       Event                       event;
    private                       ToolbarActivity             mainActivity;
    private                       View                        noNetwork;
    private                       MaterialsAdapter            adapter;
    /**
     * Page size sent with each request.
     */
    private                       int                         limit        = 20;
    /**
     * Row offset for the next request. flush sets it to 0 and each non-empty page in
     * onGotMaterials moves it forward.
     */
    private                       int                         offset       = 0;
    /**
     * Multiplier used to compute offset in onGotMaterials. It is reset to 0 by flush.
     */
    private                       int                         counter      = 0;
    /**
     * Set when a page comes back empty. It stops the scroll listener from asking for more rows
     * until the next flush.
     */
    private                       boolean                     reachedEnd   = false;

    public MaterialsFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, so the filter and upload items would
        // not appear.
        setHasOptionsMenu(true);

        globalContents = GlobalContents.getGlobalContents(mainActivity);
        // The lecture is known only when the host is MaterialsActivity. Otherwise it stays null,
        // and loading and uploads target the whole event.
        mainActivity = ((ToolbarActivity) getActivity());
        if (mainActivity instanceof MaterialsActivity) {
            this.lecture = ((MaterialsActivity) mainActivity).currentLecture;
        }
        // User and event are read once here. The upload item's visibility, the requests and
        // material creation all use them.
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_materials, null);

        listView = (ListView) rootView.findViewById(R.id.listView);
        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        noMaterials = rootView.findViewById(R.id.noMaterials);
        noNetwork = rootView.findViewById(R.id.noNetwork);

        mPullToRefreshLayout.setOnRefreshListener(this);
        mPullToRefreshLayout.setScrollView(listView);

        // The adapter must exist before onResume, because onResume calls flush, which calls
        // adapter.setDataList.
        adapter = new MaterialsAdapter(mainActivity);
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EventActivity.screenTabTitle(GlobalContents.getCompanyTool(mainActivity), Tab.Type.MATERIAL, mainActivity);

        globalContents = GlobalContents.getGlobalContents(mainActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription is made in onResume and removed in onPause. Material replies that
        // arrive while the fragment is paused are therefore not delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);
        mainActivity = ((ToolbarActivity) getActivity());

        if (mainActivity instanceof EventActivity) {
            // The bottom bar tab is selected after a 200 ms delay on the main looper. The runnable
            // checks the activity and the bar for null before selecting this fragment's tab id.
            final Handler thread = new Handler(Looper.getMainLooper());
            thread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null) {
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                        }
                    }
                }
            }, 200);
        }

        // Every resume starts again from an empty list and the first page, so rows shown before
        // the pause are not kept.
        flush();
        load();
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.materials, menu);
        // Staff upload files; the pick comes back in onActivityResult with request code 10.
        menu.findItem(R.id.action_file_upload).setVisible(user != null && user.isStaff(mainActivity));
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == R.id.item_filter) {
            filterTags();
        } else if (item.getItemId() == R.id.action_file_upload) {
            // Opens the system picker for any MIME type. Request code 10 is matched in
            // onActivityResult.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 10);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                    // A file URI already names a readable file; other URIs are copied first.
                    Uri uri = data.getData();
                    String filePath = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : copyToCache(uri);
                    // copyToCache returns null when the stream can't be opened or the copy fails.
                    // In that case no upload starts.
                    if (filePath != null) {
                        beginUpload(filePath);
                    }
                }
                break;
        }
    }

    /**
     * Copies the picked content into the cache directory under the provider's display name. The
     * name falls back to "upload" when there is no row or the name is null. Returns the absolute
     * path, or null on IOException or a null stream. A later pick with the same name overwrites
     * the earlier cache file.
     */
    private String copyToCache(Uri uri) {
        String name = "upload";
        Cursor cursor = mainActivity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        try {
            InputStream in = mainActivity.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            File file = new File(mainActivity.getCacheDir(), name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8192-byte chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed in finally, so a failed write still releases them. The
                // output stream is closed first.
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shows a non-cancelable progress dialog and starts the two-step upload. Every failure branch
     * shows a network error snackbar and dismisses the dialog.
     */
    private void beginUpload(final String filePath) {
        final ProgressDialog progressDialog = new ProgressDialog(mainActivity);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The upload name is the last path segment, so "/cache/report.pdf" gives "report.pdf". A
        // path with no slash keeps the whole string.
        String fileName = filePath;
        String[] pathSplitted = filePath.split("/");
        if (pathSplitted.length > 0) {
            fileName = pathSplitted[pathSplitted.length - 1];
        }
        final String uploadFileName = fileName;

        // First uploads the file, then creates the material pointing at the uploaded URL
        new Delegate() {

            // Turns false once the file upload succeeds. requestResults uses it to tell an upload
            // reply from a material-creation reply.
            private boolean uploading = true;
            private String  name      = "";

            {
                name = uploadFileName;
                DefAPI api = new DefAPI(this);
                Material.uploadFile(uploadFileName, filePath, user.getTokenID(), api);
            }

            // The extension is the text after the last dot: "report.pdf" gives "pdf". A name with
            // no dot yields the whole name, because split returns a single element. With no
            // lecture, the material is attached to the event; otherwise it is attached to the
            // lecture's activity ID.
            private void createMaterial(String materialUrl) {
                DefAPI api = new DefAPI(this);

                String extension = "unknown";
                String[] splitted = name.split("\\.");
                if (splitted.length > 0) {
                    extension = splitted[splitted.length - 1];
                }

                if (lecture == null) {
                    Material.createForEvent(event.getEventID(), name, extension, materialUrl, user.getTokenID(), api);
                } else {
                    Material.create(lecture.getActivityID(), name, extension, materialUrl, user.getTokenID(), api);
                }
            }

            @Override
            public void requestResults(boolean hasInternet, Response<String> response, JSONObject body, String message) {
                // For the creation reply, the dialog is dismissed here up front. That is why the
                // success branch below has no dismiss of its own.
                if (!uploading) {
                    progressDialog.dismiss();
                }

                if (uploading) {
                    if (hasInternet) {
                        if (response.code() == 200) {
                            uploading = false;
                            try {
                                // The upload reply must hold a "data" array whose first object has
                                // a "url". A missing key or an empty array ends in the
                                // JSONException branch.
                                JSONArray data = body.getJSONArray("data");
                                JSONObject firstResponse = data.getJSONObject(0);
                                String materialUrl = firstResponse.getString("url");

                                createMaterial(materialUrl);
                            } catch (JSONException e) {
                                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                                progressDialog.dismiss();
                            }
                        } else if (response.code() == 413) {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            progressDialog.dismiss();
                        } else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            progressDialog.dismiss();
                        }
                    } else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        progressDialog.dismiss();
                    }
                } else {
                    if (hasInternet) {
                        if (response.code() == 200) {
                            // After a successful creation, the list reloads from the first page so
                            // the new material appears.
                            MaterialsFragment.this.onRefresh();
                        } else {
                            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                            progressDialog.dismiss();
                        }
                    } else {
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public Context getContext() {
                return null;
            }
        };
    }

    /**
     * Queries the local ORMLite database for the event's tags of type activity and shows them in a
     * single-choice dialog. No tags gives an error snackbar and no dialog. On SQLException, the
     * dialog opens with an empty list.
     */
    private void filterTags() {
        List<Tag> tags = new ArrayList<>();
        try {
            Dao<Tag, Integer> tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();

            tags = tagDao.queryBuilder()
                    .where()
                    .eq("eventID", event.getEventID())
                    .and()
                    .eq("type", Tag.TYPE.activity)
                    .query();

            if (tags.size() == 0) {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_tags_filter);
                return;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        View layout = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_select_tags, null);
        final ListView listView = (ListView) layout.findViewById(R.id.list);
        final ScheduleTrackAdapter adapter = new ScheduleTrackAdapter(mainActivity, tags);

        AlertDialog askTags = new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.tagsDialogTitle)
                .setView(layout)
                .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
                        // Takes the first checked position in the sparse array. If none is
                        // checked, selectedTag keeps its previous value.
                        for (int i = 0; i < checkedItemPositions.size(); i++) {
                            int key = checkedItemPositions.keyAt(i);
                            if (checkedItemPositions.valueAt(i)) {
                                selectedTag = adapter.getItem(key);
                                break;
                            }
                        }

                        MenuItem tagOption = menu.findItem(R.id.item_filter);
                        // A tag with id -1 clears the selection and shows the empty-filter icon.
                        // Every other case shows the filled icon.
                        if (selectedTag != null && selectedTag.getId() == -1) {
                            selectedTag = null;
                            tagOption.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_empty));
                        } else {
                            tagOption.setIcon(mainActivity.getResources().getDrawable(R.drawable.m_ic_action_filter_filled));
                        }

                        MaterialsFragment.this.adapter.setSelectedTag(selectedTag);
                    }
                })
                .setCancelable(false)
                .create();

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        // Preselects the current tag, or row 0 when no tag is set.
        if (selectedTag != null) {
            listView.setItemChecked(adapter.getItemPosition(selectedTag), true);
        } else {
            listView.setItemChecked(0, true);
        }

        askTags.show();
    }

    /**
     * A new endless-scroll listener is installed on every flush.
     */
    public void configureScrollListener() {
        listView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // More pages are requested only once at least one full page of rows is loaded and
                // the end has not been reached.
                if (totalItemsCount >= limit && !reachedEnd) {
                    mPullToRefreshLayout.setRefreshing(true);
                    load();
                }
            }
        });
    }

    /**
     * Resets paging to offset 0 with a page of 20 and empties the adapter. It must run before load
     * so the request starts from the first page.
     */
    private void flush() {
        limit = 20;
        offset = 0;
        reachedEnd = false;
        counter = 0;
        adapter.setDataList(new ArrayList<Material>());
        configureScrollListener();
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);
        flush();
        load();
    }

    /**
     * Posts the request on the default EventBus. The reply comes back as GotMaterials or
     * GotMaterialsError, handled below on the main thread.
     */
    private void load() {
        if (lecture == null) {
            EventBus.getDefault().post(new MaterialsService.GetMaterialsForEvent(user, event, limit, offset));
        } else {
            EventBus.getDefault().post(new MaterialsService.GetMaterialsForActivity(user, lecture, limit, offset));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMaterials(MaterialsService.GotMaterials e) {
        if (e.response != null && e.response.code() == 200 && e.response.body() != null) {
            List<Material> materials = e.response.body();
            if (!materials.isEmpty()) {
                // The list is cleared again when the first page arrives, so rows shown during a
                // refresh are replaced rather than duplicated.
                if (offset == 0) {
                    counter++;
                    adapter.setDataList(new ArrayList<Material>());
                }
                for (Material material : materials) {
                    // Each received material is also saved to the local database.
                    material.saveToBD(mainActivity);
                }
                adapter.addDataList(materials);
                noNetwork.setVisibility(View.GONE);
                // With limit 20 after a flush: the first page sets counter to 1, then offset to 20
                // and counter to 2. The second page sets offset to 40 and counter to 3. So each
                // non-empty page moves offset forward by limit.
                offset = limit * counter;
                counter++;
            } else {
                // An empty page marks the end. Offset is left unchanged.
                reachedEnd = true;
            }
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            noNetwork.setVisibility(View.VISIBLE);
        }

        mPullToRefreshLayout.setRefreshing(false);

        // In every case, an empty adapter shows the noNetwork view and a non-empty one hides it.
        // This overrides the visibility set above.
        if (adapter != null && adapter.getCount() <= 0) {
            noNetwork.setVisibility(View.VISIBLE);
        } else {
            noNetwork.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMaterialsError(MaterialsService.GotMaterialsError e) {
        mPullToRefreshLayout.setRefreshing(false);
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        noNetwork.setVisibility(View.VISIBLE);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.MATERIAL;
    }

    @Override
    public void onTabReSelect() {
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
    }

}
