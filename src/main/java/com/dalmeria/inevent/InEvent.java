/*
 * Application subclass that, once per process start, builds one instance of each data service,
 * registers them and itself on the default EventBus, and schedules the background upload of
 * pending API events. Every service gets the same bus and the application when it is built, so all
 * of them can post and receive events as soon as onCreate returns. The application listens for two
 * bus events itself. An UnauthorizedEvent signs the user out and restarts at MainActivity. A
 * ShareIntentEvent either shares an image through a temporary file or offers text to a short list
 * of matching apps. Registration must follow instantiateServices, because EventBus.register throws
 * on a null subscriber.
 */
package com.dalmeria.inevent;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.offlinesync.UploadIntentHelper;
import com.dalmeria.inevent.service.AdvertisementService;
import com.dalmeria.inevent.service.ApplicationSubscribers;
import com.dalmeria.inevent.service.ChatService;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.CommentService;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventBeaconService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.GamingService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.LinkedInService;
import com.dalmeria.inevent.service.LodgingService;
import com.dalmeria.inevent.service.MaterialsService;
import com.dalmeria.inevent.service.NotificationService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.PhotoService;
import com.dalmeria.inevent.service.QuestionService;
import com.dalmeria.inevent.service.QuizService;
import com.dalmeria.inevent.service.SignInService;
import com.dalmeria.inevent.service.SpeakerService;
import com.dalmeria.inevent.service.SponsorService;
import com.dalmeria.inevent.service.TrackingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InEvent extends Application {

	public CompanyService companyService;

	/**
	 * Created in onCreate only after every service and the application are registered, with the
	 * application passed in; it is held only in this field.
	 */
	private ApplicationSubscribers applicationSubscribers;

	public EventService eventService;

	private FeedbackService feedbackService;

    private PersonService personService;

	private LectureService lectureService;

	private FeedService feedService;

	private FileService fileService;

	private SpeakerService speakerService;

	private TrackingService trackingService;

	private NotificationService notificationService;

	private AdvertisementService advertisementService;

	private QuizService quizService;

	private LinkService linkService;

	private SponsorService sponsorService;

	private SignInService signInService;

	private CheckInOutService checkInOutService;

    private LodgingService lodgingService;

	private EventBeaconService eventBeaconService;

	private LinkedInService linkedInService;

    private GamingService gamingService;

	private PhotoService photoService;

    private ChatService chatService;

	private CommentService commentService;

	private UploadIntentHelper uploadIntentHelper;

	private MaterialsService materialsService;

	private QuestionService questionService;

	private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

	public static final boolean release = true;

	/**
	 * Marker event with no payload; posting it on the default bus makes onUnauthorizedAccess run
	 * on the main thread.
	 */
	public static class UnauthorizedEvent {

	}

	/**
	 * Share request sent over the bus. A non-null picture selects the image path, otherwise text
	 * is offered. A null context makes the handler ignore the event entirely.
	 */
	public static class ShareIntentEvent {

		public String text = null;
		public String picture = null;
		public Context context = null;

		public ShareIntentEvent(String text, String picture, Context context) {
			this.text = text;
			this.picture = picture;
			this.context = context;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// ORMLite logging is set to ERROR before any service is built, so DAO and table setup done
		// later stays quiet.
		System.setProperty("com.j256.ormlite.logger.level", "ERROR");
		System.setProperty("log.tag.ORMLite", "ERROR");
		System.setProperty("log.tag.DaoManager", "ERROR");
		System.setProperty("log.tag.TableUtils", "ERROR");
		System.setProperty("com.j256.ormlite.logger.file", "log.out");

		EventBus mBus = EventBus.getDefault();

		// Services must exist before the register calls below, since each register call needs a
		// non-null subscriber.
		instantiateServices(mBus);

		// Each service is registered so its @Subscribe methods receive events posted on the shared
		// default bus; TrackingService is built without the bus but is still registered here.
		mBus.register(this.trackingService);
		mBus.register(this.eventService);
		mBus.register(this.lectureService);
		mBus.register(this.personService);
		mBus.register(this.companyService);
		mBus.register(this.feedService);
		mBus.register(this.fileService);
		mBus.register(this.speakerService);
		mBus.register(this.notificationService);
		mBus.register(this.advertisementService);
		mBus.register(this.quizService);
		mBus.register(this.linkService);
		mBus.register(this.sponsorService);
		mBus.register(this.signInService);
		mBus.register(this.checkInOutService);
        mBus.register(this.lodgingService);
		mBus.register(this.feedbackService);
		mBus.register(this.eventBeaconService);
		mBus.register(this.linkedInService);
        mBus.register(this.gamingService);
		mBus.register(this.photoService);
		mBus.register(this.chatService);
		mBus.register(this.commentService);
		mBus.register(this.materialsService);
		mBus.register(this.questionService);

		// Registering the application itself activates its handlers for UnauthorizedEvent and
		// ShareIntentEvent.
		mBus.register(this);

		applicationSubscribers = new ApplicationSubscribers(this);

		//
		// schedule the upload of pending API events to the backend
		//

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// The helper gets the alarm service and the application context, then schedules the
		// pending-upload run; this repeats on every process start.
		uploadIntentHelper = new UploadIntentHelper(alarmManager, this.getApplicationContext());
		uploadIntentHelper.schedulleUpload();
	}

	/**
	 * Creates one instance of each service with the shared bus and this application;
	 * LinkedInService takes only the bus and TrackingService only the application. Calling it
	 * again replaces the fields but does not unregister the earlier instances from the bus.
	 */
	public void instantiateServices(EventBus mBus) {
		this.trackingService = new TrackingService(this);
		this.eventService = new EventService(mBus, this);
		this.lectureService = new LectureService(mBus, this);
		this.personService = new PersonService(mBus, this);
		this.companyService = new CompanyService(mBus, this);
		this.feedService = new FeedService(mBus, this);
		this.fileService = new FileService(mBus, this);
		this.speakerService = new SpeakerService(mBus, this);
		this.notificationService = new NotificationService(mBus, this);
		this.advertisementService = new AdvertisementService(mBus, this);
		this.quizService = new QuizService(mBus, this);
		this.linkService = new LinkService(mBus, this);
		this.sponsorService = new SponsorService(mBus, this);
		this.signInService = new SignInService(mBus, this);
		this.checkInOutService = new CheckInOutService(mBus, this);
        this.lodgingService = new LodgingService(mBus, this);
		this.feedbackService = new FeedbackService(mBus, this);
		this.linkedInService = new LinkedInService(mBus);
		this.eventBeaconService = new EventBeaconService(mBus, this);
        this.gamingService = new GamingService(mBus, this);
		this.photoService = new PhotoService(mBus, this);
		this.chatService = new ChatService(mBus, this);
		this.commentService = new CommentService(mBus, this);
		this.materialsService = new MaterialsService(mBus, this);
		this.questionService = new QuestionService(mBus, this);
	}

	/**
	 * Runs on the main thread for every UnauthorizedEvent; any exception from signOut is
	 * swallowed, so the restart below always happens.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUnauthorizedAccess(UnauthorizedEvent event) {
		try {
            GlobalContents.signOut(this);
		} catch (Exception e) {}

		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TASK together with NEW_TASK drops the current back stack and leaves MainActivity
		// as the only screen; NEW_TASK is also required because the start comes from the
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * True while an image share is being prepared in the background, and cleared in onPostExecute;
	 * while it is set, new share events are dropped, not queued. It is only read and written on
	 * the main thread.
	 */
	private boolean lock = false;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onShareIntent(final ShareIntentEvent ev) {

		// The event is skipped when an image share is already running or when there is no context
		// to launch the chooser from.
		if (!lock && ev.context != null) {

			if (ev.picture != null) {

				// The lock is taken before the task starts, so a second request during the image
				// fetch is ignored.
				lock = true;

				new AsyncTask<String, String, String> () {

					// Built in the background and read in onPostExecute; a null value there means
					// no chooser is shown.
					private Intent intent;

					@Override
					protected String doInBackground(String... strings) {

						try {
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("image/jpeg");

							GlobalContents contents = GlobalContents.getGlobalContents(ev.context);
							// The bitmap for the picture reference comes from the GlobalContents
							// image loader; a null result clears the intent so nothing is shared.
							Bitmap photoBmp = contents.getImageLoader(ev.picture).get();

							if (photoBmp == null) {
								intent = null;
								return null;
							}

							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							// The bitmap is encoded as JPEG at quality 100 into memory, then
							// written to the file.
							photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

							// The file name is fixed, so each image share overwrites the previous
							// temporary image. It lies in the app's external files folder, which
							// the FileProvider shares.
							File f = new File(getExternalFilesDir(null), "temporary_file.jpg");
							f.createNewFile();

							FileOutputStream fo = new FileOutputStream(f);
							try {
								fo.write(bytes.toByteArray());
							} finally {
								fo.close();
							}

							// Attaches the image file to the send intent as EXTRA_STREAM.
							intent.putExtra(Intent.EXTRA_STREAM, TakePhotoOrPickImageHelper.getUri(InEvent.this, f));
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} catch (IOException e) { e.printStackTrace(); intent = null; return null; }

						return null;
					}

					@Override
					protected void onPostExecute(String s) {
						super.onPostExecute(s);
						// The lock is released before the chooser starts, so an exception while
						// launching cannot leave sharing blocked.
						lock = false;
						try {
							if (intent != null) {
								// The chooser starts from the event's context, titled with the
								// action_share string.
								ev.context.startActivity(Intent.createChooser(intent, InEvent.this.getString(R.string.action_share)));
							}
						} catch (Exception ignore) { ignore.printStackTrace(); }
					}

				}.execute();

			} else {
				// Text path: builds one text/plain intent per installed app whose package name
				// matches one of three fixed patterns, and collects these intents for a single
				// chooser.
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("image/jpeg");
				// Candidates come from a query with an image/jpeg probe intent, so only apps that
				// accept image sends are considered. An empty result does nothing at all, not even
				// the toast below.
				List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
				int count = 0;
				if (!resInfo.isEmpty()) {
					for (ResolveInfo resolveInfo : resInfo) {
						String packageName = resolveInfo.activityInfo.packageName;
						Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
						// NEW_TASK allows the chosen intent to start from a non-activity context.
						targetedShareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						targetedShareIntent.setType("text/plain");
						if (packageName.contains("facebook")) {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, ev.text);
						} else if (packageName.startsWith("com.twitter.android")) {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, ev.text);
						} else if (packageName.contains("whatsapp")) {
							targetedShareIntent.putExtra(Intent.EXTRA_TEXT, ev.text);
						} else {
							// Packages matching none of the patterns get no intent and are not
							// counted.
							continue;
						}
						// Pinning the package makes each chooser entry open that app directly.
						targetedShareIntent.setPackage(packageName);
						targetedShareIntents.add(targetedShareIntent);
						count++;
					}

					// count equals the list size here, so zero means no matching app was found.
					if (count == 0) {
						ToastHelper.make(R.string.toastNoAppToShare, ev.context);
					} else {
						/**
						 * Remove the first element and use it as the
						 * target of Intent.createChooser(), the remaining
						 * intents become the initial intents.
						 */
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
								getString(R.string.action_share));
						// Example: three matching apps give a chooser whose main target is the
						// first intent, with the other two added as initial intents.
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
						ev.context.startActivity(chooserIntent);
					}
				}
			}
		}
	}
}
