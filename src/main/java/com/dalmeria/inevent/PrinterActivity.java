/*
 * Runs a kiosk badge-printing session: it connects to the Bluetooth printer handed over by the
 * launching screen and swaps among five screens (mode selector, camera scan, registration,
 * feedback form and person search). Every server request and most replies travel over the default
 * EventBus, so the activity must be registered on the bus for replies to arrive. For a walk-in,
 * registration data goes to the form, the submitted answers trigger enrolment, then feedback, then
 * printBadge. printBadge logs the print and posts a print job that PrinterHelper runs on a
 * background thread, and its status callbacks show dialogs that end in doOperateAfterJob choosing
 * the next screen. printedIDs, refreshed from the server every two minutes and extended locally,
 * blocks reprinting the same person.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.UpdateManager;
import com.dalmeria.inevent.fragment.PrinterCameraFragment;
import com.dalmeria.inevent.fragment.PrinterFormFragment;
import com.dalmeria.inevent.fragment.PrinterModeSelectorFragment;
import com.dalmeria.inevent.fragment.PrinterPersonSearchFragment;
import com.dalmeria.inevent.fragment.PrinterRegistrationFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.FeedbackService;
import com.dalmeria.inevent.service.PersonService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterActivity extends ToolbarActivity {

    public static final String TAG = "NPActivity";

    /* Screens */
    public enum Screen {
        /**
         * Each constant's toString() is also the fragment tag in loadFragment and onResume, so
         * renaming a constant changes the tags that saved fragments are found by.
         */
        ModeSelector,
        Camera,
        Registration,
        Form,
        Search
    }

    /**
     * Empty marker: posting it makes connectPrinter run on an EventBus background thread, so the
     * blocking connect call stays off the UI thread.
     */
    public static class EventConnectPrinter {}

    /**
     * Carries the person to print() on an EventBus background thread.
     */
    public static class EventPrintPerson {
        public Person person;

        public EventPrintPerson(Person person) {
            this.person = person;
        }
    }

    /* Children */
    private GlobalContents globalContents;
    /**
     * Created in onCreate only when a device exists and the API level is 18 or higher; otherwise
     * the activity finishes, so the other methods dereference it without checks.
     */
    private PrinterHelper printerHelper;
    /**
     * Created lazily and shared by the two auto-dismissing badge dialogs.
     */
    private Handler handler;
    /**
     * printedHandler and printedRunnable form the printed-labels refresh loop started by
     * doRunPrintedLoop.
     */
    private Handler printedHandler;
    private Runnable printedRunnable;
    /**
     * Set when enrolment succeeds; the feedback reply handlers print this person's badge.
     */
    private Person person;
    /**
     * One dialog instance, reused by createProgressDialog for every wait message.
     */
    private ProgressDialog progressDialog;
    /**
     * The fragment currently shown, set by loadFragment and recovered by tag in onResume;
     * onBackPressed and doOperateAfterJob act on it.
     */
    private BackPressedListener fragment;

    /* Data */
    public Event event;
    public Person user;
    /**
     * Comes from the intent extras on first start and from the saved state afterwards.
     */
    private BluetoothDevice device;
    /**
     * Answers from the form fragment; loadFragment clears this whenever it shows ModeSelector or
     * Registration.
     */
    private JsonArray feedbackData;
    /**
     * Fields from the registration fragment, plus "personID" once enrolment succeeds; cleared when
     * ModeSelector is shown.
     */
    private JsonObject registrationData;

    /* State */
    private Screen screen;
    /**
     * Set from EventPrinter.isForm() when the printer settings load, and kept across recreation.
     */
    public boolean form = false;
    /**
     * Toggled from the menu; when true, doOperateAfterJob keeps the operator on the task screen
     * instead of returning to the mode selector.
     */
    public boolean lockScreen = false;
    /**
     * Toggled by the "force online" menu item and shown as its checked state.
     */
    public boolean ignorePreCache = false;

    /* Loops */
    private static final int PRINTED_REFRESH_TIME = 2 * 60 * 1000;
    /**
     * Person IDs already printed. PRINTED_REFRESH_TIME is 2 * 60 * 1000 = 120000 ms between server
     * reloads that replace this list, and printBadge appends to it right away.
     */
    private List<Integer> printedIDs = new ArrayList<>();

    /**
     * Stays null until onPlaceholdersLoaded succeeds; getTextForKey returns the fallback until
     * then.
     */
    private HashMap<String,String> placeholders = null;

    /* Listeners */
    private PrinterHelper.OnStatusUpdateListener onStatusUpdateListener;
    /**
     * These callbacks are created once in setupListeners and passed to fragments as they are
     * created or reattached.
     */
    private PrinterCameraFragment.OnCameraDetectedListener onCameraDetectedListener;
    private PrinterRegistrationFragment.OnRegistrationListener onRegistrationListener;
    private PrinterFormFragment.OnFeedbackStatusChangedListener onFeedbackStatusChangedListener;
    private PrinterPersonSearchFragment.OnSearchFound onSearchFound;

    /**
     * setupListeners must run before loadFragment, because loadFragment hands the listener fields
     * to newly created fragments, and they would receive null otherwise.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupListeners();
        setContentView(R.layout.activity_printer);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Registering before any request is posted ensures the replies reach this instance's
        // @Subscribe methods.
        EventBusHelper.register(EventBus.getDefault(), this);

        globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        // A fresh start expects the launching intent to carry extras with a "device" parcelable.
        if (savedInstanceState == null) {
            device = getIntent().getExtras().getParcelable("device");
            loadFragment(Screen.ModeSelector, null);
        } else {
            device = savedInstanceState.getParcelable("device");
            // When a key is missing, the form and lockScreen flags default to true.
            screen = (Screen) savedInstanceState.getSerializable("screen");
            form = savedInstanceState.getBoolean("form", true);
            lockScreen = savedInstanceState.getBoolean("lockScreen", true);

            // If a JSON key is absent, the defaults "{}" and "[]" give an empty object and an
            // empty array rather than null. A parse failure leaves both fields as they were.
            try {
                String sRegistrationData = savedInstanceState.getString("registrationData", "{}");
                String sFeedbackData = savedInstanceState.getString("feedbackData", "[]");

                JsonParser jsonParser = new JsonParser();

                registrationData = jsonParser
                        .parse(sRegistrationData)
                        .getAsJsonObject();
                feedbackData = jsonParser
                        .parse(sFeedbackData)
                        .getAsJsonArray();
            } catch (Exception ignored) {}
        }

        // Pre-caching runs only when UpdateManager reports this key is due. printerHelper is still
        // null here, so doPreCacheData skips loading the printer settings on this path.
        if (UpdateManager.shouldUpdate("networking/people-pre-cache", this, 21600)) {
            doPreCacheData();
        }

        // Starts the placeholder request; the map is filled asynchronously in
        // onPlaceholdersLoaded.
        if (placeholders == null) loadPlaceholders();

        // The first printed-labels load fires at once, then repeats on the refresh interval.
        doRunPrintedLoop();

        // Without a device, or below API level 18, the activity shows a snackbar and closes, so
        // later code can rely on printerHelper.
        if (device != null) {
            if (Build.VERSION.SDK_INT >= 18) {
                // The helper is keyed by the device's address and reports connection and print
                // progress through onStatusUpdateListener.
                printerHelper = new PrinterHelper(device.getAddress(), this, onStatusUpdateListener);
                doConnectPrinter();
            } else {
                SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_device_too_old);
                finish();
            }
        } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_device_too_old);
            finish();
        }
    }

    /**
     * Reuses the fragment already tagged with the screen name or creates one wired with its
     * listener or arguments. It then detaches every fragment, adds or reattaches the target, and
     * records it as current. Example: going from ModeSelector to Registration uses the
     * right-to-left slide, clears feedbackData and clears the registration views.
     */
    public void loadFragment(Screen screen, Screen from) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment newFragment = null;
        final String tag = screen.toString();

        switch (screen) {
            case ModeSelector:
                // Look up by tag first, so a detached fragment keeps its state between visits.
                newFragment = fm.findFragmentByTag(tag);

                if (newFragment == null) {
                    newFragment = new PrinterModeSelectorFragment();
                    ((PrinterModeSelectorFragment) newFragment).updateForm();
                }

                break;
            case Camera:
                newFragment = fm.findFragmentByTag(tag);

                if (newFragment == null) {
                    newFragment = new PrinterCameraFragment();
                    ((PrinterCameraFragment) newFragment).setOnCameraDetectedListener(onCameraDetectedListener);
                }

                break;
            case Registration:
                newFragment = fm.findFragmentByTag(tag);

                if (newFragment == null) {
                    newFragment = new PrinterRegistrationFragment();
                    ((PrinterRegistrationFragment) newFragment).setOnRegistrationListener(onRegistrationListener);
                }

                // The registration screen reads placeholder texts, so the request is repeated if
                // the first one has not filled the map yet.
                if (placeholders == null) loadPlaceholders();

                break;
            case Form:
                newFragment = fm.findFragmentByTag(tag);

                if (newFragment == null) {
                    newFragment = new PrinterFormFragment();
                    // The form and search fragments both receive the eventID, totenForm and
                    // fullscreen arguments from setupFormBundle.
                    newFragment.setArguments(setupFormBundle());
                    ((PrinterFormFragment) newFragment).setOnFeedbackStatusChangedListener(onFeedbackStatusChangedListener);
                }

                break;
            case Search:
                newFragment = fm.findFragmentByTag(tag);

                if (newFragment == null) {
                    newFragment =  new PrinterPersonSearchFragment();
                    newFragment.setArguments(setupFormBundle());
                    ((PrinterPersonSearchFragment) newFragment).setOnSearchFound(onSearchFound);
                }

                break;
        }

        if (newFragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            // Leaving ModeSelector always slides forward. The listed returns (Camera, Registration
            // or Search to ModeSelector, and Form to Registration) slide back. Any other pair,
            // such as Registration to Form, gets no custom animation.
            if (from != null) {
                if (from == Screen.ModeSelector) {
                    ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                } else if (from == Screen.Camera && screen == Screen.ModeSelector) {
                    ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                } else if (from == Screen.Form && screen == Screen.Registration) {
                    ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                } else if (from == Screen.Registration && screen == Screen.ModeSelector) {
                    ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                } else if (from == Screen.Search && screen == Screen.ModeSelector){
                    ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
                }
            }

            // Detaching every known fragment leaves only the target attached. Detached fragments
            // stay in the manager, so findFragmentByTag still finds them later.
            List<Fragment> fragmentList = fm.getFragments();

            if (fragmentList != null) {
                for (Fragment f: fragmentList) {
                    ft.detach(f);
                }
            }

            // On the first visit the fragment is added to the container under its tag; on later
            // visits the same instance is reattached.
            if (fm.findFragmentByTag(tag) == null) {
                ft.add(R.id.container, newFragment, tag);
            } else {
                ft.attach(newFragment);
            }

            // Allowing state loss lets screen changes driven by network replies commit even after
            // onSaveInstanceState, at the cost of the change possibly not being restored.
            ft.commitAllowingStateLoss();

            // This cast requires every screen fragment to implement BackPressedListener.
            this.fragment = (BackPressedListener) newFragment;
            this.screen = screen;

            // Returning to the mode selector drops both pending payloads. Entering registration
            // drops only the answers, so a new form submission is needed.
            if (screen == Screen.ModeSelector) {
                registrationData = null;
                feedbackData = null;
            } else if (screen == Screen.Registration) {
                feedbackData = null;
            }

            // Entering registration from the mode selector wipes any leftover input from the last
            // attendee.
            if (from == Screen.ModeSelector && screen == Screen.Registration) {
                ((PrinterRegistrationFragment) newFragment).setClearViews();
            }

            // Rebuilds the menu so the switch-camera item is visible only on the Camera screen.
            invalidateOptionsMenu();
        }
    }

    /**
     * Can be called from background threads (connectPrinter, onDisconnected), so the dialog work
     * is sent to the UI thread while the connect event is posted directly.
     */
    private void doConnectPrinter() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (progressDialog != null) progressDialog.dismiss();
                createProgressDialog(getString(R.string.progress_connecting_to_printer));
            }
        });

        EventBus.getDefault().post(new EventConnectPrinter());
    }

    /**
     * Runs on an EventBus background thread. On failure it sleeps 5000 ms and re-posts through
     * doConnectPrinter, so it retries about every five seconds, refreshing the connecting dialog
     * each time, until connect() returns true.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC) public void connectPrinter(EventConnectPrinter ev) throws InterruptedException {
        Log.d(TAG, "connectPrinter ASYNC");

        if (!printerHelper.connect()) {
            Thread.sleep(5000);
            doConnectPrinter();
        } else {
            printerHelper.setOnStatusUpdate(onStatusUpdateListener);
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Returns false when no registration data exists; otherwise it posts the enrolment. The name,
     * email, password, role and company keys must all be present, because Gson's get returns null
     * for a missing key and getAsString would then throw.
     */
    private boolean doRegisterPerson() {
        if (registrationData == null) {
            return false;
        }

        createProgressDialog(getString(R.string.progress_please_wait));

        EventBus.getDefault().post(new EventService.EnrollFormPersonEvent(
                user.getTokenID(),
                event,
                registrationData.get("name").getAsString(),
                registrationData.get("email").getAsString(),
                registrationData.get("password").getAsString(),
                registrationData.get("role").getAsString(),
                registrationData.get("company").getAsString()));

        return true;
    }

    /**
     * A body means enrolment worked: the person is kept and personID is stored for
     * doRespondFeedback, which continues the chain. A 404 shows a toast and leaves the screen as
     * it is. Any other result resets through doOperateAfterJob.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onPersonRegistered(EventService.PersonEnrolledEvent ev) {
        dismissProgressDialog();
        if (ev.response.body() != null) {
            this.person = ev.response.body();
            registrationData.addProperty("personID", person.getPersonID());
            if (!doRespondFeedback()) {
                ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
                doOperateAfterJob();
            }
        } else if (ev.response.code() == 404) {
            ToastHelper.make(getString(R.string.toten_invite_not_found), this);
        } else {
            ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
            doOperateAfterJob();
        }
    }

    /**
     * Fires for any EventService.EventErrorEvent posted while this activity is registered, and
     * always resets to the next screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onPersonRegistrationError(EventService.EventErrorEvent ev) {
        dismissProgressDialog();
        ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
        doOperateAfterJob();
    }

    /**
     * Needs both payloads. It sends the event ID, the personID added after enrolment, the password
     * and the answers serialised as a JSON string.
     */
    private boolean doRespondFeedback() {
        if (registrationData == null || feedbackData == null) return false;

        createProgressDialog(getString(R.string.progress_please_wait));

        EventBus.getDefault().post(new FeedbackService.AnswerFeedbackWithPasswordEvent(
                event.getEventID(),
                registrationData.get("personID").getAsInt(),
                registrationData.get("password").getAsString(),
                feedbackData.toString()
        ));

        return true;
    }

    /**
     * Status mapping: 200 prints the badge. 403 means not enrolled, so no print and a reset. 406
     * means the answers could not be changed, but the badge still prints. Anything else shows an
     * error toast and resets.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onFeedbackRespond(FeedbackService.AnsweredFeedbackEvent ev) {
        dismissProgressDialog();

        int code = ev.response.code();

        if (code == 200) {
            printBadge(person);
        } else if (code == 403) {
            ToastHelper.make(getString(R.string.not_enrolled_to_event), this);
            doOperateAfterJob();
        } else if (code == 406) {
            printBadge(person);
            ToastHelper.make(getString(R.string.cant_change_answers), this);
        } else {
            ToastHelper.make(getString(R.string.toastSomethingWentWrong), this);
            doOperateAfterJob();
        }
    }

    /**
     * Even when the feedback request fails outright, the already-enrolled person still gets a
     * badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onFeedbackError(FeedbackService.AnswerFeedbackErrorEvent ev) {
        dismissProgressDialog();
        printBadge(person);
    }

    /**
     * Example: if printedIDs holds 42, a second scan of person 42 only shows the already-printed
     * dialog. Otherwise 42 is added at once, which blocks repeats before the next server refresh,
     * and a print-log request and a print job are posted.
     */
    private void printBadge(Person person) {
        Integer personID = person.getPersonID();

        if (printedIDs.indexOf(personID) != -1) {
            displayBadgeAlreadyPrintedDialog();
        } else {
            printedIDs.add(personID);

            // The timestamp is Unix seconds: epoch milliseconds divided by 1000.
            EventBus.getDefault().post(new PersonService.PrintLogEvent(
                    user.getTokenID(),
                    event.getEventID(),
                    person.getPersonID(),
                    String.valueOf(new Date().getTime() / 1000)
            ));

            // Handled by print() on a background thread.
            EventBus.getDefault().post(new PrinterActivity.EventPrintPerson(person));
        }
    }

    /**
     * Reuses the invalid-QR dialog layout with a different message. The dialog closes itself after
     * 2500 ms, and both the button and the timer trigger doOperateAfterJob through the dismiss
     * listener.
     */
    private void displayBadgeAlreadyPrintedDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(R.string.text_badge_already_printed);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, null)
                .create();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        if (handler == null) handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override public void run() {
                alertDialog.dismiss();
            }
        }, 2500);
    }

    /**
     * Welcome dialog shown after a print finishes. It cannot be cancelled by back or outside taps,
     * but it closes on its button or after 2500 ms, and either way moves on through
     * doOperateAfterJob.
     */
    private void badgePrinted(Person person) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);

        TextView welcome = (TextView) view.findViewById(R.id.welcome);
        welcome.setText(String.format(getString(R.string.dialog_scanner_welcome), person.getName()));

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, null)
                .create();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                doOperateAfterJob();
            }
        });

        alertDialog.show();

        if (handler == null) handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override public void run() {
                alertDialog.dismiss();
            }
        }, 2500);
    }

    /**
     * Chooses the next screen after a job ends. Unlocked, every task screen returns to the mode
     * selector. Locked, Registration only clears its views, Form goes back to Registration for the
     * next attendee, and Camera resumes scanning. On ModeSelector, or before any screen is set, it
     * does nothing.
     */
    private void doOperateAfterJob() {
        if (screen == Screen.Registration) {
            if (fragment instanceof PrinterRegistrationFragment) {
                PrinterRegistrationFragment printerRegistrationFragment = (PrinterRegistrationFragment) fragment;
                printerRegistrationFragment.setClearViews();
            }

            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            }
        } else if (screen == Screen.Form) {
            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            } else {
                loadFragment(Screen.Registration, screen);
            }
        } else if (screen == Screen.Camera) {
            if (!lockScreen) {
                loadFragment(Screen.ModeSelector, screen);
            }

            if (lockScreen && fragment instanceof PrinterCameraFragment) {
                PrinterCameraFragment printerCameraFragment = (PrinterCameraFragment) fragment;
                printerCameraFragment.qrCodeScannerHelper.resumeCamera();
            }
        } else if (screen == Screen.Search) {
            if (!lockScreen)
                loadFragment(Screen.ModeSelector, screen);
        }
    }

    /**
     * Printing runs on an EventBus background thread; progress comes back through
     * onStatusUpdateListener.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC) public void print(EventPrintPerson ev) {
        printerHelper.printPerson(ev.person, this);
    }

    /**
     * Requests the people list, the printed labels and, when the helper exists, the printer
     * settings for this event. The snackbar announces the start, and onPeopleList reports the
     * result.
     */
    private void doPreCacheData() {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_pre_cache_started);
        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, null, 500000, 0, 0));
        EventBus.getDefault().post(new EventService.LoadPrintedLabels(user, event));

        if (printerHelper != null) {
            printerHelper.doLoadEventPrinter(this);
        }
    }

    /**
     * Calling this again never stacks loops: any pending run is removed before posting. Each run
     * reposts itself after PRINTED_REFRESH_TIME.
     */
    private void doRunPrintedLoop() {
        if (printedHandler == null) printedHandler = new Handler();

        if (printedRunnable == null) {
            printedRunnable = new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new EventService.LoadPrintedLabels(user, event));
                    printedHandler.postDelayed(printedRunnable, PRINTED_REFRESH_TIME);
                }
            };
        }

        printedHandler.removeCallbacks(printedRunnable);
        printedHandler.post(printedRunnable);
    }

    /**
     * Reports how many people were cached, or a failure snackbar when the body is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onPeopleList(PersonService.PeopleListEvent ev) {
        if (ev.response.body() != null)
            SnackbarHelper.make(coordinatorLayout, String.format(
                    getString(R.string.snackbar_text_pre_cache_finished),
                    ev.response.body().size()));
        else
            SnackbarHelper.error(coordinatorLayout, R.string.snackbar_text_pre_cache_failed);
    }

    /**
     * Runs on the main thread, like printBadge, and replaces the local list with the server's IDs,
     * each read as an int.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onPrintedListLoaded(EventService.EventPrintedLabelsLoaded ev) {
        if (ev.response.body() != null) {
            if (printedIDs == null) printedIDs = new ArrayList<>();

            printedIDs.clear();

            JsonArray jarr = ev.response.body().self.get("list").getAsJsonArray();

            // An empty server list still clears the IDs that printBadge added locally since the
            // last load.
            if (jarr.size() == 0) return;

            for (int i = 0; i < jarr.size(); i++)
                printedIDs.add(jarr.get(i).getAsInt());

            Log.d(TAG, "printedIDs: " + printedIDs.toString());
        }
    }

    /**
     * The JSON payloads are stored as strings, which onCreate reads back with getString and
     * reparses.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("screen", screen);
        outState.putBoolean("form", form);
        outState.putBoolean("lockScreen", lockScreen);

        if (device != null) outState.putParcelable("device", device);
        if (registrationData != null) outState.putSerializable("registrationData", registrationData.toString());
        if (feedbackData != null) outState.putSerializable("feedbackData", feedbackData.toString());
    }

    /**
     * After recreation the fragment reference is null, so it is recovered by the saved screen's
     * tag. The registration, form, camera and search fragments are then given fresh listeners,
     * because only loadFragment sets them on new instances.
     */
    @Override protected void onResume() {
        super.onResume();
        setupListeners();
        EventBusHelper.register(EventBus.getDefault(), this);

        if (fragment == null && screen != null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(screen.toString());
            if (f instanceof BackPressedListener)
                fragment = (BackPressedListener) f;
        }

        if (fragment != null) {
            if (fragment instanceof PrinterRegistrationFragment) {
                ((PrinterRegistrationFragment) fragment).setOnRegistrationListener(onRegistrationListener);
            } else if (fragment instanceof PrinterFormFragment) {
                ((PrinterFormFragment) fragment).setOnFeedbackStatusChangedListener(onFeedbackStatusChangedListener);
            } else if (fragment instanceof PrinterCameraFragment) {
                ((PrinterCameraFragment) fragment).setOnCameraDetectedListener(onCameraDetectedListener);
            } else if (fragment instanceof PrinterPersonSearchFragment) {
                ((PrinterPersonSearchFragment) fragment).setOnSearchFound(onSearchFound);
            }
        }
    }

    /**
     * While paused the activity is off the bus, so replies posted in that time are not delivered
     * here.
     */
    @Override protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override protected void onDestroy() {
        printedHandler.removeCallbacks(printedRunnable);
        // The printer's socket goes with the screen; a new screen connects anew.
        if (printerHelper != null)
            printerHelper.close();
        super.onDestroy();
    }

    /**
     * Each listener is built only once, so onCreate and onResume both hand fragments the same
     * instances.
     */
    private void setupListeners() {
        if (onFeedbackStatusChangedListener == null) {
            onFeedbackStatusChangedListener = new PrinterFormFragment.OnFeedbackStatusChangedListener() {
                @Override public void onFeedbackLoad() {
                    Log.d(TAG, "Loaded");
                }

                // Starts the walk-in chain: store the answers, then enrol. Failure happens only
                // when registration data is missing.
                @Override public void onFeedbackSubmit(JsonArray data) {
                    feedbackData = data;

                    if (!doRegisterPerson()) {
                        ToastHelper.make(R.string.toastSomethingWentWrong, PrinterActivity.this);
                        doOperateAfterJob();
                    }
                }
            };
        }

        if (onRegistrationListener == null) {
            onRegistrationListener = new PrinterRegistrationFragment.OnRegistrationListener() {
                // Keeps the entered fields and moves on to the feedback form.
                @Override public void onRegistered(JsonObject data) {
                    registrationData = data;
                    loadFragment(Screen.Form, Screen.Registration);
                }
            };
        }

        if (onCameraDetectedListener == null) {
            onCameraDetectedListener = new PrinterCameraFragment.OnCameraDetectedListener() {
                // A scanned person already exists, so camera and search results go straight to
                // printBadge.
                @Override public void onDetected(Person person) {
                    printBadge(person);
                }
            };
        }

        if (onSearchFound == null) {
            onSearchFound = new PrinterPersonSearchFragment.OnSearchFound() {
                @Override public void onSearchFound(Person person) {
                    printBadge(person);
                }
            };
        }

        if (onStatusUpdateListener == null) {
            onStatusUpdateListener = new PrinterHelper.OnStatusUpdateListener() {
                // Shared by onPrintStart and onPrintEnd so the end callback can close the printing
                // dialog.
                private AlertDialog alertDialog;

                // Detaches this listener from the helper and starts the reconnect loop.
                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected");

                    printerHelper.setOnStatusUpdate(null);
                    doConnectPrinter();
                }

                // May be called off the UI thread, so the blocking printing dialog is built inside
                // runOnUiThread.
                @Override
                public void onPrintStart() {
                    Log.d(TAG, "onPrintStart");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            View view = LayoutInflater.from(PrinterActivity.this).inflate(R.layout.dialog_printing, null, false);

                            alertDialog = new AlertDialog.Builder(PrinterActivity.this)
                                    .setView(view)
                                    .setCancelable(false)
                                    .create();

                            alertDialog.show();
                        }
                    });
                }

                @Override
                public void onPrintEnd(boolean success, final Person person) {
                    Log.d(TAG, "onPrintEnd");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (alertDialog != null) {
                                alertDialog.dismiss();
                                alertDialog = null;
                            }

                            if (person != null) {
                                badgePrinted(person);
                            }
                        }
                    });
                }

                @Override
                public void onEventPrinterLoaded(EventPrinter eventPrinter) {
                    Log.d(TAG, "onEventPrinterLoaded");

                    if (eventPrinter != null) {
                        form = eventPrinter.isForm();

                        if (fragment instanceof PrinterModeSelectorFragment)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((PrinterModeSelectorFragment) fragment).updateForm();
                                }
                            });
                    }
                }
            };
        }
    }

    /**
     * Arguments shared by the form and search fragments.
     */
    private Bundle setupFormBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("eventID", event.getEventID());
        bundle.putBoolean("totenForm", true);
        bundle.putBoolean("fullscreen", true);
        return bundle;
    }

    /**
     * Keeps one dialog that cannot be dismissed by touching outside it. A visible dialog is
     * dismissed first, then shown again with the new text.
     */
    public void createProgressDialog(String text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
        } else if (progressDialog.isShowing()) progressDialog.dismiss();

        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog was created or it is hidden.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Checked states mirror the activity's fields. printerHelper is read directly, so this relies
     * on onCreate having set it.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.printer_menu, menu);

        if (screen != Screen.Camera)
            menu.findItem(R.id.action_switch_camera).setVisible(false);

        if (printerHelper.isFrontBack())
            menu.findItem(R.id.action_front_back).setChecked(printerHelper.isFrontBack());

        if (ignorePreCache)
            menu.findItem(R.id.action_force_online).setChecked(ignorePreCache);

        if (lockScreen)
            menu.findItem(R.id.action_lock_screen).setChecked(lockScreen);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checkable items are flipped by hand, since Android does not toggle them on selection.
     * Unknown items return false so other handlers can take them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == R.id.action_lock_screen) {
            item.setChecked(!item.isChecked());
            lockScreen = item.isChecked();
        } else if (item.getItemId() == R.id.action_custom_print) {
            showCustomPrintDialog();
        } else if (item.getItemId() == R.id.action_pre_cache) {
            menuPreCacheData();
        } else if (item.getItemId() == R.id.action_front_back) {
            item.setChecked(!item.isChecked());

            if (printerHelper != null)
                printerHelper.setFrontBack(item.isChecked());
        } else if (item.getItemId() == R.id.action_force_online) {
            item.setChecked(!item.isChecked());
            ignorePreCache = item.isChecked();
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Builds a one-off label from the four text fields, renders the view to a file and prints it
     * only if a file was produced.
     */
    private void showCustomPrintDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_build_custom_label, null);
        final EditText editTitle = (EditText) dialogView.findViewById(R.id.edit_title);
        final EditText editSubtitle = (EditText) dialogView.findViewById(R.id.edit_subtitle);
        final EditText editExtra = (EditText) dialogView.findViewById(R.id.edit_extra);
        final EditText editQrCode = (EditText) dialogView.findViewById(R.id.edit_qrcode);

        new AlertDialog.Builder(this)
                .setTitle(R.string.printer_dialog_custom_label_title)
                .setView(dialogView)
                .setPositiveButton(R.string.buttonPrint, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LabelBuilder labelBuilder = printerHelper.getLabelBuilder();

                        LabelBuilder.ViewData viewData = new LabelBuilder.ViewData();
                        viewData.title = editTitle.getText().toString();
                        viewData.subtitle = editSubtitle.getText().toString();
                        viewData.extra = editExtra.getText().toString();
                        viewData.qrcode = editQrCode.getText().toString();

                        File file = labelBuilder.buildFromView(PrinterActivity.this, labelBuilder.buildView(PrinterActivity.this, viewData));

                        if (file != null) printerHelper.print(file);
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create()
                .show();
    }

    /**
     * Asks for confirmation before starting another pre-cache.
     */
    private void menuPreCacheData() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pre_cache)
                .setMessage(R.string.pre_cache_confirm)
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doPreCacheData();
                    }
                })
                .setNegativeButton(R.string.buttonNo, null)
                .create()
                .show();
    }

    /**
     * The current fragment gets first chance; returning true from its handler consumes the back
     * press.
     */
    @Override public void onBackPressed() {
        if (fragment == null || !fragment.onBackPressed())
            super.onBackPressed();
    }

    /**
     * Fire-and-forget; the result arrives in onPlaceholdersLoaded.
     */
    private void loadPlaceholders() {
        EventBus.getDefault().post(new EventService.FindPlaceholdersEvent(user, event));
    }

    /**
     * Builds a fresh type-to-value map from each item's "type" and "value". A null body keeps the
     * previous map.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onPlaceholdersLoaded(EventService.PlaceholdersLoadedEvent ev) {
        if (ev.response.body() != null) {
            List<JsonResponse> list = ev.response.body();
            placeholders = new HashMap<>();

            for (JsonResponse json: list) {
                JsonObject obj = json.self.getAsJsonObject();
                placeholders.put(obj.get("type").getAsString(), obj.get("value").getAsString());
            }
        }
    }

    /**
     * Example: with {"title":"Welcome"}, getTextForKey("title", "X") gives "Welcome" and
     * getTextForKey("other", "X") gives "X". Before loading, the result is always the fallback.
     */
    public String getTextForKey(String key, String fallback) {
        return (placeholders != null && placeholders.containsKey(key)) ? placeholders.get(key) : fallback;
    }

    public PrinterHelper getPrinterHelper() {
        return printerHelper;
    }

    /**
     * Base for the printer screens: it caches the host during onCreate, so subclasses must be
     * hosted by PrinterActivity or the cast throws.
     */
    public static abstract class PrinterFragment extends Fragment implements BackPressedListener {
        protected PrinterActivity activity;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (PrinterActivity) getActivity();
        }
    }
}
