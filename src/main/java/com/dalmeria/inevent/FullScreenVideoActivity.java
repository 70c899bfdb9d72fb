/*
 * Plays a video full screen with EasyVideoPlayer, taking the source from the uri extra or from
 * saved state. A remote address is first looked up in ContentHelper for a local copy stored
 * earlier. If playback of a remote source fails, the activity asks for storage permission and
 * posts a download request on the EventBus. The resulting FileService event either restarts this
 * activity on the downloaded file, after storing the remote-to-local mapping, or closes it. The
 * activity is on the bus only between onResume and onPause.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.FileService;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FullScreenVideoActivity extends AppCompatActivity implements EasyVideoCallback, ActionPermission {

    /**
     * Request code that ties the storage permission check to the callbacks registered in
     * checkPermissionAndDownloadFile.
     */
    private static final int REQ_DOWNLOAD = 101;
    private final PermissionsManager permissionsManager = new PermissionsManager();

    private EasyVideoPlayer player;
    /**
     * Starts as the given address and may be replaced by a cached local path; any value containing
     * http is treated as remote.
     */
    private String uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake during playback; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_full_screen_video);

        // Status bar color
        GlobalContents.setStatusBarColor(this);

        if (savedInstanceState != null) {
            uri = savedInstanceState.getString("uri");
        } else {
            uri = getIntent().getStringExtra("uri");
        }

        if (uri == null || uri.equals("")) {
            finish();
        } else {
            Log.d("Video", uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }

            player = (EasyVideoPlayer) findViewById(R.id.player);
            player.setCallback(this);

            // A non-null result is the local path that onFileDownloaded stored for this address,
            // so a video already downloaded plays from disk.
            String cache = ContentHelper.getKey(this, uri);
            if (cache != null) {
                uri = cache;
            }

            // Remote sources are parsed as URIs; any other value is taken as a file system path.
            if (uri.contains("http")) {
                player.setSource(Uri.parse(uri));
            } else {
                player.setSource(Uri.fromFile(new File(uri)));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("uri", uri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Download events are received only while the activity is in the foreground.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Playback pauses whenever the screen leaves the foreground.
        player.pause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {

    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        Log.d("onError", String.valueOf(e.getMessage()));
        e.printStackTrace();

        // Remote source failed: download it to play locally
        if (uri.contains("http")) {
            checkPermissionAndDownloadFile();
        } else {
            // A local file that fails to play has no fallback, so the screen closes.
            finish();
        }
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {

    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {

    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {

    }

    // BUS
    // ===

    @Subscribe
    public void onFileDownloaded(FileService.FileDownloadedEvent event) {
        Log.d("Video", "onFileDownloaded()");

        // Frees the current player before the replacement activity starts playing the file.
        if (player != null) {
            player.reset();
            player.release();
        }

        // uri still holds the remote address here, so a later launch with it resolves straight to
        // event.absPath.
        ContentHelper.setKey(this, uri, event.absPath);

        // Relaunches this activity with the local path and finishes the current one, so playback
        // restarts from the file.
        Intent intent = new Intent(this, FullScreenVideoActivity.class);
        intent.putExtra("uri", event.absPath);
        startActivity(intent);

        finish();
    }

    @Subscribe
    public void onFileDownloadError(FileService.FileDownloadErrorEvent event) {
        Log.d("Video", "onFileDownloadError()");

        // Any download error shows a network toast and closes the player.
        ToastHelper.make(R.string.toastNetworkError, this);

        finish();
    }

    @Subscribe
    public void onFileDownloadCanceled(FileService.FileDownloadCanceledEvent event) {
        Log.d("Video", "onFileDownloadCanceled()");

        finish();
    }

    public void checkPermissionAndDownloadFile() {

        // Check permissions
        final PermissionsManager permissionsManager = this.getPermissionManager();
        final PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(REQ_DOWNLOAD);

        final String[] permissionsNeeded = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Callbacks are registered once per manager under REQ_DOWNLOAD, and later calls reuse
        // them.
        if (permissionCallbacks == null) {

            permissionsManager.registerPermissionCallbacks(REQ_DOWNLOAD, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    // The already-granted and newly-granted paths both start the download.
                    doDownloadVideo();
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    doDownloadVideo();
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    // On denial, shows the storage rationale on the player view and closes the
                    // screen.
                    SnackbarHelper.make(player, R.string.access_storage_rationale);
                    finish();
                }
            });
        }

        // Checks WRITE_EXTERNAL_STORAGE under REQ_DOWNLOAD; the outcome arrives through the
        // callbacks registered above.
        permissionsManager.doCheckForPermissions(this, REQ_DOWNLOAD, R.string.access_storage_take_picture_rationale, permissionsNeeded);
    }

    public void doDownloadVideo() {
        // Names the file with the current epoch milliseconds plus .mp4 and passes the source
        // address and this activity; the result comes back through the subscribe methods.
        EventBus.getDefault().post(new FileService.FileDownloadWithDialogEvent(uri, String.valueOf(new Date().getTime()) + ".mp4", this));
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system result so the manager can dispatch it to the callbacks for that
        // request code.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
