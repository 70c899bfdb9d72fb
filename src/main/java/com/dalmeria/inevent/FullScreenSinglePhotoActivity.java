/*
 * Shows one image full screen in one of two layouts chosen by the display extra. In display mode
 * the picture is loaded from photoUrl, or, when forQrCode is set, photoUrl is encoded as a QR code
 * bitmap; tapping the surrounding area closes the screen. Otherwise a zoomable viewer with back,
 * download and share actions is built. In that case onResume loads the image, or for a .gif URL
 * downloads its bytes and animates them, under a blocking progress dialog. photoUrl, display and
 * forQrCode are the state carried through onSaveInstanceState.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.DownloadHelper;
import com.dalmeria.inevent.helper.GifDataDownloader;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.view.TouchImageView;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.zxing.WriterException;
import com.squareup.picasso.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class FullScreenSinglePhotoActivity extends Activity {

    /**
     * Shared helper used for image loading; it is set in onCreate only when photoUrl is non-empty.
     */
    private GlobalContents globalContents;

    /**
     * Shown while onResume loads the image, and dismissed by the load callback or the GIF task.
     */
    private ProgressDialog progressDialog;

    /**
     * Image address, or in QR mode the text to encode; an empty value makes onCreate finish.
     */
    private String photoUrl = "";
    /**
     * imageView and pictureGif are looked up only in the non-display layout and stay null in
     * display mode, which is what the null checks in onResume rely on.
     */
    private TouchImageView imageView;
    private GifImageView pictureGif;
    /**
     * Read only in display mode: true renders photoUrl as a QR code instead of loading it.
     */
    private boolean forQrCode = false;
    private boolean display = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the intent extras and a recreation reads the bundle written by
        // onSaveInstanceState; both use the same three keys and defaults.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            // Without extras there is nothing to show, and return stops before the empty-URL check
            // below.
            if (extras == null) {
                finish();
                return;
            }
            this.photoUrl = extras.getString("photoUrl", "");
            this.display = extras.getBoolean("display", false);
            this.forQrCode = extras.getBoolean("forQrCode", false);
        } else {
            this.photoUrl = savedInstanceState.getString("photoUrl", "");
            this.display = savedInstanceState.getBoolean("display", false);
            this.forQrCode = savedInstanceState.getBoolean("forQrCode", false);
        }

        // finish does not end onCreate, so the else is what keeps the layout from being set up for
        // an empty URL.
        if (this.photoUrl.equals("")) {
            finish();
        } else {

            if (this.photoUrl != null && this.photoUrl.contains("/graph.facebook.com/")) {
                // replaceAll swaps every parameter value of exactly 150, so a query such
                // as width=150&height=150 becomes width=800&height=800.
                this.photoUrl = this.photoUrl.replaceAll("=150(?!\\d)", "=800");
            }

            globalContents = GlobalContents.getGlobalContents(FullScreenSinglePhotoActivity.this);

            if (display) {

                setContentView(R.layout.activity_full_screen_single_photo_display);

                final ImageView picture = (ImageView) findViewById(R.id.picture);

                if (!forQrCode) {
                    // Loading is deferred by 250 ms through a Handler on the main thread instead
                    // of starting immediately.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            globalContents.getImageLoader(photoUrl, picture);
                        }
                    }, 250);
                } else {
                    try {
                        // photoUrl is used as the QR payload; if encoding throws WriterException
                        // the screen closes.
                        picture.setImageBitmap(LabelBuilder.buildStandaloneQrCode(this.photoUrl));
                    } catch (WriterException e) {
                        e.printStackTrace();
                        finish();
                    }
                }

                findViewById(R.id.outside).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap closes the screen only when the clicked view is not an
                        // ImageView.
                        if (!(v instanceof ImageView)) {
                            finish();
                        }
                    }
                });

            } else {

                setContentView(R.layout.activity_full_screen_single_photo);

                // Status bar color
                GlobalContents.setStatusBarColor(this);

                imageView = (TouchImageView) findViewById(R.id.imageView);
                pictureGif = (GifImageView) findViewById(R.id.pictureGif);

                View actionBack = findViewById(R.id.actionBack);
                View actionDownload = findViewById(R.id.actionDownload);
                View actionShare = findViewById(R.id.actionShare);

                actionBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });

                actionDownload.setOnClickListener(new View.OnClickListener() {

                    boolean lock = false;

                    @Override
                    public void onClick(View view) {
                        if (!lock) {
                            lock = true;

                            download();

                            lock = false;
                        }
                    }
                });

                actionShare.setOnClickListener(new View.OnClickListener() {

                    // Stays set while the share task runs and is cleared in onPostExecute, so taps
                    // during the background work are ignored.
                    boolean lock = false;

                    @Override
                    public void onClick(View view) {
                        if (!lock) {
                            lock = true;

                            new AsyncTask<String, String, String>() {

                                private Intent intent;

                                @Override
                                protected String doInBackground(String... strings) {

                                    // The intent is built on the worker thread and read back in
                                    // onPostExecute on the main thread.
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("image/jpeg");

                                    try {

                                        // Blocks this worker thread until the bitmap is loaded; a
                                        // null bitmap clears the intent so no chooser opens.
                                        Bitmap photoBmp = globalContents.getImageLoader(photoUrl).get();
                                        if (photoBmp == null) {
                                            intent = null;
                                            return null;
                                        }

                                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                        // Encodes at JPEG quality 100 into memory, then writes
                                        // those bytes to temporary_file.jpg in the app's external
                                        // files folder, which the FileProvider shares,
                                        // overwriting the file from any previous share.
                                        photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                                        File f = new File(getExternalFilesDir(null), "temporary_file.jpg");
                                        f.createNewFile();

                                        FileOutputStream fo = new FileOutputStream(f);
                                        try {
                                            fo.write(bytes.toByteArray());
                                        } finally {
                                            fo.close();
                                        }

                                        // Reached only after the file has been written.
                                        intent.putExtra(Intent.EXTRA_STREAM, TakePhotoOrPickImageHelper.getUri(FullScreenSinglePhotoActivity.this, f));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        intent = null;
                                        return null;
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String s) {
                                    super.onPostExecute(s);

                                    if (intent != null) {
                                        startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
                                    }

                                    // Cleared whether or not a chooser was opened.
                                    lock = false;
                                }
                            }.execute();
                        }
                    }
                });

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Para abrir imagens em FullScreen
        if (!display && !this.photoUrl.endsWith(".gif")) {
            if (pictureGif != null && imageView != null) {
                // Indeterminate and not cancelable, so the user waits until a load result
                // dismisses it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_please_wait), true, false);

                pictureGif.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                if (!photoUrl.equals("")) {
                    // Both outcomes only dismiss the dialog; on error the viewer is left without
                    // an image.
                    globalContents.getImageLoader(photoUrl, imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onError() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        } else if (this.photoUrl.endsWith(".gif")) {
            if (pictureGif != null && imageView != null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_please_wait), true, false);

                pictureGif.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);

                // GifDataDownloader fetches photoUrl off the main thread; onPostExecute hands the
                // raw bytes to the GIF view and starts its animation.
                new GifDataDownloader() {
                    @Override
                    protected void onPostExecute(byte[] bytes) {
                        pictureGif.setBytes(bytes);
                        pictureGif.startAnimation();

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Log.d("FSSPA", "GIF width is " + pictureGif.getGifWidth());
                        Log.d("FSSPA", "GIF height is " + pictureGif.getGifHeight());
                    }
                }.execute(photoUrl);
            }
        }
    }

    /**
     * Hands the URL to the system DownloadManager, which saves it in the public Downloads folder
     * as photo- followed by the current epoch milliseconds, with no file extension. The
     * notification stays visible after completion.
     */
    public void download() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.photoUrl));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "photo-" + new Date().getTime());
        // Lets the media scanner index the saved file so that gallery apps can list it.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadHelper.startDownload(FullScreenSinglePhotoActivity.this, request);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same keys that onCreate reads back on recreation.
        outState.putString("photoUrl", this.photoUrl);
        outState.putBoolean("display", this.display);
        outState.putBoolean("forQrCode", this.forQrCode);
    }
}
