/*
 * Uploads files to the server and downloads files to external storage, driven by command events
 * from an EventBus and answered with result events on that bus. An upload can show a system
 * notification whose progress bar is updated from upload progress events and is turned into a
 * finished or failed notification by the outcome; all uploads share one notification ID and one
 * builder field. A download can show a cancellable progress dialog on the main thread, fed by a
 * download-progress Retrofit client, and a background task writes the streamed body to a file. The
 * dialog and the current download call are fields, so the cancel button, the progress listener and
 * the callbacks all act on the most recent download.
 */
package com.dalmeria.inevent.service;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.ProgressRequestBody;
import com.dalmeria.inevent.helper.ProgressResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * FileService. This service is responsible for communication with InEvent REST
 * API for retrieving files from the server.
 */
public class FileService {

    /**
     * Fixed ID, so each notify call replaces the single upload notification rather than adding
     * another one.
     */
    public static final int UPLOAD_NOTIFICATION_ID = 2985922;

    /**
     * Proxy on the shared client, used for uploads; downloads build their own proxy with a
     * progress listener.
     */
    private Calls calls;

    private EventBus bus;
    private Context context;
    /**
     * Builder of the current upload notification. Each new upload and each failure replaces it,
     * and the progress and finish handlers read it. It stays null until the first upload made
     * while the service has a context.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager mNotifyManager;
    /**
     * Dialog of the latest download. The posted Runnable sets it on the main thread, and the
     * progress listener, the cancel button and both download callbacks read it.
     */
    private ProgressDialog progressDialog;

    /**
     * Call of the latest download, kept so the dialog's cancel button can cancel it; each new
     * download overwrites it.
     */
    private Call<ResponseBody> singleCall;

