package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalmeria.inevent.content.Person;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Writing a post and opening its media: FeedNewActivity, FeedNewFragment, TakePhotoOrPickImageHelper. */
public class FeedNewTest extends AppTest {

    private Person ana;

    @Before
    public void signIn() throws Exception {
        FeedSession.freshBackend();
        ana = FeedSession.signIn("ana@example.com", "ana123", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** The feed's button opens the form; the post is sent and the feed reloads with it. */
    @Test
    public void textPostAppearsInTheFeed() throws Exception {
        FeedActivity feed = start(FeedActivity.class, new Intent());
        RecyclerView list = FeedTest.list(feed);
        click(feed, R.id.fab);
        Intent form = shadowOf(feed).getNextStartedActivity();
        FeedNewActivity post = start(FeedNewActivity.class, form);
        type(post, R.id.editText, "Hello from row three");
        shadowOf(post).clickMenuItem(R.id.action_create);
        waitFor("posted", post::isFinishing);
        shadowOf(feed).receiveResult(form, Activity.RESULT_CANCELED, null);
        waitFor("reloaded", () -> list.getAdapter().getItemCount() == 5);
        assertEquals("Hello from row three", FeedTest.texts(list).get(1));
    }

    /** A post needs five characters. */
    @Test
    public void shortTextIsNotPosted() throws Exception {
        FeedNewActivity post = start(FeedNewActivity.class, new Intent());
        type(post, R.id.editText, "Hey!");
        shadowOf(post).clickMenuItem(R.id.action_create);
        assertNotNull(((TextView) post.findViewById(R.id.editText)).getError());
        assertFalse(post.isFinishing());
        assertEquals(4, FeedSession.list("feed.find&eventID=1&tokenID=" + ana.getTokenID(), null).size());
    }

    /** Picture: the camera's photo goes to the crop screen, is uploaded, posted, opens full screen and is shared through the app's FileProvider. */
    @Test
    public void picturePostOpensFullScreen() throws Exception {
        ActivityController<FeedNewActivity> form = Robolectric.buildActivity(FeedNewActivity.class, new Intent()).setup();
        FeedNewActivity post = form.get();
        click(post, R.id.buttonPicture);
        Intent chooser = shadowOf(post).getNextStartedActivity();
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(post).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent crop = shadowOf(post).getNextStartedActivity();
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        FeedSession.picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(post).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(View.VISIBLE, post.findViewById(R.id.picture).getVisibility());
        type(post, R.id.editText, "The stage before the keynote");
        shadowOf(post).clickMenuItem(R.id.action_create);
        FeedSession.confirm();
        assertTrue(post.isFinishing());
        form.pause().stop().destroy();
        JsonObject created = waitForPost("The stage before the keynote");

        Activity shown = openMedia();
        assertEquals(FullScreenSinglePhotoActivity.class, shown.getClass());
        assertEquals(created.get("picture").getAsString(), shown.getIntent().getStringExtra("photoUrl"));
        ImageView image = (ImageView) shown.findViewById(R.id.imageView);
        waitFor("picture", FeedSession.ticking(() -> image.getDrawable() != null));

        FeedActivity feed = start(FeedActivity.class, new Intent());
        FeedSession.touch(FeedTest.row(FeedTest.list(feed), 1).findViewById(R.id.share));
        waitFor("share", FeedSession.ticking(() -> shadowOf(feed).peekNextStartedActivity() != null));
        Intent shared = shadowOf(feed).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** The picture cropped is the one just taken, though the form was recreated meanwhile, and then each one picked. */
    @Test
    public void eachPictureTakenOrPickedIsCropped() throws Exception {
        ActivityController<FeedNewActivity> form = Robolectric.buildActivity(FeedNewActivity.class, new Intent()).setup();
        click(form.get(), R.id.buttonPicture);
        Intent chooser = shadowOf(form.get()).getNextStartedActivity();
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        form.recreate();
        shadowOf(form.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(form.get()).getNextStartedActivity().getData());

        for (String name : new String[] {"first.png", "second.png"}) {
            click(form.get(), R.id.buttonPicture);
            chooser = shadowOf(form.get()).getNextStartedActivity();
            Uri picked = Uri.fromFile(FeedSession.picture(new File(form.get().getCacheDir(), name)));
            shadowOf(form.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals(picked, shadowOf(form.get()).getNextStartedActivity().getData());
        }
    }

    /** Video: a video picked from the gallery is uploaded, posted and plays full screen. */
    @Test
    public void videoPostPlaysFullScreen() throws Exception {
        ActivityController<FeedNewActivity> form = Robolectric.buildActivity(FeedNewActivity.class, new Intent()).setup();
        FeedNewActivity post = form.get();
        click(post, R.id.buttonVideo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(post).getNextStartedActivity();
        File clip = new File(post.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write("not really a movie".getBytes("UTF-8"));
        }
        shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertEquals(View.VISIBLE, post.findViewById(R.id.video).getVisibility());
        type(post, R.id.editText, "Our band on stage");
        shadowOf(post).clickMenuItem(R.id.action_create);
        FeedSession.confirm();
        form.pause().stop().destroy();
        JsonObject created = waitForPost("Our band on stage");
        assertFalse(created.get("picture").getAsString().isEmpty());

        Activity shown = openMedia();
        assertEquals(FullScreenVideoActivity.class, shown.getClass());
        String video = created.get("video").getAsString();
        assertEquals(video, shown.getIntent().getStringExtra("uri"));
        VideoView player = (VideoView) ((android.view.ViewGroup) shown.findViewById(R.id.player)).getChildAt(0);
        assertEquals(video, shadowOf(player).getVideoURIString());
    }

    /** The caller's newest post once the backend has it. */
    private JsonObject waitForPost(String text) {
        JsonObject[] found = new JsonObject[1];
        waitFor("post " + text, () -> {
            for (JsonElement p : FeedSession.list("feed.find&eventID=1&tokenID=" + ana.getTokenID(), null))
                if (p.getAsJsonObject().get("text").getAsString().equals(text))
                    found[0] = p.getAsJsonObject();
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the media of the newest post in the feed and starts the screen that it opens. */
    private Activity openMedia() throws Exception {
        FeedActivity feed = start(FeedActivity.class, new Intent());
        View row = FeedTest.row(FeedTest.list(feed), 1);
        row.findViewById(R.id.picture).performClick();
        return follow(feed);
    }
}
