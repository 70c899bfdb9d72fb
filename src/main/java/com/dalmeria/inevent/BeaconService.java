package com.dalmeria.inevent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.service.EventBeaconService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sticky service meant to match the loaded beacon list against BLE and Wi-Fi scans and to notify
 * once for each beacon; onCreate calls finish right after registering.
 */
public class BeaconService extends Service {
    public static final String TAG = "BeaconS";

    List<Beacon> beaconList = new ArrayList<>();

    /**
     * SCAN_TIME and PAUSE_TIME are in ms; BLE scanning switches between the two, and SCAN_TIME
     * also sets the delay between Wi-Fi scans.
     */
    private static final int SCAN_TIME = 500;
    private static final int PAUSE_TIME = 500;
    private Person user;
    private Event event;


    private BluetoothAdapter mBluetoothAdapter;

    WifiManager wifiManager;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private Handler handler;


    /**
     * The isRegistered flag keeps register() to one attempt per instance; it first unregisters in
     * case an earlier registration is still active.
     */
    public abstract class WifiBroadcastReceiver extends BroadcastReceiver {
        private boolean isRegistered = false;
        public void register(Context context) {
            if(!isRegistered) {
                isRegistered = true;
                try {
                    Log.d(TAG, "Unregistering receiver");
                    context.unregisterReceiver(this);

                } catch (Exception e) {

                }
                try {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    context.registerReceiver(this, intentFilter);
                } catch (Exception e) {

                }
            }
        }
    }

    private WifiBroadcastReceiver wifiReceiver = null;


    public void finish() {
        try {
            if(wifiReceiver != null) {
                // Unregistering fails when the receiver was never registered; that exception is
                // swallowed.
                unregisterReceiver(wifiReceiver);
            }
        } catch (Exception e) {}
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBusHelper.register(EventBus.getDefault(), this);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBeaconListLoaded(EventBeaconService.BeaconsEventLoaded ev) {
        // A null response means loading failed, so another try is scheduled in 10 s.
        if(ev.jsonResponse == null) {
            retryLoadBeacons();
        } else {
            beaconList = ev.jsonResponse;
            requestPermission();
            startWifiScan();
        }
    }

    private void loadBeacons() {
        // User and event are read once, then reused across retries.
        if(user == null || event == null) {
            GlobalContents globalContents = GlobalContents.getGlobalContents(this);
            user = globalContents.getAuthenticatedUser();
            event = globalContents.getCurrentEvent();
        }

        if(user != null && event != null) {
            EventBus.getDefault().post(new EventBeaconService.LoadBeaconsEvent(user.getTokenID(), event.getEventID()));
        } else {
            // The service stops itself when there is no logged-in user or current event.
            finish();
        }
    }


    // WIFI
    final void startWifiScan() {
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiManager.startScan();
            }
        }, SCAN_TIME);
    }



    /**
     * The registered flag makes each beacon notify only once, even when BLE and Wi-Fi both match
     * it.
     */
    final void setMessageReceived(Beacon b) {
        if(!b.isRegistered()) {
            b.setRegistered(true);
            sendBeaconNotification(b);
        }
    }


    // BLE
    private void startBleScan() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            // With 500 ms for both scan and pause, each full cycle takes about 1 s.
            boolean stop = true;// Alternates between pausing and scanning, starting with a pause
            int tries = 0;
            @Override
            public void run() {

                // An empty beacon list counts as all received, so the scan ends right away.
                if (allMessagesReceived()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.disable();
                    }
                    Log.d(TAG, "All Messages Received! Finishing...");
                    finish();

                } else {
                    if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                        // The tries counter grows while Bluetooth is off but nothing reads it.
                        tries++;
                    }

                    if(stop) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                        handler.postDelayed(this, PAUSE_TIME);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.startLeScan(mLeScanCallback);
                        }
                        handler.postDelayed(this, SCAN_TIME);
                    }

                    stop = !stop;
                }
            }
        }, SCAN_TIME);
        // A scan starts right away, and the first timed tick then pauses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }


    final boolean allMessagesReceived() {
        for(Beacon beacon : beaconList) {
            if(!beacon.isRegistered()) {
                return false;
            }
        }
        return true;
    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Use this check to determine whether BLE is supported on the device.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

                if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    if(!ContentHelper.isIgnoreBluetooth(this)) {
                        // First run asks the user to enable Bluetooth; 10 s later it scans if
                        // Bluetooth is on, and otherwise stores the ignore flag so the request is
                        // not made again.
                        handler.post(new Runnable() {

                            private boolean requested = false;
                            @Override
                            public void run() {
                                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                    startBleScan();
                                } else if(requested) {
                                    ContentHelper.setIgnoreBluetooth(getApplicationContext());
                                } else {
                                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    // NEW_TASK is needed to start an activity from a Service
                                    // context.
                                    enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(enableBtIntent);
                                    handler.postDelayed(this, 10000);

                                    requested = true;
                                }
                            }
                        });
                    }
                } else {
                    startBleScan();
                }
            }
        }
    }

    private void retryLoadBeacons() {
        if(handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadBeacons();
            }
        }, 10000);
    }

    private void sendBeaconNotification(Beacon beacon) {

        Log.d(TAG, "sendBeaconNotification");

        // The beacon is reported to the server before the local notification is shown.
        EventBus.getDefault().post(new EventBeaconService.RegisterBeaconEvent(user.getTokenID(), beacon.getBeaconActionID()));

        NotificationManager notificationManager;
        // A timestamp as ID lets each notification stand alone instead of replacing the last one.
        int requestID = (int) System.currentTimeMillis();
        int iconRefID = R.drawable.ic_stat_name;
        Intent notificationIntent = new Intent(getApplicationContext(), EventActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("DIALOG_EXTRA", true);
        notificationIntent.putExtra("DIALOG_EXTRA_MSG", beacon.getExtra(user));

        // Every beacon uses the same request code, so with FLAG_UPDATE_CURRENT the newest message
        // replaces the extras of earlier pending intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), iconRefID,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131230720");
        Notification myNotification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.push_new_message_title))
                .setContentText(beacon.getExtra(user))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(beacon.getExtra(user)))
                .setSmallIcon(iconRefID)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(soundUri)
                .build();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestID, myNotification);
    }
}
