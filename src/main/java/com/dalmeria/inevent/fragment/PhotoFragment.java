/*
 * Shows the current event's photos in a four-column grid, filled first from the local ORMLite
 * cache and then from the network through EventBus: requests go out as PhotoService.GetPhotosEvent
 * and replies come back to the main-thread subscribers. Paging state (limit, offset, reachedEnd)
 * is reset by flush, advanced by loadPhotos, and read by the endless scroll listener to ask for
 * the next page. Each first page from the server replaces the event's cached rows, and every page
 * is written back to the cache on an EventBus background thread. Staff users get an upload action
 * that picks or shoots an image, crops it to 480x480, uploads the PNG bytes, then registers the
 * returned URL as an event photo and refreshes. EventBus registration lasts only from onResume to
 * onPause, so replies are handled only while the fragment is resumed.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.CropImageIntentBuilder;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.PhotosAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EndlessRecyclerViewScrollListener;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.InEventFragment;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PhotoService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * The fragment for events photos. Contains a grid of items.
 * It also handle the logic for selecting and cropping photos for uploading.
 *
 */
@SuppressLint("DefaultLocale")
public class PhotoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, InEventFragment {

    public static String TAG = "EventActivity$PhotoFragment";

    // Persistent Data
    private Person user;
    private GlobalContents globalContents;
    private Event currentEvent;
    /**
     * Stays null if opening the DAO throws in onCreate.
     */
    private Dao<Photo, Integer> photoDao;

    // UI
    private com.dalmeria.inevent.helper.SwipeRefreshLayout mPullToRefreshLayout;
    private View rootView;
    private View textNoPhotos;
    private View layoutContent;
    private RecyclerView gridview;
    /**
     * Only assigned when an event is selected in onCreateView.
     */
    private Tracking tracking;

    // Main activity
    private ToolbarActivity mainActivity = null;

    // Temporary data for loading and adding to the grid.
    private PhotosAdapter adapter;
    /**
     * PNG bytes of the cropped image, filled in onActivityResult just before UploadPicture reads
     * them; while null, the UploadPicture constructor starts no upload.
     */
    private ByteArrayOutputStream imageBytes = null;
    /**
     * File that the camera intent was told to write to; used as the crop source when the camera
     * result carries no data URI.
     */
    private File mCurrentPicture;
    private Bitmap selectedImage;

