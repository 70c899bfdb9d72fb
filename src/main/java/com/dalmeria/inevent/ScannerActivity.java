/*
 * Runs a scanner screen that reads attendee QR codes through the camera or NFC tags, and acts on
 * the scanned person according to the mode in type. It can return the code to the caller, record a
 * sponsor lead with a star rating, check people in or out of the event or an activity, or sign in
 * from a QR code. A camera code goes through QrCodeScannerHelper, then handleResult, then the
 * helper's verification callbacks, and ends in onQrCodeVerified. NFC tags arrive through
 * foreground dispatch in onNewIntent and then resolveIntent and verifyNFC. Server calls are posted
 * on the EventBus, and their replies come back to the @Subscribe methods. Those methods share
 * type, checkedIn, nfcEnabled, lastScannedQrCode and the progress dialog with the rest of the
 * class.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.helper.Codes;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.CheckInOutService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SponsorService;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScannerActivity extends ToolbarActivity implements ActionPermission {

    /** Tag for logging */
    public static final String TAG = "ScannerActivity";

    /**
     * Request code under which the camera permission callbacks are registered and checked in
     * onResume; the results come back through onRequestPermissionsResult.
     */
    public static final int QRCODE_REQ_CODE = 0x0;

    private GlobalContents globalContents;
    private Person user;
    private Event event;
    private Lecture lecture;
    private Handler handler;

    private ProgressDialog progressDialog;

    private ZBarScannerView mScannerView;
    private QrCodeScannerHelper.ScannerListener mScannerListener;
    /**
     * The code last read from a QR code, with any underscore suffix stripped, or the QR code of a
     * person found by NFC; the sponsor path sends it as the lead's code.
     */
    private String lastScannedQrCode;
    private final PermissionsManager permissionsManager = new PermissionsManager();
    public QrCodeScannerHelper qrCodeScannerHelper;

    private int eventID;
    private int lastSource = -1;

    /**
     * When true, the camera stays off and the NFC panel is shown; every camera-resume callback in
     * the class checks it before restarting the camera.
     */
    private boolean nfcEnabled = false;
    /**
     * Read when the scanner helper is built in onResume, so onCreate must set it first; it is
     * false only for the two badge-print modes.
     */
    private boolean startWithRearCamera = false;

    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;
    private NdefMessage mNdefPushMessage;

    /**
     * Mode chosen by the caller; it decides the title, whether back is allowed, which requests
     * onCreate sends and what happens with each verified person.
     */
    private QrCodeScannerHelper.TYPE type = QrCodeScannerHelper.TYPE.GENERIC;

    /**
     * True between onResume and onPause; the delayed dialog-close task in handlePerson reads it,
     * so it refreshes the camera or NFC layout only while the screen is in front.
     */
    private boolean isScannerResumed = false;

    /**
     * Login waits for two replies, the person and the event; this flag marks the first success, so
     * the second one completes sign-in.
     */
    private boolean signInSuccess = false;
    /**
     * Set by the first reported failure, so the failure screen opens once even when several
     * handlers report an error.
     */
    private boolean signInFailed = false;
    private Event signInEvent = null;

    /**
     * Ids of people already checked in, held as string primitives; it stays null until the
     * server's first stats or check-in reply, and a null list lets everyone check in.
     */
    private JsonArray checkedIn;

    @Override
    public void onBackPressed() {
        // In the badge-print mode back press does nothing, so the screen is left only through a
        // result; in every other mode the finish uses a slide transition.
        if (type != QrCodeScannerHelper.TYPE.BADGE_PRINT) {
            super.onBackPressed();
            GlobalContents.slideTransitionFinish(this);
        }
    }

    public static class EventConnectPrinter {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item reports the click as handled; the switch and NFC items change state
        // but still return false.
        boolean returnValue = false;
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            returnValue = true;
        } else if (item.getItemId() == R.id.action_switch) {
            // The camera cannot be switched while NFC mode is on, since the camera is stopped
            // then.
            if (!nfcEnabled) {
                qrCodeScannerHelper.toggleCamera();
            }
        } else if (item.getItemId() == R.id.action_nfc) {
            // The checkbox state becomes the mode, and the camera preview is swapped for the NFC
            // panel or back.
            item.setChecked(!item.isChecked());
            nfcEnabled = item.isChecked();
            refreshNfcLayout();
        } else {
            returnValue = false;
        }
        return returnValue;
    }

    /**
     * Brings the screen in line with nfcEnabled: NFC on stops the camera and shows the NFC panel,
     * NFC off restarts the camera and hides the panel. handlePerson also calls it after each
     * confirmation dialog.
     */
    private void refreshNfcLayout() {
        if (nfcEnabled) {
            mScannerView.stopCamera();
            findViewById(R.id.layout_nfc).setVisibility(View.VISIBLE);
        } else {
            mScannerView.startCamera();
            findViewById(R.id.layout_nfc).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        mScannerView = (ZBarScannerView) findViewById(R.id.zBarScannerView);

        Log.d(TAG, "onCreate");
        // Null on devices without NFC; each later use checks for null first.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
        }
        // With FLAG_ACTIVITY_SINGLE_TOP, a tag read while this screen is in front is delivered to
        // onNewIntent instead of starting a second instance.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Text record pushed to other devices through enableForegroundNdefPush in onResume.
        mNdefPushMessage = new NdefMessage(new NdefRecord[] { NfcHelper.newTextRecord(
                "Message from NFC Reader :-)", Locale.ENGLISH, true) });

        // cache stuff
        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // After recreation, the ids and the mode come from the state written in
        // onSaveInstanceState; on first launch they come from the intent extras, defaulting to 0
        // for the event and -1 for the lecture.
        if (savedInstanceState != null) {
            eventID = savedInstanceState.getInt("eventID", 0);
        } else {
            eventID = getIntent().getIntExtra("eventID",0);
        }

        // Registered here so that replies to the requests posted later in onCreate can be
        // received; onPause unregisters and onResume registers again.
        EventBusHelper.register(EventBus.getDefault(), this);
        // Below API 16 only the full-screen window flag is used; from API 16 on, the status and
        // navigation bars are hidden through system UI flags.
        if (Build.VERSION.SDK_INT < 16) {
            //Setup full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status and navigation bars.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        int lectureID = -1;
        if (savedInstanceState != null) {
            lectureID = savedInstanceState.getInt("lectureID", -1);
            try {
				// Any failure to read or cast the saved mode falls back to GENERIC.
				type = (QrCodeScannerHelper.TYPE) savedInstanceState.getSerializable("type");
			} catch (Exception e) {
				type = QrCodeScannerHelper.TYPE.GENERIC;
			}
        } else {
            lectureID = getIntent().getExtras().getInt("lectureID", -1);
            try {
				// A missing extra gives null and a wrong type throws; both cases end in GENERIC.
				type = (QrCodeScannerHelper.TYPE) getIntent().getExtras().getSerializable("type");
				if (type == null) {
					type = QrCodeScannerHelper.TYPE.GENERIC;
				}
			} catch (Exception e) {
				type = QrCodeScannerHelper.TYPE.GENERIC;
			}
        }
		getSupportActionBar().setTitle(R.string.scanner);

        // Modes that look up attendees pre-load the people list in the background, only as often
        // as UpdateManager allows for this key; the reply arrives in onPeopleList.
        if (type != QrCodeScannerHelper.TYPE.GENERIC && type != QrCodeScannerHelper.TYPE.SPONSOR && type != QrCodeScannerHelper.TYPE.LOGIN
                && UpdateManager.shouldUpdate("networking/people-pre-cache", this, 120L)) {
            SnackbarHelper.make(mScannerView, R.string.snackbar_text_pre_cache_started);
            EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event,
                    null, 500000, 0, 0));
        }

		if (type != QrCodeScannerHelper.TYPE.BADGE_PRINT) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Activity check-in and check-out need the lecture row from the local database. If the id
		// is missing, the query fails or no row exists, the screen shows a toast and closes before
		// any title or camera setup.
		if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY || type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
			if (lectureID == -1) {
				ToastHelper.make(R.string.toastActivityInexistent, this);
				finish();
				return;
			}
			try {
				lecture = ContentHelper.getDbHelper(this).getLectureDao().queryForId(lectureID);
			} catch (SQLException e) {
				e.printStackTrace();
				ToastHelper.make(R.string.toastActivityInexistent, this);
				finish();
				return;
			}
			if (lecture == null) {
				ToastHelper.make(R.string.toastActivityInexistent, this);
				finish();
				return;
			}
			// Load quantity of people present at the beginning
			EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(user.getTokenID(), event.getEventID(), lectureID));
		}
		if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT) {
			getSupportActionBar().setTitle(R.string.title_check_in_at_event);
			// Load quantity of people present at the beginning
			EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(user.getTokenID(), event.getEventID()));
		} else if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {
			getSupportActionBar().setTitle(R.string.title_check_out_at_event);
			// Load quantity of people present at the beginning
			EventBus.getDefault().post(new CheckInOutService.LoadCheckInOutStats(user.getTokenID(), event.getEventID()));
		} else if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY) {
			getSupportActionBar().setTitle(String.format(getString(R.string.title_check_in_at_lecture), lecture.getName()));
		} else if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
			getSupportActionBar().setTitle(String.format(getString(R.string.title_check_out_at_lecture), lecture.getName()));
		} else if (type == QrCodeScannerHelper.TYPE.LOGIN) {
			getSupportActionBar().setTitle(R.string.SignIn);
		}

		// Badge printing starts without the rear camera; every other mode starts with it.
		if (type == QrCodeScannerHelper.TYPE.BADGE_PRINT || type == QrCodeScannerHelper.TYPE.BADGE_PRINT_EMAIL) {
			startWithRearCamera = false;
		} else {
			startWithRearCamera = true;
		}

        // Default result, so leaving without a scan still reports FOR_SCANNER_OK; later code
        // replaces it with the scanned code or with FOR_SCANNER_NOT_GRANTED.
        setResult(Codes.FOR_SCANNER_OK);

        // An NFC intent that launches the activity is handled here, once user, event and type
        // are read and the event bus is registered.
        resolveIntent(getIntent());
    }

    /**
     * Answers the pre-cache request from onCreate; the toast reports how many people came back, or
     * a failure when the body is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        String message = null;
        if (ev.response.body() != null) {
            message = String.format(getString(R.string.snackbar_text_pre_cache_finished), ev.response.body().size());
            ToastHelper.make(message, this);
        } else {
            ToastHelper.make(R.string.snackbar_text_pre_cache_failed, this);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("type", type);
		outState.putInt("eventID", eventID);
		// lectureID is stored only when a lecture was loaded, so a restore in any other mode reads
		// the default -1.
		if (lecture != null) {
			outState.putInt("lectureID", lecture.getActivityID());
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        isScannerResumed = true;

        // Builds a fresh scanner helper on every resume, with the current listener and camera
        // choice; onPause relies on the helper existing.
        configureQrCodeScannerHelper();
        if (mNfcAdapter != null) {
            // Null filters and tech lists send every tag to this screen while it is in front,
            // through the pending intent, to onNewIntent.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
            mNfcAdapter.enableForegroundNdefPush(this, mNdefPushMessage);
        }

        PermissionsManager permissionsManager = getPermissionManager();
        PermissionCallbacks permissionCallbacks = permissionsManager.getPermissionCallbacks(QRCODE_REQ_CODE);
        String[] permissionsNeeded = { Manifest.permission.CAMERA };
        // The callbacks are registered once per manager and reused on later resumes. The check
        // below then starts the camera, unless NFC mode is on; on denial it closes the screen with
        // FOR_SCANNER_NOT_GRANTED.
        if (permissionCallbacks == null) {
            permissionsManager.registerPermissionCallbacks(QRCODE_REQ_CODE, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    Log.d(TAG, "onPermissionsAlreadyGranted");
                    if (!nfcEnabled) {
                        qrCodeScannerHelper.startCamera();
                    }
                }
                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    Log.d(TAG, "onPermissionsGranted");
                    if (!nfcEnabled) {
                        qrCodeScannerHelper.startCamera();
                    }
                }
                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    setResult(Codes.FOR_SCANNER_NOT_GRANTED);
                    finish();
                }
            });
        }
        permissionsManager.doCheckForPermissions(this, QRCODE_REQ_CODE, R.string.access_storage_take_picture_rationale, permissionsNeeded);

        // Ensuring the lead qualify layout is hidden
        View layoutLeadQualify = findViewById(R.id.layoutLeadQualify);
        if (layoutLeadQualify != null) {
            layoutLeadQualify.setVisibility(View.GONE);
        }
        
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
		super.onPause();
        isScannerResumed = false;
        // Stops the camera while the screen is hidden; events posted in that time are not
        // delivered, because the bus registration is dropped here as well.
        qrCodeScannerHelper.stopCamera();
        EventBusHelper.unregister(EventBus.getDefault(), this);
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableForegroundNdefPush(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onDestroy();
    }

    /**
     * Only the three NFC discovery actions are handled; any other intent, such as a normal launch,
     * is ignored. The tag id read through NfcHelper is then matched against people in verifyNFC.
     */
    private void resolveIntent(Intent intent) {
        Log.d(TAG, "resolveIntent");
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String tagId = NfcHelper.getId(tag);

            verifyNFC(tagId);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Storing the new intent makes getIntent return the latest tag intent.
        setIntent(intent);
        resolveIntent(intent);
    }


    /**
     * Handles each decoded camera code; the scanner listener built in configureQrCodeScannerHelper
     * calls it.
     */
    public void handleResult(String contents) {
        // A sign-in code carries the person, the token and the event as query parameters.
        if (type == QrCodeScannerHelper.TYPE.LOGIN) {
            // For example, a code carrying "ln=12&tk=abc&eid=7" gives person 12, token "abc" and
            // event 7; a missing key gives null, which processSignInWithQrCode rejects.
            UrlQuerySanitizer code = new UrlQuerySanitizer(contents);
            processSignInWithQrCode(code.getValue("ln"), code.getValue("tk"), code.getValue("eid"));
            return;
        }

        // We will get here if we are reading a QR code
        String[] info = contents.split("_");
        // Codes with an underscore keep only the part before the first one: "abc_123" gives "abc",
        // while "abc" stays as it is. Java's split drops trailing empty parts, so "abc_" yields
        // one piece and is used whole.
        boolean oldQr = info.length > 1;
        if (oldQr) {
            lastScannedQrCode = info[0];
        } else {
            lastScannedQrCode = contents;
        }

        // The helper answers through the listener: verified locally, needs an API lookup by id or
        // by code, or failed.
        qrCodeScannerHelper.verifyQrCode(type, lastScannedQrCode);
    }

	/**
	 * Runs once a person is known, whether from a local lookup, the API or NFC. Person is null
	 * when displayInvalidQRCodeDialog runs in sponsor mode.
	 */
	private void onQrCodeVerified(@Nullable Person person) {
		switch (type) {
		case SPONSOR:
		case CHECK_IN_ACTIVITY:
		case CHECK_OUT_ACTIVITY:
		case CHECK_IN_EVENT:
		case CHECK_OUT_EVENT:
			handlePerson(person);
			break;
		// All other modes hand the person's code back to the caller in the "code" extra (null
		// without a person) and then close.
		default:
			String qrcode = null;
			if (person != null) {
				qrcode = person.getQrCode();
			}
			Intent result = new Intent();
			result.putExtra("code", qrcode);
			setResult(Codes.FOR_SCANNER_OK, result);
			// Finish our activity without delay
			finish();
			break;
		}
	}

    /**
     * Looks up the tag id in the local person table's "nfc" column and takes the first match.
     */
    private void verifyNFC(String id){
        Dao<Person, Integer> personDao;

        Person person = null;

        // If the DAO cannot be obtained, the tag is reported invalid and the screen closes.
        try {
            personDao = ContentHelper.getDbHelper(this).getPersonDao();
        } catch (SQLException e) {
            ToastHelper.make(R.string.snackbar_text_invalid_nfc, this);
            finish();
            return;
        }

        // A query error is treated like no match.
        try {
            List<Person> people = personDao.queryForEq("nfc", id);
            if (people != null && people.size() > 0) {
                person = people.get(0);
            }
        } catch (SQLException e) {
        }

        // Unknown tags go to the API, except in sponsor mode. There the lead is recorded with a
        // new Person whose id is 0, using the QR code that person holds.
        if (person == null && type != QrCodeScannerHelper.TYPE.SPONSOR)
            loadPersonWithNfc(id);
        else {
            if (person == null) {
                person = new Person();
                person.setPersonID(0);
            }
            lastScannedQrCode = person.getQrCode();
            onQrCodeVerified(person);
        }
    }

	/**
	 * Builds the confirmation dialog for the scan, runs the mode's action, shows the dialog and
	 * closes it after 2.5 seconds.
	 */
	private void handlePerson(Person person) {
		AlertDialog dialog = null;
		// A repeat check-in gets the "cannot check in twice" layout. For SPONSOR the type test
		// fails first, so isCheckInAllowed is never called with a null person.
		if ((type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT
				|| type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY)
				&& !isCheckInAllowed(person)) {
			View layout = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_cannot_checkin_twice, null, false);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_scanner_confirmation_person_title).setView(layout).setCancelable(false).setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!nfcEnabled) {
								qrCodeScannerHelper.resumeCamera();
							}
						}
					});
		} else {
			View layout = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_person, null, false);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_scanner_confirmation_person_title).setView(layout).setCancelable(false).setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).create();
		}

		// Each handler below attaches the dismiss listener that resumes the camera when NFC mode
		// is off.
		if (type == QrCodeScannerHelper.TYPE.SPONSOR) {

			handleForSponsor(person, lastScannedQrCode, dialog);

		} else {

			// An already checked-in person matches none of these branches, so no request is sent
			// and only the dialog above is shown.
			if (type == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT && isCheckInAllowed(person)) {

				handleForCheckInEvent(person, dialog);

			} else if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT) {

				handleForCheckOutEvent(person, dialog);

			} else if (type == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY && isCheckInAllowed(person)) {

				handleForCheckInActivity(person, dialog);

			} else if (type == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {

				handleForCheckOutActivity(person, dialog);

			}
		}
		if (dialog != null) {
			dialog.show();
		}
		final AlertDialog shownDialog = dialog;
		// The confirmation dialog closes on its own after 2.5 seconds, unless the activity is
		// finishing. While the screen is in front, the layout is then refreshed so the camera
		// restarts, or the NFC panel stays shown, to match the current mode.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (shownDialog != null && !isFinishing()) {
					shownDialog.dismiss();
				}
				if (isScannerResumed) {
					refreshNfcLayout();
				}
			}
		}, 2500);
	}

	/**
	 * Posts the lead at once with rating 0, then opens the rating panel, which posts the same lead
	 * again with the chosen rating.
	 */
	private void handleForSponsor(Person person, String qrCode, AlertDialog dialog) {
		EventBus.getDefault().post(new SponsorService.AddLeadEvent(user.getTokenID(),
				event.getEventID(), qrCode,
				String.valueOf(Person.FAVORITE_SOURCE.scanner), 0));
		updateLeadQualify(person, lastScannedQrCode);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!nfcEnabled) {
					qrCodeScannerHelper.resumeCamera();
				}
			}
		});
	}

	private void handleForCheckInEvent(Person person, AlertDialog dialog) {
		// The time is sent in whole seconds: 12345678 ms becomes "12345".
		EventBus.getDefault().post(new CheckInOutService.CheckInAtEventEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime()/1000)));
		if (checkedIn == null) {
			checkedIn = new JsonArray();
		}
		// The local list is updated right away, so a second scan of the same person is caught
		// before the server's next stats reply replaces the array. The ids are strings, as the
		// server sends them and isCheckInAllowed compares them.
		checkedIn.add(new JsonPrimitive(String.valueOf(person.getPersonID())));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!nfcEnabled) {
					qrCodeScannerHelper.resumeCamera();
				}
			}
		});
	}

	private void handleForCheckOutEvent(Person person, AlertDialog dialog) {
		EventBus.getDefault().post(new CheckInOutService.CheckOutAtEventEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime()/1000)));
		if (checkedIn == null) {
			checkedIn = new JsonArray();
		}
		// Removing the id lets the same person check in again before the server reply arrives;
		// removing an id that is not in the list changes nothing.
		checkedIn.remove(new JsonPrimitive(String.valueOf(person.getPersonID())));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!nfcEnabled) {
					qrCodeScannerHelper.resumeCamera();
				}
			}
		});
	}

	/**
	 * Activity check-in leaves the local list alone; the ids change only when the server's reply
	 * reaches onCheckInCheckOut.
	 */
	private void handleForCheckInActivity(Person person, AlertDialog dialog) {
		EventBus.getDefault().post(new CheckInOutService.CheckInAtActivityEvent(user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(), String.valueOf(new Date().getTime()/1000)));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!nfcEnabled) {
					qrCodeScannerHelper.resumeCamera();
				}
				
			}
		});
	}

	private void handleForCheckOutActivity(Person person, AlertDialog dialog) {
		EventBus.getDefault().post(new CheckInOutService.CheckOutAtActivityEvent(user.getTokenID(), event.getEventID(), lecture.getActivityID(), person.getPersonID(), String.valueOf(new Date().getTime()/1000)));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!nfcEnabled) {
					qrCodeScannerHelper.resumeCamera();
				}
				
			}
		});
	}

    /**
     * Fills in and shows the sponsor's rating panel for the scanned person.
     */
    private void updateLeadQualify(Person person, final String qrCode) {
        final View layoutLeadQualify = findViewById(R.id.layoutLeadQualify);
        Button btnDone = (Button) this.findViewById(R.id.btnDone);
        TextView txtRateHeader = (TextView) this.findViewById(R.id.txtRateHeader);
        TextView txtHeadline = (TextView) this.findViewById(R.id.txtHeadline);
        RatingBar ratingBar = (RatingBar) this.findViewById(R.id.ratingBar);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutLeadQualify.setVisibility(View.GONE);
            }
        });
        // The old listener is removed before the stars are reset to 0, so the reset does not make
        // the previous scan's listener post a lead.
        ratingBar.setOnRatingBarChangeListener(null);
        ratingBar.setRating(0);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Fractional ratings are cut down: 3.5 stars posts 3.
                EventBus.getDefault().post(new SponsorService.AddLeadEvent(user.getTokenID(),
                        event.getEventID(), qrCode,
                        String.valueOf(Person.FAVORITE_SOURCE.scanner), (int)rating));
                if (handler == null) {
                    handler = new Handler();
                }
                // The task runs twice. The first run, on the handler, posts itself again through
                // runOnUiThread with ui set; the second run hides the panel. Each rating change
                // queues its own hide 1.5 seconds later.
                handler.postDelayed(new Runnable() {
                    boolean ui = false;
                    @Override
                    public void run() {
                        if (!ui) {
                            ui = true;
                            ScannerActivity.this.runOnUiThread(this);
                        } else {
                            layoutLeadQualify.setVisibility(View.GONE);
                        }
                    }
                }, 1500);
            }
        });
        // A null person, as in sponsor mode for an unknown code, has no name and so gets the
        // offline texts.
        if (person == null) {
            person = new Person();
        }
        if (person.getName() == null || person.getName().equals("")) {
            txtRateHeader.setText(R.string.lead_qualifier_offline_title);
            txtHeadline.setText(R.string.lead_qualifier_offline_message);
        } else {
            txtRateHeader.setText(String.format(getString(R.string.rate_header),person.getName()));
            txtHeadline.setText(person.getHeadline());
        }
        layoutLeadQualify.setVisibility(View.VISIBLE);
    }

    /**
     * With ids ["17","42"], person 42 is refused and person 43 is allowed; a null list allows
     * everyone.
     */
    private boolean isCheckInAllowed(Person person) {
		// The ids are compared as string primitives, as the server sends them.
		return checkedIn == null || !checkedIn.contains(new JsonPrimitive(String.valueOf(person.getPersonID())));
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQualifyLeadEventError(SponsorService.QualifyLeadEventError ev) {
        ToastHelper.make(getString(R.string.error_on_qualify_lead), this);
    }

	/**
	 * Reply to a check-in or check-out; it carries the present count and the full id list, which
	 * replaces the local one.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCheckInCheckOut(CheckInOutService.CheckInOutSuccessEvent ev) {
		if (ev.jsonResponse != null) {
			int peoplePresent = ev.jsonResponse.self.get("present").getAsInt();
			checkedIn = ev.jsonResponse.self.get("ids").getAsJsonArray();
			switch (type) {
			case CHECK_IN_ACTIVITY:
			case CHECK_OUT_ACTIVITY:
				if (lecture != null) {
					// With an oversize of 100: 101 present shows an error, 95 a warning (100 <
					// 105), and 80 a success.
					if (lecture.getOversize() < peoplePresent) {
						SnackbarHelper.error(mScannerView, String.format(getString(R.string.snackbar_people_present), peoplePresent), Snackbar.LENGTH_INDEFINITE);
					} else if (lecture.getOversize() < peoplePresent + 10) {
						SnackbarHelper.warning(mScannerView, String.format(getString(R.string.snackbar_people_present), peoplePresent), Snackbar.LENGTH_INDEFINITE);
					} else {
						SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), peoplePresent), Snackbar.LENGTH_INDEFINITE);
					}
				} else {
					SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), peoplePresent), Snackbar.LENGTH_INDEFINITE);
				}
				break;
			case CHECK_IN_EVENT:
			case CHECK_OUT_EVENT:
				SnackbarHelper.success(mScannerView, String.format(getString(R.string.snackbar_people_present), peoplePresent), Snackbar.LENGTH_INDEFINITE);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Reply to the stats request from onCreate; a missing or malformed "ids" entry leaves the
	 * current list as it is.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCheckInOutStatsLoaded(CheckInOutService.CheckInOutStatsEvent ev) {
		if (ev.jsonResponse != null) {
			try {
				checkedIn = ev.jsonResponse.self.get("ids").getAsJsonArray();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Each of the three loaders shows a blocking progress dialog and posts a lookup, by person id,
	 * by NFC id or by QR code; onLoadPerson or onLoadPersonError then dismisses the dialog.
	 */
	private void loadPerson(int personID) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID));
	}

    private void loadPersonWithNfc(String id){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, null, "nfc", id));
    }

	private void loadPersonWithQrCode(String qrCode) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.progress_please_wait));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, null, "qrCode", qrCode));
	}

	/**
	 * Shares PersonEvent with onTokenVerified; this handler skips login mode, which that one
	 * handles.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadPerson(PersonService.PersonEvent ev) {
		if (type != QrCodeScannerHelper.TYPE.LOGIN) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (ev.response.body() == null) {
				displayInvalidQRCodeDialog();
			} else {
				Person person = ev.response.body();
				// The person is stored locally before it is acted on.
				person.saveToBD(this);

				onQrCodeVerified(person);
			}
		}
	}
	
	/**
	 * Also runs in login mode, alongside onTokenFailed. Sponsor mode turns a failed lookup into an
	 * unrated lead through displayInvalidQRCodeDialog; the other modes show a network error and
	 * resume the camera.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
			displayInvalidQRCodeDialog();
		} else {
			SnackbarHelper.error(mScannerView, R.string.snackbar_text_network_error);
			if (!nfcEnabled) {
				qrCodeScannerHelper.resumeCamera();
			}
		}
	}

	/**
	 * In sponsor mode an unknown code is still recorded as a lead, with a null person; the other
	 * modes show an invalid-code dialog that resumes the camera when it is closed.
	 */
	private void displayInvalidQRCodeDialog() {
		if (type == QrCodeScannerHelper.TYPE.SPONSOR) {
			onQrCodeVerified(null);
		} else {
			View layout = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);
			AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!nfcEnabled) {
								qrCodeScannerHelper.resumeCamera();
							}
						}
					});
			dialog.show();
		}
	}

	/**
	 * Checks the three values, builds a person and an event from them, and posts a person refresh
	 * and an event load together. The replies come to the four login handlers below.
	 */
	private void processSignInWithQrCode(String ln, String tk, String eid) {
		Person person;
		Event event;
		if (ln == null || tk == null || eid == null) {
            ToastHelper.make(R.string.toastNetworkError, this);
            this.finish();
            return;
        }
        int personID, eventID;
        try {
            // For example, "12" parses, while "12a" throws and closes the screen with a toast.
            personID = Integer.valueOf(ln);
            eventID = Integer.valueOf(eid);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.make(R.string.toastNetworkError, this);
            this.finish();
            return;
        }

        person = new Person();
        person.setPersonID(personID);
        person.setTokenID(tk);

        event = new Event();
        event.setEventID(eventID);

        EventBus.getDefault().post(new PersonService.RefreshPersonEvent(person, this));
        EventBus.getDefault().post(new EventService.LoadEvent(person, event));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
	}

	/**
	 * Either reply can arrive first: the first success sets signInSuccess and the second completes
	 * sign-in. A null body fails, unless a failure was already reported.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTokenVerified(PersonService.PersonEvent ev) {
		if (type == QrCodeScannerHelper.TYPE.LOGIN) {
			if (ev.response.body() == null) {
				if (!signInFailed) {
					signInFailed = true;
					signInWithQrCodeFailed();
				}
			} else {
				if (!signInSuccess) {
					signInSuccess = true;
				} else {
					signInWithQrCodeSuccess();
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventVerified(EventService.EventLoaded ev) {
		if (type == QrCodeScannerHelper.TYPE.LOGIN) {
			if (ev.response.body() == null) {
				if (!signInFailed) {
					signInFailed = true;
					signInWithQrCodeFailed();
				}
			} else {
				// Only this handler sets signInEvent, which signInWithQrCodeSuccess reads; the
				// event is stored locally before the flag check.
				signInEvent = ev.response.body();

				signInEvent.saveToBD(this);

				if (!signInSuccess) {
					signInSuccess = true;
				} else {
					signInWithQrCodeSuccess();
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTokenFailed(PersonService.PersonErrorEvent ev) {
		if (type == QrCodeScannerHelper.TYPE.LOGIN && !signInFailed) {
			signInFailed = true;
			signInWithQrCodeFailed();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventFailed(EventService.EventErrorEvent ev) {
		if (type == QrCodeScannerHelper.TYPE.LOGIN && !signInFailed) {
			signInFailed = true;
			signInWithQrCodeFailed();
		}
	}

	/**
	 * Opens enrollment for the signed-in event, passing its id and its filled flag, then closes.
	 */
	private void signInWithQrCodeSuccess() {
		if (type == QrCodeScannerHelper.TYPE.LOGIN) {
			progressDialog.dismiss();
			Log.d("SIGNIN","SUCCESS!!");
			Intent enrollment = new Intent(this, EventEnrollmentActivity.class);
			enrollment.putExtra("eventID", signInEvent.getEventID());
			enrollment.putExtra("filled", signInEvent.isFilled());
			startActivity(enrollment);
			finish();
		}
	}

	/**
	 * Returns to the sign-in screen and closes this one; the toast still shows after this screen
	 * has closed.
	 */
	private void signInWithQrCodeFailed() {
		if (type == QrCodeScannerHelper.TYPE.LOGIN) {
			progressDialog.dismiss();
			Log.d("SIGNIN","FAILED!!");
			Intent signIn = new Intent(this, SignInActivity.class);
			startActivity(signIn);
			finish();
			ToastHelper.make(R.string.invalid_qr_code, this);
		}
	}
	
	/**
	 * Maps the helper's callbacks to activity methods; the two onQrCodeVerificationNeedsApi
	 * overloads choose a lookup by person id or by QR code.
	 */
	private void configureQrCodeScannerHelper() {
		mScannerListener = new QrCodeScannerHelper.ScannerListener() {
			@Override
			public void onScannedQrCode(String contents) {	        		
				ScannerActivity.this.handleResult(contents);
			}
			@Override
			public void onQrCodeVerificationSuccess(Person person) {
				ScannerActivity.this.onQrCodeVerified(person);
			}
			@Override
			public void onQrCodeVerificationNeedsApi(Integer personID) {
				ScannerActivity.this.loadPerson(personID);
			}
			@Override
			public void onQrCodeVerificationNeedsApi(String qrCode) {
				ScannerActivity.this.loadPersonWithQrCode(qrCode);				
			}
			@Override
			public void onQrCodeVerificationFailed() {
				ScannerActivity.this.displayInvalidQRCodeDialog();				
			}
		};
		qrCodeScannerHelper = new QrCodeScannerHelper(mScannerView, mScannerListener, startWithRearCamera);
	}

	@Override
	public PermissionsManager getPermissionManager() {
		return permissionsManager;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Forwards the result so the manager can call the callbacks registered in onResume.
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.switch_camera, menu);
		// Keeps the NFC item checked when the menu is rebuilt while NFC mode is on.
		if (nfcEnabled) {
			menu.findItem(R.id.action_nfc).setChecked(nfcEnabled);
		}
		return super.onCreateOptionsMenu(menu);
	}
}
