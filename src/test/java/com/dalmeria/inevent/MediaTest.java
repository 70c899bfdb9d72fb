package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Person;
import com.felipecsl.gifimageview.library.GifImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Photos and media: PhotoActivity, PhotoFragment, the full-screen photo and video screens. */
public class MediaTest extends AppTest {

    /** The smallest GIF: one white pixel. */
    private static final String GIF = "R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

    private Person staff;

    @Before
    public void signIn() throws Exception {
        FeedSession.freshBackend();
        staff = FeedSession.signIn("staff@example.com", "staff123", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Upload: staff pick a picture, crop it, and it joins the event's gallery. Attendees have no upload. */
    @Test
    public void staffUploadAPhotoToTheGallery() throws Exception {
        PhotoActivity photos = start(PhotoActivity.class, new Intent());
        RecyclerView grid = (RecyclerView) photos.findViewById(R.id.gridview);
        shadowOf(photos).clickMenuItem(R.id.action_file_upload);
        Intent chooser = shadowOf(photos).getNextStartedActivity();
        File picked = FeedSession.picture(new File(photos.getCacheDir(), "picked.png"));
        shadowOf(photos).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(photos).getNextStartedActivity();
        assertEquals(Uri.fromFile(picked), crop.getData());
        FeedSession.picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(photos).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitFor("photo in the gallery", () -> grid.getAdapter().getItemCount() == 1);
        assertEquals(1, FeedSession.list("photo.find&eventID=1&tokenID=" + staff.getTokenID(), null).size());

        FeedSession.signIn("ana@example.com", "ana123", 1);
        PhotoActivity attendee = start(PhotoActivity.class, new Intent());
        assertNull(shadowOf(attendee).getOptionsMenu().findItem(R.id.action_file_upload));
    }

    /** View: a photo of the grid opens full screen, where it is downloaded or shared. */
    @Test
    public void galleryPhotoDownloadsAndShares() throws Exception {
        String url = upload("stage.png", android.util.Base64.encodeToString(
                Files.readAllBytes(FeedSession.picture(File.createTempFile("stage", ".png")).toPath()), android.util.Base64.NO_WRAP));
        FeedSession.list("photo.create&eventID=1&tokenID=" + staff.getTokenID(), "url=" + url);
        PhotoActivity photos = start(PhotoActivity.class, new Intent());
        RecyclerView grid = (RecyclerView) photos.findViewById(R.id.gridview);
        waitFor("photo", () -> grid.getAdapter().getItemCount() == 1);
        FeedTest.row(grid, 0).performClick();
        Activity full = follow(photos);
        full.findViewById(R.id.actionDownload).performClick();
        assertEquals(url, lastDownload());
        full.findViewById(R.id.actionShare).performClick();
        waitFor("share", () -> shadowOf(full).peekNextStartedActivity() != null);
        Intent shared = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** One picture shows zoomable, each download takes the picture shown, and it is shared through the app's FileProvider. */
    @Test
    public void singlePictureShowsAndDownloads() throws Exception {
        for (String name : new String[] {"first.png", "second.png"}) {
            String url = upload(name, android.util.Base64.encodeToString(
                    Files.readAllBytes(FeedSession.picture(File.createTempFile("pic", ".png")).toPath()), android.util.Base64.NO_WRAP));
            Activity shown = start(FullScreenSinglePhotoActivity.class, new Intent().putExtra("photoUrl", url));
            ImageView image = (ImageView) shown.findViewById(R.id.imageView);
            waitFor("picture", FeedSession.ticking(() -> image.getDrawable() != null));
            shown.findViewById(R.id.actionDownload).performClick();
            assertEquals(url, lastDownload());
            shown.findViewById(R.id.actionShare).performClick();
            waitFor("share", () -> shadowOf(shown).peekNextStartedActivity() != null);
            Intent shared = shadowOf(shown).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("content", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        }
    }

    /** A GIF is fetched as bytes and shown in the GIF view; a QR code is drawn from its text. */
    @Test
    public void gifAndQrCodeShow() throws Exception {
        Activity gif = start(FullScreenSinglePhotoActivity.class, new Intent().putExtra("photoUrl", upload("wave.gif", GIF)));
        GifImageView view = (GifImageView) gif.findViewById(R.id.pictureGif);
        waitFor("gif", () -> view.getGifWidth() == 1);
        assertEquals(View.GONE, gif.findViewById(R.id.imageView).getVisibility());

        Activity qr = start(FullScreenSinglePhotoActivity.class, new Intent()
                .putExtra("photoUrl", "person-1").putExtra("display", true).putExtra("forQrCode", true));
        assertNotNull(((ImageView) qr.findViewById(R.id.picture)).getDrawable());
    }

    /** A video streams; when streaming fails it is downloaded once and plays from the file. */
    @Test
    public void videoDownloadsWhenStreamingFails() throws Exception {
        String url = upload("talk.mp4", android.util.Base64.encodeToString("frames".getBytes("UTF-8"), android.util.Base64.NO_WRAP));
        FullScreenVideoActivity video = start(FullScreenVideoActivity.class, new Intent().putExtra("uri", url));
        VideoView player = player(video);
        assertEquals(url, shadowOf(player).getVideoURIString());
        shadowOf(player).getOnErrorListener().onError(null, 1, 0);
        waitFor("download", () -> shadowOf(video).peekNextStartedActivity() != null);
        String local = shadowOf(video).getNextStartedActivity().getStringExtra("uri");
        assertEquals("frames", new String(Files.readAllBytes(new File(local).toPath()), "UTF-8"));
        assertEquals(local, ContentHelper.getKey(video, url));

        VideoView again = player(start(FullScreenVideoActivity.class, new Intent().putExtra("uri", url)));
        assertEquals(Uri.fromFile(new File(local)).toString(), shadowOf(again).getVideoURIString());
    }

    /** Stores a file on the backend as the old-style upload does; answers its url. */
    private String upload(String name, String base64) throws Exception {
        return FeedSession.list("file.create&name=" + name + "&tokenID=" + staff.getTokenID(),
                "file=" + java.net.URLEncoder.encode(base64, "UTF-8")).get(0).getAsJsonObject().get("url").getAsString();
    }

    private static String lastDownload() {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        int count = shadowOf(dm).getRequestCount();
        assertTrue(count > 0);
        return shadowOf(shadowOf(dm).getRequest(count - 1)).getUri().toString();
    }

    private static VideoView player(Activity video) {
        return (VideoView) ((ViewGroup) video.findViewById(R.id.player)).getChildAt(0);
    }
}
