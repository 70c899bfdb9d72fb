/*
 * Runs a badge-printing screen where a person is found by scanning a QR code, by searching the
 * local database on email, username or name, or through an enrollment web form; the print is then
 * logged and the badge is sent to the printer through PrinterHelper. Most steps go through the
 * default EventBus. Menu and scan handlers post events, ASYNC subscribers run database queries and
 * blocking printer calls off the main thread, and MAIN subscribers update the UI. The connect,
 * print and person-load flows all share the single progressDialog field. The mode field decides
 * which views and menu items are visible and whether the camera preview resumes after a dialog
 * closes.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrinterSearchAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Scan results arrive through handleResult from ZBarScannerView.ResultHandler, and
 * getPermissionManager satisfies ActionPermission by exposing the activity's single
 * PermissionsManager.
 */
public class OldPrinterActivity extends ToolbarActivity implements ZBarScannerView.ResultHandler, ActionPermission {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_printer);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        // A recreated activity keeps the printer that onSaveInstanceState stored.
        device = (savedInstanceState != null ? savedInstanceState : getIntent().getExtras()).getParcelable("device");
        printerHelper = new PrinterHelper(device.getAddress(), this);
        mScannerView = (ZBarScannerView) findViewById(R.id.zBarScannerView);
        mLayoutEmailPrinting = findViewById(R.id.layoutEmailPrinting);
        mEditText = (EditText) findViewById(R.id.editText);
        mEditText.setOnEditorActionListener(new SearchActionListener(this));
        mPrinterSearchAdapter = new PrinterSearchAdapter(this);
        // A person picked from the e-mail results goes the way of a scanned one.
        mPrinterSearchAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PrinterSearchAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, PrinterSearchAdapter.ViewHolder holder) {
                handleQRCode(holder.person);
            }
        });
        mRecyclerPeople = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerPeople.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerPeople.setAdapter(mPrinterSearchAdapter);
        mFormView = (WebView) findViewById(R.id.webview);
        mFormView.getSettings().setJavaScriptEnabled(true);
        // The form page hands over the enrolled e-mail through sendData when it is done.
        mFormView.addJavascriptInterface(new WebAppInterface(new WebAppInterface.EmailChangedListener() {
            @Override
            public void onEmailChanged(String email) {
                formEmail = email;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayEnrollmentSuccess();
                    }
                });
            }
        }), "WebAppInterface");
        // Registered before the connect request is posted, and again in onResume after a pause.
        EventBusHelper.register(EventBus.getDefault(), this);
        doConnectPrinter();

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void doPreCacheData() {
        SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_pre_cache_started);
        // The reply arrives as a PersonService.PeopleListEvent in onPeopleList, which toasts
        // either the number of people returned or a failure message.
        EventBus.getDefault().post(new PersonService.LoadPeopleListEvent(user, event, null, 500000, 0, 0));

        // printerHelper can be null here, so the event-printer reload is skipped when no helper
        // exists.
        if (printerHelper != null) {
            printerHelper.doLoadEventPrinter(this);
        }
    }

    private void showCustomPrintDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_build_custom_label, null);
        final EditText editTitle = (EditText) dialogView.findViewById(R.id.edit_title);
        final EditText editSubtitle = (EditText) dialogView.findViewById(R.id.edit_subtitle);
        final EditText editExtra = (EditText) dialogView.findViewById(R.id.edit_extra);
        final EditText editQrCode = (EditText) dialogView.findViewById(R.id.edit_qrcode);

        new AlertDialog.Builder(this)
                .setTitle("Build Custom Label")
                .setView(dialogView)
                .setPositiveButton(R.string.buttonPrint, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The four typed fields fill a ViewData. buildView inflates it and
                        // buildFromView renders it to a File. A null file means nothing is sent to
                        // the printer. printerHelper is used here without a null check.
                        LabelBuilder labelBuilder = printerHelper.getLabelBuilder();
                        LabelBuilder.ViewData viewData = new LabelBuilder.ViewData();
                        viewData.title = editTitle.getText().toString();
                        viewData.subtitle = editSubtitle.getText().toString();
                        viewData.extra = editExtra.getText().toString();
                        viewData.qrcode = editQrCode.getText().toString();
                        File badge = labelBuilder.buildFromView(OldPrinterActivity.this, labelBuilder.buildView(OldPrinterActivity.this, viewData));
                        if (badge != null) {
                            printerHelper.print(badge);
                        }
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create()
                .show();

    }

    /**
     * Can be called from any thread, because the dialog work is wrapped in runOnUiThread. The
     * posted EventConnectPrinter makes connectPrinter run on an EventBus background thread.
     */
    private void doConnectPrinter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing any earlier dialog first keeps repeated retries from piling up
                // "connecting" dialogs.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(OldPrinterActivity.this);
                progressDialog.setMessage(getString(R.string.progress_connecting_to_printer));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        });
        EventBus.getDefault().post(new EventConnectPrinter());
    }

    /**
     * On a failed connect it sleeps 5 s and calls doConnectPrinter, which posts a new event and
     * returns. Retries therefore repeat about every 5 s until connect returns true, each in a
     * fresh async call, so the stack does not grow. The connecting dialog stays up the whole time.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void connectPrinter(EventConnectPrinter ev) throws InterruptedException {
        if (!printerHelper.connect()) {
            // Retry the connection after a pause
            Thread.sleep(5000);
            doConnectPrinter();
        } else {
            // The listener is installed only after a successful connect, so status callbacks apply
            // to the live connection.
            printerHelper.setOnStatusUpdate(new PrinterHelper.OnStatusUpdateListener() {

                @Override
                public void onDisconnected() {
                    Log.d(TAG, "onDisconnected");
                    // Clearing the listener before reconnecting stops this one from firing during
                    // the retry loop. The next successful connect installs a fresh one.
                    printerHelper.setOnStatusUpdate(null);
                    doConnectPrinter();
                }

                @Override
                public void onPrintStart() {
                    Log.d(TAG, "onPrintStart");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The field now points at the printing dialog. onPrintEnd dismisses
                            // whatever dialog the field holds when the print finishes.
                            progressDialog = new ProgressDialog(OldPrinterActivity.this);
                            progressDialog.setMessage(getString(R.string.progress_printing_badge));
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }
                    });
                }

                @Override
                public void onPrintEnd(final boolean success, final Person person) {
                    Log.d(TAG, "onPrintEnd");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // A null person skips the welcome dialog and the follow-up navigation
                            // that its dismissal drives.
                            if (person != null) {
                                badgePrinted(person);
                            }
                        }
                    });
                }

                @Override
                public void onEventPrinterLoaded(EventPrinter eventPrinter) {

                }
            });

            // Closes the "connecting" dialog once the status listener is in place.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });

        }
    }

    /**
     * WebView showing the event's enrollment form. It is visible only in MODE_FORM.
     */
    private WebView mFormView;
    /**
     * Package-private because SearchActionListener reads the typed search text from it.
     */
    EditText mEditText;
    private View mLayoutEmailPrinting;
    private RecyclerView mRecyclerPeople;
    /**
     * Receives the rows found by onSearch when the server fallback is not used.
     */
    PrinterSearchAdapter mPrinterSearchAdapter;
    ZBarScannerView mScannerView;
    /**
     * Shared by the connect, print and person-load flows. Each flow overwrites it, and its
     * matching callback dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs on an EventBus background thread, so the blocking ORMLite query stays off the UI
     * thread. Only the result handling is moved back with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSearch(final EventSearchResults ev) {
        try {
            // The DAO is looked up once and cached in the field for later searches.
            if (personDao == null) {
                personDao = ContentHelper.getDbHelper(this).getPersonDao();
            }
            QueryBuilder<Person, Integer> qb = personDao.queryBuilder();
            EventPrinter eventPrinter = printerHelper.getEventPrinter();
            if (eventPrinter != null && eventPrinter.isSearchParcial()) {
                if (eventPrinter.getSearchField().equals("email")) {
                    qb.where().like("email", new SelectArg("%" + ev.text + "%")).or().like("username", new SelectArg("%" + ev.text + "%"));
                } else {
                    if (eventPrinter.getSearchField().equals("name/email")) {
                        qb.where().like("email", new SelectArg("%" + ev.text + "%")).or().like("username", new SelectArg("%" + ev.text + "%")).or().like("name", new SelectArg("%" + ev.text + "%"));
                    } else {
                        qb.where().like("email", new SelectArg("%" + ev.text + "%")).or().like("username", new SelectArg("%" + ev.text + "%")).or().like("name", new SelectArg("%" + ev.text + "%"));
                    }
                }
            } else {
                qb.where().eq("email", new SelectArg(ev.text.trim())).or().eq("username", new SelectArg(ev.text.trim()));
            }
            // At most 10 rows are returned. SelectArg binds the text as a parameter rather than
            // splicing it into the SQL.
            qb.limit(10);
            final List<Person> peopleList = personDao.query(qb.prepare());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty result triggers a server lookup only when the event asked for it,
                    // and that lookup is by trimmed text. Otherwise the list, even an empty one,
                    // replaces the adapter's data.
                    if (peopleList.size() == 0 && ev.searchIfNotFound) {
                        loadPerson(ev.text.trim());
                    } else {
                        mPrinterSearchAdapter.setDataList(peopleList);
                    }
                }
            });
        } catch (SQLException ignored) {

        }
        // Reset whether the query succeeded or threw an SQLException. A failed query leaves the
        // list unchanged.
        runningSearch = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPeopleList(PersonService.PeopleListEvent ev) {
        // A null body counts as a failed pre-cache. Otherwise the size of the returned list is
        // formatted into the success message.
        if (ev.response.body() != null) {
            ToastHelper.make(String.format(getString(R.string.snackbar_text_pre_cache_finished), ev.response.body().size()), this);
        } else {
            ToastHelper.make(R.string.snackbar_text_pre_cache_failed, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (device != null) {
            // The device is saved under the "device" key only when one has been set.
            outState.putParcelable("device", device);
        }
    }

    /**
     * Posted by printBadge. The ASYNC thread mode keeps the printer call off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void print(EventPrintPerson ev) {
        printerHelper.printPerson(ev.person, OldPrinterActivity.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(cameraType);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the camera and unregistering here means events posted while the activity is
        // paused are not delivered to it.
        mScannerView.stopCamera();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    // The printer's socket goes with the screen; a new screen connects anew.
    @Override
    public void onDestroy() {
        printerHelper.close();
        super.onDestroy();
    }

    @Override
    public void handleResult(Result rawResult) {
        // QR code content: <personID>_<source>
        String[] info = rawResult.getContents().split("_");
        String id = info[0];
        String extra = null;
        if (info.length > 1) {
            extra = info[1];
        }
        try {
            // lastSource is set before the id is validated, so even a rejected scan overwrites it.
            lastSource = Integer.parseInt(extra);
        } catch (Exception e) {
            lastSource = SOURCE_SHOULD_PRINT;
        }
        try {
            int personID = Integer.parseInt(id);
            verifyQRCode(personID);
        } catch (Exception e) {
            // Resuming the preview after an invalid code, such as "abc_1", lets the next scan
            // through.
            SnackbarHelper.error(mScannerView, R.string.snackbar_text_invalid_qrcode);
            mScannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Cached by onSearch. verifyQRCode uses its own local DAO variable and does not touch this
     * field.
     */
    private Dao<Person, Integer> personDao;

    /**
     * The local database is checked first. A missing row, or a query that threw, leaves person
     * null and triggers a server lookup by id.
     */
    private void verifyQRCode(int personID) {
        Person person = null;
        Dao<Person, Integer> personDao;
        try {
            // If the DAO cannot be obtained, the activity shows the invalid-code toast and closes.
            personDao = ContentHelper.getDbHelper(this).getPersonDao();
        } catch (SQLException e) {
            ToastHelper.make(R.string.snackbar_text_invalid_qrcode, this);
            finish();
            return;
        }
        try {
            person = personDao.queryForId(personID);
        } catch (SQLException ignored) {

        }
        if (person == null) {
            loadPerson(personID);
        } else {
            handleQRCode(person);
        }
    }

    /**
     * A badge already marked as printed needs confirmation in a dialog that cannot be cancelled by
     * a back press. Cancel resumes scanning, and any other source prints at once.
     */
    private void handleQRCode(final Person person) {
        AlertDialog alertDialog = null;
        if (lastSource == SOURCE_ALREADY_PRINTED) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);
            TextView welcome = (TextView) view.findViewById(R.id.welcome);
            welcome.setText(String.format(getString(R.string.dialog_scanner_welcome_already_print), person.getName()));
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_scanner_confirmation_person_title)
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_scanner_confirmation_person_print_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            printBadge(person);
                        }
                    })
                    .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mScannerView.resumeCameraPreview(OldPrinterActivity.this);
                        }
                    })
                    .create();
        } else {
            printBadge(person);
        }
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    final void printBadge(final Person person) {
        // Timestamp is in seconds: 12345678 ms becomes "12345". The log event is posted before the
        // print event, and both are posted whatever the print outcome. user and event must be
        // non-null.
        EventBus.getDefault().post(new PersonService.PrintLogEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
        EventBus.getDefault().post(new EventPrintPerson(person));
    }

    /**
     * Called on the UI thread from onPrintEnd. The new Handler below therefore posts to the main
     * looper.
     */
    private void badgePrinted(final Person person) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);
        TextView welcome = (TextView) view.findViewById(R.id.welcome);
        welcome.setText(String.format(getString(R.string.dialog_scanner_welcome), person.getName()));
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_scanner_confirmation_person_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    // The button only closes the dialog. The follow-up navigation lives in the
                    // dismiss listener, so the button and the 2.5 s auto-close act the same way.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After a print started from the enrollment form, the form reloads. In QR mode
                // scanning resumes, and in email mode nothing else happens.
                if (fromForm) {
                    menuLoadEnrollmentForm();
                } else if (mode == MODE_QRCODE) {
                    mScannerView.resumeCameraPreview(OldPrinterActivity.this);
                }
            }
        });
        alertDialog.show();
        // Close the confirmation automatically
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, 2500);

    }

    /**
     * The waiting dialog is dismissed by onLoadPerson or onLoadPersonError when the server
     * replies.
     */
    private void loadPerson(int personID) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, personID));
    }

    /**
     * Same flow as the id lookup, but the server is queried by email.
     */
    private void loadPerson(String email) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event, email));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        progressDialog.dismiss();
        // A null body means the person was not found. After an enrollment with a known email, the
        // screen falls back to manual email search. Otherwise the invalid-code dialog is shown.
        if (ev.response.body() == null) {
            if (formQuickEmail) {
                menuLoadBadgeEmail();
            } else {
                displayInvalidQRCodeDialog();
            }
        } else {
            Person person = ev.response.body();
            // The fetched person is stored through saveToBD and then handled like a local hit. The
            // print-or-confirm choice uses the lastSource left by the most recent scan.
            person.saveToBD(this);
            handleQRCode(person);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        progressDialog.dismiss();
        // After an enrollment, a network error also falls back to manual email search. Otherwise
        // an error is shown, and scanning resumes only in QR mode.
        if (formQuickEmail) {
            menuLoadBadgeEmail();
        } else {
            SnackbarHelper.error(mScannerView, R.string.snackbar_text_network_error);
            if (mode == MODE_QRCODE) {
                mScannerView.resumeCameraPreview(this);
            }
        }
    }

    private void displayInvalidQRCodeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);
        // The message matches how the lookup started: an email search or a scanned code.
        if (mode == MODE_EMAIL) {
            ((TextView) view.findViewById(R.id.text)).setText(R.string.invalid_email);
        } else {
            ((TextView) view.findViewById(R.id.text)).setText(R.string.invalid_qr_code);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only QR mode needs the camera preview resumed after the dialog closes.
                if (mode == MODE_QRCODE) {
                    mScannerView.resumeCameraPreview(OldPrinterActivity.this);
                }
            }
        });
        alertDialog.show();
    }

    final void displayEnrollmentSuccess() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.enrollmentTitle)
                .setMessage(R.string.enrollment_success)
                .setPositiveButton(R.string.buttonContinue, null)
                .create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // When the form supplied an email, formQuickEmail marks the lookup so that a miss
                // or error switches to email mode. A hit goes on through handleQRCode to print.
                if (formEmail != null && !formEmail.isEmpty()) {
                    formQuickEmail = true;
                    loadPerson(formEmail.trim());
                } else {
                    menuLoadBadgeEmail();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * QRCODE_REQ_CODE and MODE_QRCODE share the value 0 but are unrelated: one is a request code,
     * the other a mode.
     */
    public static final int QRCODE_REQ_CODE = 0;
    public static final int MODE_QRCODE = 0;
    public static final int MODE_EMAIL = 1;
    public static final int MODE_FORM = 2;
    /**
     * Match the numeric suffix after "_" in scanned codes, as parsed in handleResult.
     */
    public static final int SOURCE_SHOULD_PRINT = 0;
    public static final int SOURCE_ALREADY_PRINTED = 1;
    /**
     * Passed straight to ZBarScannerView.startCamera. menuSwitchCameras toggles between the two.
     */
    public static final int REAR_CAMERA = 0;
    public static final int FRONTAL_CAMERA = 1;
    public static final String TAG = "PrinterActivity";
    /**
     * Drives which views and menu items are shown and whether dialogs resume the camera.
     */
    private int mode = MODE_QRCODE;
    private BluetoothDevice device;
    private final PermissionsManager permissionsManager = new PermissionsManager();
    private PrinterHelper printerHelper;
    private Person user;
    private Event event;
    /**
     * True only between a successful enrollment with an email and the next switch to email mode.
     */
    private boolean formQuickEmail = false;
    String formEmail = "";
    boolean runningSearch = false;
    /**
     * -1 until the first scan. handleQRCode compares only against SOURCE_ALREADY_PRINTED, so -1
     * prints directly.
     */
    private int lastSource = -1;
    int cameraType = REAR_CAMERA;
    /**
     * Set only by the enrollment-form menu item. It sends the flow back to the form after each
     * printed badge.
     */
    private boolean fromForm = false;
    private int tries = 0;

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards results so the PermissionsManager can complete whatever request it started.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.printer, menu);
        // The item for the current mode is hidden, and camera switching is hidden outside QR mode.
        if (mode == MODE_QRCODE) {
            menu.findItem(R.id.action_badge_qrcode).setVisible(false);
        } else if (mode == MODE_EMAIL) {
            menu.findItem(R.id.action_badge_email).setVisible(false);
            menu.findItem(R.id.action_switch_camera).setVisible(false);
        } else if (mode == MODE_FORM) {
            menu.findItem(R.id.action_enrollment_form).setVisible(false);
            menu.findItem(R.id.action_switch_camera).setVisible(false);
        }

        // The item is marked checked only when front/back printing is on. Otherwise the menu
        // resource's default state stays.
        if (printerHelper.isFrontBack()) {
            menu.findItem(R.id.action_front_back).setChecked(printerHelper.isFrontBack());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset on every selection, so only the enrollment-form item leaves it true.
        fromForm = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_enrollment_form) {
            fromForm = true;
            menuLoadEnrollmentForm();
            return true;
        } else if (item.getItemId() == R.id.action_switch_camera) {
            menuSwitchCameras();
            return true;
        } else if (item.getItemId() == R.id.action_badge_email) {
            menuLoadBadgeEmail();
            return true;
        } else if (item.getItemId() == R.id.action_badge_qrcode) {
            menuLoadBadgeQrCode();
            return true;
        } else if (item.getItemId() == R.id.action_custom_print) {
            showCustomPrintDialog();
            return true;
        } else if (item.getItemId() == R.id.action_pre_cache) {
            menuPreCacheData();
            return true;
        } else if (item.getItemId() == R.id.action_front_back) {
            // Android does not toggle checkable menu items itself, so the check is flipped here
            // before it is passed to the printer helper.
            item.setChecked(!item.isChecked());
            if (printerHelper != null) {
                printerHelper.setFrontBack(item.isChecked());
            }
            return true;
        }
        return false;
    }

    private void menuLoadEnrollmentForm() {
        mFormView.setVisibility(View.VISIBLE);
        mLayoutEmailPrinting.setVisibility(View.GONE);
        mScannerView.setVisibility(View.GONE);
        mScannerView.stopCamera();
        // The camera is stopped before the form loads the event's enrollment URL.
        mFormView.loadUrl(event.getEnrollmentFormUrl());
        mode = MODE_FORM;
        invalidateOptionsMenu();
    }

    private void menuLoadBadgeEmail() {
        mLayoutEmailPrinting.setVisibility(View.VISIBLE);
        mScannerView.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mScannerView.stopCamera();
        // Clearing these stops a later failed lookup from bouncing back into email mode again.
        formEmail = "";
        formQuickEmail = false;
        mode = MODE_EMAIL;
        invalidateOptionsMenu();
    }

    private void menuLoadBadgeQrCode() {
        mLayoutEmailPrinting.setVisibility(View.GONE);
        mFormView.setVisibility(View.GONE);
        mScannerView.setVisibility(View.VISIBLE);
        // The camera starts 250 ms after the scanner view becomes visible, not immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScannerView.startCamera(cameraType);
            }
        }, 250);
        mode = MODE_QRCODE;
        invalidateOptionsMenu();
    }

    private void menuSwitchCameras() {
        // Toggles between 0 and 1. The camera is stopped, then restarted 250 ms later with the new
        // type.
        if (cameraType == FRONTAL_CAMERA) {
            cameraType = REAR_CAMERA;
        } else {
            cameraType = FRONTAL_CAMERA;
        }
        mScannerView.stopCamera();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mScannerView.startCamera(cameraType);
            }
        }, 250);
    }

    private void menuPreCacheData() {
        // A confirmation step guards the pre-cache request.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.pre_cache)
                .setMessage(R.string.pre_cache_confirm)
                .setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doPreCacheData();
                    }
                })
                .setNegativeButton(R.string.buttonNo, null)
                .create();
        dialog.show();
    }

    /**
     * text is kept raw and trimmed only for the exact match and the server fallback. The
     * one-argument constructor leaves searchIfNotFound false, so only local results are shown.
     */
    public static class EventSearchResults {

        public boolean searchIfNotFound = false;
        public String text;

        public EventSearchResults(String text) {
            this.text = text;
        }

        public EventSearchResults(String text, boolean searchIfNotFound) {
            this.text = text;
            this.searchIfNotFound = searchIfNotFound;
        }
    }

    /**
     * Carries no data. Its posting alone schedules connectPrinter on a background thread.
     */
    public static class EventConnectPrinter {

    }

    public static class EventPrintPerson {

        public Person person;

        public EventPrintPerson(Person person) {
            this.person = person;
        }

    }

    /**
     * sendData is callable from page JavaScript once the object is added to a WebView. Android
     * invokes such methods on a background thread, not the UI thread.
     */
    public static class WebAppInterface {

        String email;
        EmailChangedListener listener;

        WebAppInterface(EmailChangedListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void sendData(String data) {
            email = data;
            // With no listener the email is only stored.
            if (listener != null) {
                listener.onEmailChanged(email);
            }
        }

        interface EmailChangedListener {
            void onEmailChanged(String email);
        }
    }
}