    public FileService(EventBus bus, Context pContext) {

        this.bus = bus;

        Retrofit retrofit = NetworkHelper.getRetrofit(pContext);

        calls = retrofit.create(Calls.class);

        context = pContext;

        // Looked up once here; every notify path checks it for null before using it.
        mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    // File upload handling methods

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUploadFileEvent(UploadFileEvent uploadFileEvent) {
        // Runs on an EventBus background thread. The notification builder and the
        // progress-reporting body are used only when the service has a context; otherwise a plain
        // body is sent and no notification is prepared.
        RequestBody requestFile;
        Log.d("FileService", "onUploadFileEvent begin");
        // create RequestBody instance from file
        if (context != null) {
            // The builder is only prepared here. Nothing is shown until the first progress event,
            // or until the finish or failure path calls notify.
            builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.file_upload_title))
                    .setContentText(context.getString(R.string.file_upload_text))
                    .setSmallIcon(android.R.drawable.ic_popup_sync);

            // This body is paired with onUploadProgressEvent, which handles
            // ProgressRequestBody.UploadProgressEvent.
            requestFile = ProgressRequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    uploadFileEvent.file);
        } else {
            requestFile = RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    uploadFileEvent.file);
        }

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body =
                MultipartBody.Part.createFormData("file", uploadFileEvent.file.getName(), requestFile);

        // The file name is sent both as the name query parameter and as the filename of the
        // multipart part named file.
        Call<JsonResponse> call = calls.upload(uploadFileEvent.tokenID, uploadFileEvent.file.getName(), body);
        call.enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                Log.d("FileService", "onResponse");
                Log.d("FileService", response.message());
                Log.d("FileService", response.raw().toString());
                if (response.body() != null && response.body().self != null) {
                    Log.d("FileService", response.body().self.toString());
                }
                // Only a successful status shows the finished notification. FileUploadedEvent is
                // posted for any HTTP response; on a server error status its response is null.
                if (response.isSuccessful()) {
                    buildNotificationFinishUpload();
                }
                // extra is passed back unchanged, so the caller can match the result to its
                // request.
                bus.post(new FileUploadedEvent(response.body(), uploadFileEvent.extra));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                Log.d("FileService", "onFailure");
                // getMessage() can be null, and Log.d does not accept a null message, so it is
                // converted to a string first.
                Log.d("FileService", String.valueOf(t.getMessage()));
                // On failure the builder is replaced by an error notification, and setProgress(0,
                // 0, false) removes any progress bar. Exceptions while showing it are swallowed,
                // so the error event below is still posted.
                if (context != null) {
                    try {
                        builder = new NotificationCompat.Builder(context)
                                .setContentTitle(context.getString(R.string.file_upload_failed_title))
                                .setContentText(context.getString(R.string.file_upload_failed_text))
                                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                                .setProgress(0, 0, false);
                        if (mNotifyManager != null) {
                            mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, builder.build());
                        }
                    } catch(Exception e) {
                        // failing to show the notification is ignored
                    }
                }
                bus.post(new FileUploadErrorEvent(uploadFileEvent.extra));
            }
        });

    }

    /**
     * Runs on the main thread. Only values below 100 are drawn; for example, 42 sets a bar at 42
     * out of 100. At 100 the bar is left alone, and the finish notification removes it. Without a
     * builder, meaning no upload with a context has run yet, the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProgressEvent(ProgressRequestBody.UploadProgressEvent event ) {
        Log.d("UploadCallback", "onProgressUpdate " + event.progress);
        if(this.builder != null && mNotifyManager != null) {
            if (event.progress < 100) {
                this.builder.setProgress(100, event.progress, false);
                mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, this.builder.build());
            }
        }
    }

    /**
     * Reuses the upload builder, so the same notification becomes a finished one: its text
     * changes, the progress bar is removed and the accept icon is set. Does nothing if no builder
     * was prepared.
     */
    private void buildNotificationFinishUpload() {
        if(this.builder != null && mNotifyManager != null && context != null) {
            this.builder.setContentText(context.getString(R.string.file_uploaded_title))
                    .setProgress(0, 0, false);
            this.builder.setSmallIcon(R.drawable.m_ic_action_accept_light);
            mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, this.builder.build());
        }
    }

    // -- Events to create, cancel and retrieve content of files  --
    // outputUri is a path relative to the external storage directory.
    @Subscribe(threadMode= ThreadMode.ASYNC)
    public void onDownloadFileEvent(final FileDownloadWithDialogEvent event) {

        // Without a context no dialog is shown, but the download still runs and posts its result
        // events. The dialog has to be built on the main thread, so it is posted to a Handler on
        // the main looper; since this handler runs on a background thread, the dialog can appear
        // after the request has started.
        if (event.context != null) {

            // Create and show dialog

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(event.context);
                    progressDialog.setMessage(event.context.getString(R.string.downloadProgress));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Back presses and outside touches do not close it; only the cancel button or
                    // the callbacks dismiss it.
                    progressDialog.setCancelable(false);
                    progressDialog.setProgress(0);
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, event.context.getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // If the request is still in flight, cancelling makes Retrofit call
                            // onFailure, where the isCanceled() check suppresses the error event.
                            if (singleCall != null && !singleCall.isCanceled()) {
                                singleCall.cancel();
                            }
                            bus.post(new FileDownloadCanceledEvent());
                        }
                    });
                    progressDialog.show();
                }
            });
        }


        // Each download builds a separate Retrofit with a progress listener, which writes the
        // percentage straight into the dialog once it exists. Updates that arrive before the
        // posted Runnable has created the dialog are skipped.
        Retrofit retrofit = NetworkHelper.getRetrofitWithDownloadProgress(new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, int progress, boolean done) {
                Log.d("DownloadCallback", "onProgressUpdate " + progress);
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        });

        Calls calls = retrofit.create(Calls.class);

        // inputUri is passed through @Url, so it can be an absolute URL or one resolved against
        // the base URL.
        singleCall = calls.download(event.inputUri);

        singleCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {

                // When the call was cancelled from the dialog, the reply is ignored: no file is
                // written and no event is posted.
                if (!call.isCanceled()) {
                    new AsyncTask<String, String, String>() {   // Stores file asynchronously
                        @Override
                        protected String doInBackground(String... strings) {
                            // outputUri is resolved against the external storage root, so
                            // Download/a.pdf becomes <root>/Download/a.pdf; an existing file at
                            // that path is overwritten.
                            File file = new File(Environment.getExternalStorageDirectory(), event.outputUri);

                            // Retrofit gives a null body for non-2xx statuses, so such replies end
                            // in FileDownloadErrorEvent.
                            if (response.body() != null) {

                                // Copies in 4096-byte chunks. read returns -1 at the end of the
                                // stream, and only the number of bytes read into each chunk is
                                // written.
                                byte[] bytes = new byte[4096];
                                int read;
                                InputStream in = null;
                                FileOutputStream out = null;

                                try {
                                    in = response.body().byteStream();
                                    out = new FileOutputStream(file);
                                    while ((read = in.read(bytes)) != -1) { // Read from the stream
                                        out.write(bytes, 0, read); // Write to the file
                                    }
                                    in.close();
                                    out.close();
                                } catch (IOException e) {
                                    // On an I/O error the error event is posted and the method
                                    // returns before FileDownloadedEvent; the finally block still
                                    // runs.
                                    e.printStackTrace();
                                    bus.post(new FileDownloadErrorEvent());
                                    return null;
                                } finally {
                                    // These closes cover the error path, where the explicit closes
                                    // in the try block are skipped.
                                    try {
                                        if (in != null) in.close();
                                    } catch (IOException ignored) {
                                    }
                                    try {
                                        if (out != null) out.close();
                                    } catch (IOException ignored) {
                                    }
                                }

                                // Reports the absolute path of the written file.
                                bus.post(new FileDownloadedEvent(file.getAbsolutePath()));

                            } else {
                                bus.post(new FileDownloadErrorEvent());
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // Runs on the main thread, so the dialog is dismissed there after both
                            // success and error.
                            super.onPostExecute(s);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }.execute();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                // Dismisses the dialog, then posts an error only when the call was not cancelled,
                // because a cancel has already posted FileDownloadCanceledEvent.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (!call.isCanceled()) {
                    bus.post(new FileDownloadErrorEvent());
                }
            }
        });
    }

    public interface Calls {

        @Streaming
        @GET
        Call<ResponseBody> download(@Url String url);

        /**
         * companyID is fixed in the path; only tokenID and name change per request.
         */
        @Multipart
        @POST("?action=file.create&companyID=1002")
        Call<JsonResponse> upload(@Query("tokenID") String pTokenID,
                                  @Query("name") String pName,
                                  @Part MultipartBody.Part file);
    }


    // -- Nested events which are used to send commands to the service and subscribed --

    public static class UploadFileEvent {
        public String tokenID;
        public File file;
        /**
         * The upload handler does not read this field; whether a notification is prepared depends
         * on the service's own context.
         */
        public Context context = null;
        /**
         * Value from the caller, passed back unchanged in FileUploadedEvent or
         * FileUploadErrorEvent.
         */
        public Object extra = null;

        public UploadFileEvent(String tokenID, File file, Context pcontext) {
            this.tokenID = tokenID;
            this.file = file;
            context = pcontext;
        }

        public UploadFileEvent(String tokenID, File file, Object pextra, Context pcontext) {
            this.tokenID = tokenID;
            this.file = file;
            extra = pextra;
            context = pcontext;
        }
    }

    // -- Nested events which contain the results of a bound commands --

    public static class FileUploadedEvent {
        /**
         * Parsed body of the upload reply; null when the server answered with an error status.
         */
        public JsonResponse response;
        public Object extra = null;

        public FileUploadedEvent(JsonResponse pResponse) {
            response = pResponse;
        }

        public FileUploadedEvent(JsonResponse pResponse, Object pExtra) {
            response = pResponse;
            extra = pExtra;
        }
    }

    public static class FileUploadErrorEvent {
        /**
         * The extra from UploadFileEvent, so a caller can tell which of its uploads failed.
         */
        public Object extra = null;

        public FileUploadErrorEvent(Object pExtra) {
            extra = pExtra;
        }
    }

    public static class FileDownloadWithDialogEvent {
        public String inputUri = null;
        /**
         * Path below the external storage root where the downloaded bytes are written.
         */
        public String outputUri = null;
        /**
         * Used only to build the progress dialog; a null context means no dialog.
         */
        public Context context = null;

        public FileDownloadWithDialogEvent(String pInputUri, String pOutputUri, Context pContext) {
            inputUri = pInputUri;
            outputUri = pOutputUri;
            context = pContext;
        }
    }

    public static class FileDownloadedEvent {
        /**
         * Absolute path of the file that was written.
         */
        public String absPath = null;

        public FileDownloadedEvent(String abs) {
            absPath = abs;
        }
    }

    /**
     * Posted for non-2xx replies, for I/O errors while writing, and for transport failures of
     * calls that were not cancelled.
     */
    public static class FileDownloadErrorEvent {

    }

    /**
     * Posted by the dialog's cancel button right after the call is cancelled.
     */
    public static class FileDownloadCanceledEvent {

    }

}
