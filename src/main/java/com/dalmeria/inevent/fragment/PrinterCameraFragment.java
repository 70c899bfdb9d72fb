package com.dalmeria.inevent.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.PrinterActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Kiosk screen that reads a badge QR code with the camera and reports the person it names. The
 * code is looked up in the local people first and on the server otherwise (always on the server
 * when the operator forces online search). After a scan the preview stays paused until the host
 * resumes it or an error dialog closes.
 */
public class PrinterCameraFragment extends PrinterActivity.PrinterFragment {

    public static final String TAG = "$PCamera";

    /**
     * Public because PrinterActivity resumes the preview after a print on a locked screen.
     */
    public QrCodeScannerHelper qrCodeScannerHelper;

    private OnCameraDetectedListener onCameraDetectedListener;

    public PrinterCameraFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_printer_camera, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity == null)
            activity = (PrinterActivity) getActivity();

        // The kiosk faces the attendee, so the helper's default front camera is kept.
        ZBarScannerView scannerView = (ZBarScannerView) view.findViewById(R.id.zBarScannerView);
        qrCodeScannerHelper = new QrCodeScannerHelper(scannerView, new QrCodeScannerHelper.ScannerListener() {
            @Override
            public void onScannedQrCode(String contents) {
                // Old codes carry a suffix after "_", which is dropped as the scanner screen does.
                qrCodeScannerHelper.setSkipPreCache(activity.ignorePreCache);
                qrCodeScannerHelper.verifyQrCode(QrCodeScannerHelper.TYPE.BADGE_PRINT, contents.split("_")[0]);
            }

            @Override
            public void onQrCodeVerificationSuccess(Person person) {
                detected(person);
            }

            @Override
            public void onQrCodeVerificationNeedsApi(Integer personId) {
                loadPerson(new PersonService.LoadEventPersonEvent(activity.user, activity.event, personId));
            }

            @Override
            public void onQrCodeVerificationNeedsApi(String qrCode) {
                loadPerson(new PersonService.LoadEventPersonEvent(activity.user, activity.event, null, "qrCode", qrCode));
            }

            @Override
            public void onQrCodeVerificationFailed() {
                displayInvalidQrCodeDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(EventBus.getDefault(), this);
        qrCodeScannerHelper.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        qrCodeScannerHelper.stopCamera();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    private void detected(Person person) {
        if (onCameraDetectedListener != null)
            onCameraDetectedListener.onDetected(person);
    }

    private void loadPerson(PersonService.LoadEventPersonEvent ev) {
        activity.createProgressDialog(getString(R.string.progress_please_wait));
        EventBus.getDefault().post(ev);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPerson(PersonService.PersonEvent ev) {
        activity.dismissProgressDialog();

        if (ev.response.body() == null) {
            displayInvalidQrCodeDialog();
        } else {
            Person person = ev.response.body();
            person.saveToBD(getActivity());
            detected(person);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(PersonService.PersonErrorEvent ev) {
        activity.dismissProgressDialog();
        SnackbarHelper.error(getView(), R.string.snackbar_text_network_error);
        qrCodeScannerHelper.resumeCamera();
    }

    private void displayInvalidQrCodeDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_scanner_invalid_qr_code, null, false);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.dialog_scanner_confirmation_person_positive, null)
                .create();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                qrCodeScannerHelper.resumeCamera();
            }
        });

        alertDialog.show();
    }

    @Override
    public boolean onBackPressed() {
        if (activity == null)
            activity = (PrinterActivity) getActivity();

        if (!activity.lockScreen)
            activity.loadFragment(PrinterActivity.Screen.ModeSelector, PrinterActivity.Screen.Camera);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_switch_camera) {
            qrCodeScannerHelper.toggleCamera();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setOnCameraDetectedListener(OnCameraDetectedListener onCameraDetectedListener) {
        this.onCameraDetectedListener = onCameraDetectedListener;
    }

    public interface OnCameraDetectedListener {
        void onDetected(Person person);
    }
}