    // Related to infinite scrolling
    private int limit = 20;
    private int offset = 0;
    /**
     * Number of pages appended since the last flush; incremented in loadPhotos and reset in flush.
     */
    private int counter = 0;
    /**
     * Set once the server returns an empty page; while true, the scroll listener stops posting
     * requests.
     */
    private boolean reachedEnd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which is where staff get the upload action.
        setHasOptionsMenu(true);
        try {
            mainActivity = (ToolbarActivity) getActivity();
            // On SQLException the error is only printed and photoDao keeps its previous value.
            photoDao = ContentHelper.getDbHelper(mainActivity).getPhotoDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup
        mainActivity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        user = globalContents.getAuthenticatedUser();
        currentEvent = globalContents.getCurrentEvent();

        // Tracking is skipped when no event is selected, and tracking then stays null.
        if (currentEvent != null) {
            tracking = Tracking.getInstance(getActivity());
            tracking.track(new Tracking.Data(
                    currentEvent.getEventID(),
                    "screen/photos",
                    user.getPersonID(),
                    new Date().getTime()));
        }

        rootView = inflater.inflate(R.layout.fragment_photos, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configure RecyclerViews and content

        gridview = (RecyclerView) rootView.findViewById(R.id.gridview);
        // GridLayoutManager extends LinearLayoutManager, which is what lets
        // configureScrollListener cast it.
        gridview.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        gridview.setItemAnimator(new DefaultItemAnimator());

        // Must run after the layout manager is set, because the listener is built from it.
        configureScrollListener();

        textNoPhotos = rootView.findViewById(R.id.textNoPhotos);
        layoutContent = rootView.findViewById(R.id.layoutContent);
        // Without content initially
        noContent();

        mPullToRefreshLayout = (com.dalmeria.inevent.helper.SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshLayout);
        mPullToRefreshLayout.setOnRefreshListener(this);
        // Tells the custom refresh layout which view's scroll position to check before starting a
        // pull-to-refresh.
        mPullToRefreshLayout.setScrollView(gridview);
        GlobalContents.setSwipeRefreshColors(mPullToRefreshLayout);

        adapter = new PhotosAdapter(getActivity());
        gridview.setAdapter(adapter);

        EventActivity.screenTabTitle(
                GlobalContents.getCompanyTool(mainActivity),
                Tab.Type.PHOTO,
                mainActivity);

        // Shows cached photos right away, before any network reply arrives.
        loadFromBD();
    }

    /**
     * Installs a fresh endless-scroll listener, replacing any earlier one, so flush can call it
     * again to restart the listener's own paging state.
     */
    public void configureScrollListener () {

        gridview.setOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) gridview.getLayoutManager()) {
            @Override
            public void onLoadMore(int current_page, int totalItemCount) {
                // Stops querying the network once the end was reached
                if(totalItemCount >= 10 && !reachedEnd) {
                    // Shows the spinner until a reply handler clears it.
                    mPullToRefreshLayout.setRefreshing(true);
                    Person user = GlobalContents.getGlobalContents(mainActivity).getAuthenticatedUser();
                    // Asks for the next limit photos starting at offset; e.g. after one 20-photo
                    // page, offset is 20 and this requests items 20 to 39.
                    EventBus.getDefault().post(new PhotoService.GetPhotosEvent(user, currentEvent, limit, offset));
                }
            }
        });

    }

    /**
     * Populates the interface with the content gathered from BD.
     */
    public void loadFromBD () {
        // Reads the current event's cached photos, newest date first, and hands them to the
        // adapter even when the list is empty. It only switches to the content view when rows
        // exist; the empty state is left to callers. A SQLException leaves the grid unchanged.
        try {
            QueryBuilder<Photo, Integer> queryBuilder = photoDao.queryBuilder();
            queryBuilder.orderBy("date", false);
            Where<Photo, Integer> where = queryBuilder.where().eq("eventID", currentEvent.getEventID());
            List<Photo> dataList = where.query();

            if (dataList != null && !dataList.isEmpty()) {
                hasContent();
            }

            adapter.setDataList(dataList);
        } catch (SQLException ignored) { }
    }

    private void hasContent () {
        textNoPhotos.setVisibility(View.GONE);
        layoutContent.setVisibility(View.VISIBLE);
    }

    private void noContent () {
        textNoPhotos.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);
    }

    /**
     * Resets the paging state and reconfigures the infinite scrolling listener
     */
    private void flush() {
        // Page size requested from the server.
        limit = 20;
        // An offset of 0 marks the next reply as a first page, which makes onGotPhotosEvent clear
        // the grid and the event's cache.
        offset = 0;
        reachedEnd = false;
        counter = 0;
        // Empties the grid so that the offset of 0 matches the adapter size.
        adapter.setDataList(new ArrayList<Photo>());
        configureScrollListener();
    }

    @Override
    public void onRefresh() {
        mPullToRefreshLayout.setRefreshing(true);

        // Must come before the post below so the request carries limit 20 and offset 0.
        flush();
        Person authenticatedUser = globalContents.getAuthenticatedUser();
        // Read fresh from GlobalContents; this local shadows the field of the same name.
        Event currentEvent = globalContents.getCurrentEvent();

        noContent();

        EventBus.getDefault().post(new PhotoService.GetPhotosEvent(authenticatedUser, currentEvent, limit, offset));
    }

    /*
     * Network Handlers: handling the events of fetching network content
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPhotosEvent(PhotoService.GotPhotosEvent event) {
        Response<List<Photo>> response = event.response;
        // Only HTTP 200 counts as success; any other code shows the network error and leaves the
        // grid and cache as they were.
        if (response.code() == 200) {
            List<Photo> photos = response.body();
            if (photos == null || photos.isEmpty()) {
                // A null or empty page ends paging until the next flush.
                reachedEnd = true;
            } else {

                // First page: clears the grid and the cached photos of this event
                if(offset == 0) {
                    adapter.setDataList(new ArrayList<Photo>());

                    try {
                        // Removes every cached row for this event before the new page is saved, so
                        // the cache mirrors the latest server list instead of piling up old
                        // entries.
                        DeleteBuilder<Photo, Integer> db = photoDao.deleteBuilder();
                        db.where().eq("eventID", currentEvent.getEventID());
                        photoDao.delete(db.prepare());
                    } catch (SQLException ignored) { }

                }
                hasContent();
                loadPhotos(photos);
            }
        } else {
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        }

        // Runs after every outcome, so an empty grid always ends on the empty-state view.
        if (adapter != null && adapter.getDataList() != null && adapter.getDataList().isEmpty()) {
            noContent();
        }

        mPullToRefreshLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotPhotosErrorEvent(PhotoService.GotPhotosErrorEvent event) {
        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        mPullToRefreshLayout.setRefreshing(false);

        // If adapter is empty, tries to get something from BD
        if (adapter != null && adapter.getDataList() != null && adapter.getDataList().isEmpty()) {
            noContent();
            loadFromBD();
        }
    }

    /**
     * Populates the grid and saves the photos to BD.
     *
     * @param photos List of the photos to be added
     */
    public void loadPhotos (List<Photo> photos) {

        // Hands the page to the ASYNC subscriber onSavePhotosToBD so the database writes run off
        // the main thread.
        EventBus.getDefault().post(new SavePhotosToBD(photos));
        List<Photo> dataList = adapter.getDataList();

        // Sorts the photos already in the grid by date, newest first, by comparing rhs to lhs;
        // e.g. dates 5 and 9 end up as 9 then 5. The incoming page is appended after this sort.
        Collections.sort(dataList, new Comparator <Photo> () {
            @Override
            public int compare(Photo lhs, Photo rhs) {
                return Long.valueOf(rhs.getDate()).compareTo(lhs.getDate());
            }
        });

        adapter.addToDataList(photos);

        if (adapter.getDataList().isEmpty()) {
            textNoPhotos.setVisibility(View.VISIBLE);
        } else {
            textNoPhotos.setVisibility(View.GONE);
        }

        // The next offset is the grid size. For example, after the first 20-photo page it
        // becomes 20, and counter then becomes 1.
        mPullToRefreshLayout.setRefreshing(false);

        // Offset for the next page
        offset = adapter.getDataList().size();
        counter++;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets paging, shows the cache, then asks the server for the first page; onRefresh runs
        // flush again and shows the empty state until the reply.
        flush();
        loadFromBD();
        onRefresh();

        mainActivity = (ToolbarActivity) getActivity();
        if (mainActivity instanceof EventActivity) {

            // The 200 ms delay is applied before the bottom bar's tab is synced to this fragment's
            // type.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                @Override
                public void run() {

                    // Note: main activity reference must be checked again because of the delay
                    if (mainActivity != null) {
                        EventActivity eventActivity = (EventActivity) mainActivity;
                        if (eventActivity.bottomBar != null) {
                            eventActivity.bottomBar.selectTabWithId2(getType().getTabId());
                        }
                    }
                }
            }, 200L);

        }

        // Registration enables the MAIN and ASYNC subscribers below; onPause undoes it.
        EventBusHelper.register(EventBus.getDefault(),this);
    }

    @Override
    public void onPause() {
        EventBusHelper.unregister(EventBus.getDefault(),this);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Shows menu only if has privileges
        if(user.isStaff(mainActivity)) {
            inflater.inflate(R.menu.photo, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Builds a chooser whose main entry is the gallery picker, with camera capture added as an
        // extra initial intent.
        if (item.getItemId() == R.id.action_file_upload) {
            // Intents for gallery and camera taking
            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI );

            Intent photoPickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                // The camera writes its full image into this file; if creating it throws, the
                // camera intent has no output target and mCurrentPicture keeps its previous value.
                photoPickerIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(createImageFile()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent chooser = Intent.createChooser(i, getString(R.string.intent_title_select_picture));
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { photoPickerIntent });

            // The pick or capture result comes back to onActivityResult with Codes.FOR_PICTURE.
            startActivityForResult(chooser, Codes.FOR_PICTURE);

        } else {
            result =  super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Event callback defined for taking and selecting pictures. Will do the launching
     * of the crop intents and callbacks
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Crop result
        File result = new File(getActivity().getFilesDir(), "temp_pic_to_up.png");

        // Two steps share the same result file: the first sends the chosen image to the crop
        // activity, which writes into that file, and the second reads the file back, encodes it
        // and starts the upload. Any exception along the way is printed and dropped.
        try {
            // Choosing picture from gallery or camera
            if (requestCode == Codes.FOR_PICTURE) {
                // Just in case the result comes from cancelation
                if (resultCode != -1) return;

                Uri sourceUri;
                // The gallery returns the chosen image's URI in data; a camera capture given
                // EXTRA_OUTPUT normally returns none, so the file from createImageFile is used
                // instead.
                if (data != null && data.getData() != null) {
                    sourceUri = data.getData(); //should return chose image URI
                } else {
                    sourceUri = Uri.fromFile(mCurrentPicture);
                }

                Uri destinationUri = Uri.fromFile(result);

                // The crop screen is asked for a 480x480 output written to destinationUri.
                CropImageIntentBuilder cropImage = new CropImageIntentBuilder(480, 480, destinationUri);

                cropImage.setSourceImage(sourceUri);
                startActivityForResult(cropImage.getIntent(getActivity()), Codes.FOR_PICTURE_CROP);

            // Triggered by cropping (and trimming) result
            } else if (requestCode == Codes.FOR_PICTURE_CROP) {
                // Again, just in case we're not returning from success
                if (resultCode != -1) return;

                selectedImage = BitmapFactory.decodeFile(result.getAbsolutePath());
                // Rescales if needed
                selectedImage = Bitmap.createScaledBitmap(selectedImage, 480, 480, false);

                imageBytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);

                // The constructor itself starts the upload; the object does not need to be kept.
                new UploadPicture();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.PHOTO;
    }

    @Override
    public void onTabReSelect() {
        if (gridview != null) {
            gridview.smoothScrollToPosition(0);
        }
    }

    /**
     * Provides some storage for pictures taking
     * @return The resulting image file, which will be used by the chooser intent
     * @throws IOException If no photo storage is found
     */
    private File createImageFile() throws IOException {
        // Produces names like PNG_yyyyMMdd_HHmmss_ followed by the random digits createTempFile
        // adds, with a .png suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "PNG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDir      /* directory */
        );

        // Remembered so onActivityResult can find the capture when the camera returns no URI.
        mCurrentPicture = image;
        return image;
    }

    /*
     * Requests for saving and uploading
     */

    class UploadPicture extends Delegate {

        /**
         * Created only when an upload actually starts.
         */
        private ProgressDialog dialog;

        /**
         * Shows an indeterminate dialog that cannot be dismissed by an outside touch, then uploads
         * imageBytes for the user; DefAPI reports back through requestResults.
         */
        public UploadPicture () {
            if (imageBytes != null) {
                // Shows a message that the content is loading
                dialog = new ProgressDialog(mainActivity);
                dialog.setMessage(getString(R.string.progress_please_wait));
                dialog.setIndeterminate(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                Photo.upload(user,
                        imageBytes,
                        new DefAPI(this));
            }
        }

        @Override
        public Context getContext () {
            return mainActivity;
        }

        @Override
        public void requestResults (boolean hasInternet, Response<String> response,
            JSONObject result, String stringResult) {
            // The dialog is closed before any outcome is handled, so it never stays up after a
            // reply.
            dialog.dismiss();

            if (hasInternet) {
                if (response != null) {
                    String url;
                    try {
                        // The upload reply must carry a data array whose first object has a url
                        // field; that URL is then registered as an event photo by CreatePhoto.
                        url = result.getJSONArray("data")
                                .getJSONObject(0)
                                .getString("url");
                        new CreatePhoto(url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                    }
                } else {
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }
    }

    /**
     * Registers an uploaded image URL as a photo of the current event, using the user's token.
     */
    class CreatePhoto extends Delegate {

        public CreatePhoto(String pictureURL) {
            Photo.create(user.getTokenID(),
                    currentEvent.getEventID(),
                    pictureURL,
                    new DefAPI(this));
        }

        @Override
        public Context getContext () {
            return mainActivity;
        }

        @Override
        public void requestResults (boolean hasInternet, Response<String> response,
                                    JSONObject result, String stringResult) {

            if (hasInternet) {
                // On 200 the grid is reloaded from the first page so the new photo appears; on 401
                // the user is told to sign in again and UnauthorizedEvent is posted; any other
                // code shows the network error.
                switch (response.code()) {
                    case 200:
                        onRefresh();
                        SnackbarHelper.success(mainActivity.coordinatorLayout, R.string.snackbar_text_content_updated);
                        break;
                    case 401:
                        ToastHelper.make(R.string.toastPleaseSignInAgain, mainActivity);
                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                        break;
                    default:
                        SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
                }
            } else {
                SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
            }
        }
    }

    /**
     * Event object carrying a page of photos from loadPhotos to onSavePhotosToBD.
     */
    private class SavePhotosToBD {
        public List<Photo> photos;
        public SavePhotosToBD(List<Photo> photos) {
            this.photos = photos;
        }
    }

    /**
     * ASYNC mode runs this on an EventBus background thread, so each photo's saveToBD call stays
     * off the UI thread; it is only delivered while the fragment is registered.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSavePhotosToBD(SavePhotosToBD ev) {
        for (Photo p: ev.photos) {
            p.saveToBD(mainActivity);
        }
    }
}
