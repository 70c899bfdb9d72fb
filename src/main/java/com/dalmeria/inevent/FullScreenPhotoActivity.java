/*
 * Shows the current event's photos full-screen in a swipeable pager, starting at a position given
 * by the caller, and lets the user download or share the visible photo. onCreate loads all Photo
 * rows for the event from the local database, newest first, gives them to the inner
 * FullScreenPhotoAdapter, and then jumps to the position. Download queues the photo URL with the
 * system DownloadManager. Share turns the loaded bitmap into a JPEG file in a background task and
 * then opens a share chooser. Missing intent extras or a database error finishes the activity.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;
import com.dalmeria.inevent.helper.DownloadHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.view.TouchImageView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FullScreenPhotoActivity extends Activity {
    private Event currentEvent;
    private Dao<Photo, Integer> photoDao;
    private GlobalContents globalContents;

    /**
     * The starting page index. It is read from the intent's "position" extra on first launch and
     * from the saved state after recreation.
     */
    private int position = 0;

    private FullScreenPhotoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalContents = GlobalContents.getGlobalContents(this);
        currentEvent = globalContents.getCurrentEvent();

        setContentView(R.layout.activity_full_screen_photo);

        GlobalContents.setStatusBarColor(this);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new FullScreenPhotoAdapter(this);
        viewPager.setAdapter(adapter);

        // A fresh launch needs extras; without them the activity finishes before querying.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                finish();
                return;
            }
            position = extras.getInt("position", 0);
        } else {
            position = savedInstanceState.getInt("position", 0);
        }

        try {

            DatabaseHelper dh = ContentHelper.getDbHelper(this);
            photoDao = dh.getPhotoDao();
            QueryBuilder<Photo, Integer> queryBuilder = photoDao.queryBuilder();
            // In ORMLite, false means descending, so index 0 is the newest photo and the position
            // is applied as an index into this order.
            queryBuilder.orderBy("date", false);
            Where<Photo, Integer> where = queryBuilder.where();
            where = where.eq("eventID", currentEvent.getEventID());
            List<Photo> dataList = where.query();

            adapter.setDataList(dataList);

        } catch (SQLException e) {
            finish();
            return;
        }

        // Runs after setDataList so the pager already has its pages. ViewPager clamps an index
        // past the end to the last page.
        viewPager.setCurrentItem(position);

        View actionBack = findViewById(R.id.actionBack);
        View actionDownload = findViewById(R.id.actionDownload);
        View actionShare = findViewById(R.id.actionShare);

        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        actionDownload.setOnClickListener(new View.OnClickListener() {
            boolean lock = false;

            @Override
            public void onClick(View view) {
                // The lock is set and cleared within the same call, since download only queues a
                // request.
                if (!lock) {
                    lock = true;

                    // Acts on the page currently shown, not on the saved position.
                    Photo photo = adapter.getItem(viewPager.getCurrentItem());
                    download(photo);
                    lock = false;
                }
            }
        });

        actionShare.setOnClickListener(new View.OnClickListener() {
            boolean lock = false;

            @Override
            public void onClick(View v) {
                // Here the lock stays set until onPostExecute, so taps while the file is being
                // written are ignored.
                if (!lock) {
                    lock = true;

                    final int current = viewPager.getCurrentItem();
                    new AsyncTask<String, String, String>() {
                        private Intent intent;

                        @Override
                        protected String doInBackground(String... strings) {
                            // Picasso's get() refuses the main thread.
                            android.graphics.Bitmap photoBmp = adapter.getBitmap(current);
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            // Without a bitmap the intent is dropped, so onPostExecute opens
                            // nothing but still releases the lock.
                            if (photoBmp == null) intent = null;
                            else {
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                // Compresses to JPEG at quality 100, the highest setting.
                                photoBmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, bytes);
                                // Each share overwrites the same temporary_file.jpg in the
                                // app's external files folder, which the FileProvider shares.
                                File f = new File(getExternalFilesDir(null), "temporary_file.jpg");
                                try {
                                    f.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(f);
                                    try {
                                        fo.write(bytes.toByteArray());
                                    } finally {
                                        fo.close();
                                    }
                                    intent.putExtra(android.content.Intent.EXTRA_STREAM, TakePhotoOrPickImageHelper.getUri(FullScreenPhotoActivity.this, f));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } catch (IOException e) {
                                    // A write failure is only logged, and the intent is dropped.
                                    e.printStackTrace();
                                    intent = null;
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String resp) {
                            super.onPostExecute(resp);
                            // Runs on the UI thread once the background work finishes, which is
                            // where the chooser can be started.
                            if (intent != null) {
                                startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
                            }
                            lock = false;
                        }
                    }.execute();
                }

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the position field so recreation reopens the pager at that index.
        outState.putInt("position", position);
    }

    public void download(Photo photo) {
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(photo.getUrl()));

        // Files are named "photo-" plus the current time in milliseconds, so successive downloads
        // get distinct names in the public Downloads folder.
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "photo-" + new Date().getTime());
        r.allowScanningByMediaScanner();
        // The system notification stays visible while the download runs and after it completes.
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadHelper.startDownload(this, r);
    }

    /*
     *===================================================================================================================
     * Adapter
     *===================================================================================================================
     */
    public class FullScreenPhotoAdapter extends PagerAdapter {
        /**
         * Supplies the image loader used by both getBitmap and instantiateItem.
         */
        private GlobalContents globalContents;

        private Activity activity;
        private LayoutInflater inflater;

        /**
         * Starts empty, so getCount is 0 until setDataList is called.
         */
        private List<Photo> dataList;

        public FullScreenPhotoAdapter(Activity activity) {
            this.activity = activity;
            this.dataList = new ArrayList<>();

            globalContents = GlobalContents.getGlobalContents(activity);
        }

        public Photo getItem(int pos) {
            // Throws IndexOutOfBoundsException for a position outside the list.
            return dataList.get(pos);
        }

        public Bitmap getBitmap(int pos) {
            Bitmap bitmap = null;
            try {
                // Fetches through the image loader's get(). An IOException yields null, which the
                // share path treats as nothing to share.
                bitmap = globalContents.getImageLoader(getItem(pos).getUrl()).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        public void setDataList(List<Photo> dataList) {
            // Keeps the caller's list reference rather than a copy. notifyDataSetChanged makes the
            // pager rebuild its pages.
            this.dataList = dataList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.fragment_full_screen_photo, container,
                    false);

            TouchImageView imageView = (TouchImageView) viewLayout.findViewById(R.id.imageView);

            Photo photo = dataList.get(position);
            // The loader fills the TouchImageView from the photo's URL.
            globalContents.getImageLoader(photo.getUrl(), imageView);

            // The page is added to the container before returning, as PagerAdapter requires.
            container.addView(viewLayout);

            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of fragment_full_screen_photo to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }
    }
}
