package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.util.Log;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.helper.BLE;

import java.util.ArrayList;
import java.util.List;

class BeaconWifiReceiver extends BeaconService.WifiBroadcastReceiver {

    final BeaconService beaconService;

    BeaconWifiReceiver(BeaconService beaconService) {
        // WifiBroadcastReceiver is an inner class, so it needs an enclosing BeaconService
        // instance.
        beaconService.super();
        this.beaconService = beaconService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // An empty default keeps the loop safe when getScanResults throws.
        List<ScanResult> results = new ArrayList<>();
        try {
            results = beaconService.wifiManager.getScanResults();
        } catch (Exception e) {}
        for (ScanResult scanResult : results) {

            for (Beacon b : beaconService.beaconList) {
                // Wi-Fi matching uses the BSSID and a distance from signal level, measured against
                // the same range as BLE.
                if (b.equalsWifiMac(scanResult.BSSID) && !b.isRegistered() && BLE.getDistanceWifi(scanResult.level) < b.getRange()) {
                    Log.d(BeaconService.TAG, "WiFi: Minor=" + b.getiBeaconMinor() + "; RSSI=" + scanResult.level + " (" + BLE.getDistanceWifi(scanResult.level) + ")");

                    beaconService.setMessageReceived(b);
                }
            }
        }

        // Every scan result schedules another scan until all beacons are registered, which keeps
        // the loop running.
        if (!beaconService.allMessagesReceived()) {
            beaconService.startWifiScan();
        } else {
            Log.d(BeaconService.TAG, "All Messages Received! Finishing...");
            beaconService.finish();
        }
    }
}
