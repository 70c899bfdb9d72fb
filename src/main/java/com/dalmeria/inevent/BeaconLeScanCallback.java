package com.dalmeria.inevent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.helper.BLE;

/**
 * Marks a beacon as received when an iBeacon of the event UUID has the same minor and its
 * estimated distance is below the beacon's range.
 */
class BeaconLeScanCallback implements BluetoothAdapter.LeScanCallback {

    final BeaconService beaconService;

    BeaconLeScanCallback(BeaconService beaconService) {
        this.beaconService = beaconService;
    }
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BLE.IBeacon iBeacon = BLE.parse(scanRecord);

        if(iBeacon != null && iBeacon.isInEventUUID()) {
            for (Beacon b : beaconService.beaconList) {
                // Matching uses only the minor, so distinct beacons with equal minors all register
                // together.
                if (b.getiBeaconMinor() == iBeacon.minor && !b.isRegistered() && BLE.getDistance(rssi) < b.getRange()) {
                    Log.d(BeaconService.TAG, "BLE: Minor=" + iBeacon.minor + "; RSSI=" + rssi + " (" + BLE.getDistance(rssi) + ")");

                    beaconService.setMessageReceived(b);
                }
            }
        }
    }
}
