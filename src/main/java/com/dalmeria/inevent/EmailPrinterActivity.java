/*
 * Prints a visitor's badge on a Bluetooth printer once the visitor is found by email or username.
 * onCreate takes the printer device from saved state or the intent and, on API 18 and up, starts a
 * connect loop that runs through EventBus: each failed connect waits 2000 ms and posts the connect
 * event again, and a disconnect starts it over. Typed input is matched in the local database first
 * and otherwise fetched from the server, which saves the found person locally. Both paths end in
 * printBadge, which posts a print-log event and a print event handled off the main thread. The
 * printer helper's callbacks drive the printing dialog and a welcome dialog that closes itself
 * after 2500 ms.
 */
package com.dalmeria.inevent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PrinterHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.PersonService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EmailPrinterActivity extends ToolbarActivity {

    EditText editEmail;
    Button buttonSubmit;

    public static final String TAG = "EPrinterA";
    /**
     * Reused for connecting, for the server lookup and for printing. Each phase puts a new dialog
     * here, and the handlers dismiss whichever one the field holds.
     */
    private ProgressDialog progressDialog;
    private PrinterHelper printerHelper;
    /**
     * Created lazily inside runOnUiThread, so it is bound to the main looper and used for the
     * connect retry delay.
     */
    private Handler handler;
    /**
     * Kept across recreation through onSaveInstanceState.
     */
    private BluetoothDevice device;
    /**
     * user and event are read again in onResume, so print logs use the current session values.
     */
    private Person user;
    private Event event;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_printer);

        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user  = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

        editEmail = (EditText) findViewById(R.id.editEmail);
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

        // Registered before the first connect event is posted below, so connectPrinter receives
        // it. onResume registers again, and onPause unregisters.
        EventBusHelper.register(EventBus.getDefault(), this);

        // Hides the status and navigation bars, using a window flag below API 16 and system UI
        // flags from 16 on.
        if (Build.VERSION.SDK_INT < 16)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        // A recreated screen reads the device from saved state. A fresh start takes it from the
        // intent extra "device".
        if (savedInstanceState != null)
            device = savedInstanceState.getParcelable("device");
        else
            device = getIntent().getExtras().getParcelable("device");

        if (device != null) {
            // A PrinterHelper is created only on API 18 or later. An older device or a missing
            // Bluetooth device shows a snackbar and closes the screen.
            if (Build.VERSION.SDK_INT >= 18) {
                printerHelper = new PrinterHelper(device.getAddress(), this);

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.progress_please_wait));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();


                // Starts the connect loop, which connectPrinter handles on a background thread.
                EventBus.getDefault().post(new ScannerActivity.EventConnectPrinter());
            } else {
                SnackbarHelper.make(editEmail, R.string.snackbar_text_device_too_old);
                finish();
            }
        } else {
            SnackbarHelper.make(editEmail, R.string.snackbar_text_device_too_old);
            finish();
        }

        // Any editor action starts the lookup, not only Done, and the listener consumes it.
        editEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                verifyPerson();
                return true;
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPerson();
            }
        });
    }

    /**
     * Runs on an EventBus background thread, so connect is not called on the main thread. The
     * dialog and Handler work is passed to runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void connectPrinter(final ScannerActivity.EventConnectPrinter ev) {
        // On failure a fresh dialog is shown, and 2000 ms later the same event is posted again.
        // The loop repeats until connect returns true.
        if (!printerHelper.connect()) {
            if (progressDialog != null)
                progressDialog.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (handler == null)
                        handler = new Handler();
                    progressDialog = new ProgressDialog(EmailPrinterActivity.this);
                    progressDialog.setMessage(getString(R.string.progress_please_wait));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new ScannerActivity.EventConnectPrinter());
                        }
                    }, 2000);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });
            // The listener is attached only after a successful connect. On disconnect it is
            // cleared first, so the old listener gets no more callbacks, and then a new connect
            // round begins.
            printerHelper.setOnStatusUpdate(new PrinterHelper.OnStatusUpdateListener() {
                @Override
                public void onDisconnected() {
                    printerHelper.setOnStatusUpdate(null);
                    EventBus.getDefault().post(new ScannerActivity.EventConnectPrinter());
                }

                @Override
                public void onPrintStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new ProgressDialog(EmailPrinterActivity.this);
                            progressDialog.setMessage(getString(R.string.progress_printing_badge));
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }
                    });
                }

                @Override
                public void onEventPrinterLoaded(EventPrinter eventPrinter) {
                    // Ignore this here
                }

                @Override
                public void onPrintEnd(boolean success, final Person person) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The success flag is not read here. The printing dialog from
                            // onPrintStart closes and the welcome dialog shows in both cases.
                            progressDialog.dismiss();
                            badgePrinted(person);
                        }
                    });
                }
            });
        }
    }

    private void verifyPerson(){
        Dao<Person, Integer> personDao;
        Person person = null;
        try {
            // Without a DAO nothing can be looked up, so a toast is shown and the screen closes.
            personDao = ContentHelper.getDbHelper(EmailPrinterActivity.this).getPersonDao();
        } catch (SQLException e) {
            ToastHelper.make(R.string.snackbar_text_invalid_qrcode, EmailPrinterActivity.this);
            finish();
            return;
        }
        try {
            // Exact match on the trimmed input against email or username. The first match is
            // used. A query error counts as no local match and falls through to the server lookup.
            person = personDao.queryBuilder().where().eq("email", editEmail.getText().toString().trim()).or().eq("username", editEmail.getText().toString().trim()).queryForFirst();
        } catch (SQLException e) {
            //this is tolerated
        }
        if (person == null) {
            // The server lookup receives the untrimmed text, while the local query used the
            // trimmed form.
            loadPerson(editEmail.getText().toString());
        } else
            validatePerson(person);
    }

    /**
     * Clears the input so the next visitor starts from an empty field.
     */
    private void validatePerson(Person person){
        editEmail.setText("");
        printBadge(person);
    }

    private void printBadge(Person person) {
        editEmail.setText("");
        // The log carries the user's token, the event ID, the person ID and the current time in
        // whole seconds. For example, 1234567890 ms becomes "1234567".
        EventBus.getDefault().post(new PersonService.PrintLogEvent(user.getTokenID(), event.getEventID(), person.getPersonID(), String.valueOf(new Date().getTime() / 1000)));
        // Handled by print on a background thread. Printing progress then returns through the
        // status listener set in connectPrinter.
        EventBus.getDefault().post(new EventPrintPerson(person));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void print(EventPrintPerson ev) {
        // printPerson reports back through onPrintStart and onPrintEnd on the listener attached
        // after connecting.
        printerHelper.printPerson(ev.person, this);
    }


    /**
     * The welcome text is the formatted string filled with the person's name. Back cannot cancel
     * the dialog, it closes itself after 2500 ms, and the button only closes it earlier.
     */
    private void badgePrinted(Person person) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_print, null, false);
        TextView welcome = (TextView) view.findViewById(R.id.welcome);
        welcome.setText(String.format(getString(R.string.dialog_scanner_welcome), person.getName()));

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_scanner_confirmation_person_title)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        alertDialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                alertDialog.dismiss();
            }
        }, 2500);
    }

    /**
     * The reply arrives as PersonEvent or PersonErrorEvent. Both handlers dismiss the dialog shown
     * here.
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
        // A null body counts as not found, and both the dialog and an error snackbar appear. A
        // found person is saved locally, so a later local query for that email or username finds
        // the person without the server.
        if (ev.response.body() == null) {
            displayEmailNotFoundDialog();
            SnackbarHelper.error(editEmail, R.string.snackbar_text_email_not_found);
        } else {
            Person person = ev.response.body();
            person.saveToBD(this);
            validatePerson(person);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        progressDialog.dismiss();
        SnackbarHelper.error(editEmail, R.string.snackbar_text_network_error);
    }

    /**
     * Shows the not-found layout and closes it after 2500 ms if the button has not closed it
     * already.
     */
    private void displayEmailNotFoundDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_scanner_invalid_email, null, false);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();

        alertDialog.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                alertDialog.dismiss();
            }
        }, 2500);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets a recreated screen reconnect to the same printer without the intent extra.
        if (device != null)
            outState.putParcelable("device", device);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up any change to the signed-in user or current event made while this screen was in
        // the background.
        GlobalContents globalContents = GlobalContents.getGlobalContents(this);
        user  = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While unregistered, connect, print and reply events posted to the default bus reach no
        // handler here.
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    // The printer's socket goes with the screen; a new screen connects anew.
    @Override
    protected void onDestroy() {
        if (printerHelper != null)
            printerHelper.close();
        super.onDestroy();
    }

    /**
     * The back key is ignored, so back cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Carries the person from printBadge to print, which moves printing onto a background thread.
     */
    public static class EventPrintPerson {

        public Person person;

        public EventPrintPerson(Person person) {
            this.person = person;
        }
    }

    public static class EventConnectPrinter {

    }


}
