/*
 * Connects over Bluetooth LE to a beacon device and lets the user view and change its WiFi,
 * hotspot and software-update state. With no remembered device it scans, lists matching
 * advertisers in a dialog and connects to the one picked. Once connected it finds a single config
 * characteristic, reads it every READ_WRITE_TIMEOUT milliseconds and renders the JSON it holds.
 * Buttons and the switch write a JSON command to the same characteristic and repeat it until a
 * later read reports that operation as currentOperation, or give up. The read poll and the write
 * loops share one Handler, the gatt and characteristic fields, and lastOperation: the poll writes
 * it and the loops read it.
 */
package com.dalmeria.inevent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.helper.BLE;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class RaspberryConfigurationActivity extends ToolbarActivity {

  /**
   * Serves both as the read poll period and as the gap between write retries.
   */
  private static final int READ_WRITE_TIMEOUT = 2500; /* mills */
  public static final String TAG = "RBCActivity";
  private static final int REQUEST_ENABLE_BT = 1;

  private BluetoothAdapter mBluetoothAdapter;
  private BluetoothAdapter.LeScanCallback mLeScanCallback;
  private AlertDialog alertDialog;
  private PrintersAdapter alertDialogAdapter;
  /**
   * Devices accepted by the scan, one per address. A clicked dialog row is matched back here by
   * address, because the dialog adapter holds only an address and a label.
   */
  private List<BluetoothDevice> deviceList = new ArrayList<>();
  private ProgressDialog progressDialog;
  /**
   * The chosen device. It is saved in onSaveInstanceState, so a recreated activity reconnects
   * directly instead of scanning again.
   */
  private BluetoothDevice device;

  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic characteristic;
  /**
   * Latest parsed payload. It is written on the Bluetooth callback thread and read by the UI
   * runnable only when that runs, so the screen shows whichever read was parsed last.
   */
  private JsonObject json;
  private Handler handler;

  private View mActionHotspot;
  private View mActionWifi;
  private View mActionUpdate;

  private View mBeaconLayout;
  private View mPrinterLayout;
  private AppCompatSpinner mSpinner;
  private ArrayAdapter<String> mSpinnerItems;
  private SwitchCompat mSwitchBeaconWifi;
  private CompoundButton.OnCheckedChangeListener mSwitchListener;

  private BluetoothGattCallback bgc;

  private Snackbar snackInProgress;
  /**
   * currentOperation from the previous read. The write loops treat it as confirmation when it
   * equals their action, and updateViews compares it with the new value to detect the end of an
   * update. Starting at none means no loop is confirmed before the first read.
   */
  private String lastOperation = "none";

  /**
   * Last SSID and passphrase entered, refilled into the WiFi dialog the next time it opens; they
   * are kept only in memory.
   */
  private String lastSsid = "";
  private String lastPass = "";

  /**
   * Mirrors wifi.connected from the latest read; the update button will not start without it.
   */
  private boolean isConnectedToWifi = false;
  /**
   * While true, the buttons and the switch ignore input so that only one write loop runs at a
   * time. It starts true and is first cleared once the config characteristic is found, because the
   * write loops need gatt and characteristic.
   */
  private boolean lockServices = true;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_raspberry_configuration);

    if (savedInstanceState != null) {
      device = savedInstanceState.getParcelable("device");
    }

    // Created on the main thread, so every runnable posted to it runs there, including the read
    // poll that is first posted from a Bluetooth callback.
    handler = new Handler();

    mSpinner = (AppCompatSpinner) findViewById(R.id.spinnerMode);
    mPrinterLayout = findViewById(R.id.printerLayout);
    mBeaconLayout = findViewById(R.id.beaconLayout);

    mActionWifi = findViewById(R.id.actionWIFI);
    mActionUpdate = findViewById(R.id.actionUpdate);
    mSwitchBeaconWifi = (SwitchCompat) findViewById(R.id.switchBeaconWIFI);

    // Item order fixes the positions that updateViews selects: Printer is 0 and Beacon is 1.
    mSpinnerItems = new ArrayAdapter<>(
        this,
        android.R.layout.simple_spinner_dropdown_item,
        new String[] {
            "Printer",
            "Beacon"
        }
    );

    mSpinner.setAdapter(mSpinnerItems);

    mActionWifi.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if( ! lockServices) {
          displayWifiDialog();
        }
      }
    });
    mActionUpdate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if( ! lockServices) {
          // An update needs the device to be on a network, as reported by the last read.
          if (isConnectedToWifi) {
            writeUpdateAction();
          } else {
            SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_network_error);
          }
        }
      }
    });
    mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A toggle made while locked is undone. The listener is detached around setChecked so the
        // revert does not call back into this method.
        if(lockServices) {
          mSwitchBeaconWifi.setOnCheckedChangeListener(null);
          mSwitchBeaconWifi.setChecked( ! isChecked);
          mSwitchBeaconWifi.setOnCheckedChangeListener(this);
        } else {
          writeHotspotAction(isChecked);
        }
      }
    };
    mSwitchBeaconWifi.setOnCheckedChangeListener(mSwitchListener);

    if (device == null) {
      scanRaspberries();
    } else {
      connectDevice();
    }

  }

  /**
   * Switching on sends a hotspot command. Switching off instead sends a wifi command with fixed
   * ssid and passphrase values, and the wifi loop reports its outcome.
   */
  private void writeHotspotAction(final boolean isChecked) {

    if ( ! isChecked) {
      writeWifiAction("none", "123123123");
      return;
    }

    try {
      progressStart();
      deactivateServices();

      // The runnable runs at once and then reposts itself every READ_WRITE_TIMEOUT until it is
      // confirmed or runs out of tries.
      handler.post(new Runnable() {

        int tries = 0;

        @Override
        public void run() {

          // Confirmation comes only from the read poll copying currentOperation into
          // lastOperation; this loop never reads the characteristic itself.
          if (lastOperation.equals("hotspot")) {
            progressStop();
            SnackbarHelper.success(coordinatorLayout, "Beacon WIFI activated.");
            activateServices();
          } else if (++tries == 4) {
            progressStop();
            SnackbarHelper.error(coordinatorLayout, "Something went wrong!");
            activateServices();
          } else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("action", "hotspot");
            characteristic.setValue(jsonObject.toString());
            gatt.writeCharacteristic(characteristic);
            handler.postDelayed(this, READ_WRITE_TIMEOUT);
          }

        }
      });
    } catch (Exception ignore) {
      // Only exceptions thrown while the loop is being posted land here; exceptions inside the
      // runnable run later and are not caught by this block.
      ignore.printStackTrace();

      activateServices();
    }
  }

  private void writeWifiAction(final String ssid, final String passphrase) {
    try {
      progressStart();
      deactivateServices();

      handler.post(new Runnable() {

        int tries = 0;

        @Override
        public void run() {
          if (lastOperation.equals("wifi")) {
            progressStop();
            SnackbarHelper.success(coordinatorLayout, "Please reboot your beacon.");
            activateServices();
          } else if (++tries == 4) {
            progressStop();
            SnackbarHelper.success(coordinatorLayout, "Please reboot your beacon.");
            activateServices();
          } else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("action", "wifi");
            jsonObject.addProperty("ssid", ssid);
            jsonObject.addProperty("passphrase", passphrase);
            characteristic.setValue(jsonObject.toString());
            gatt.writeCharacteristic(characteristic);
            handler.postDelayed(this, READ_WRITE_TIMEOUT);
          }
        }
      });
    } catch (Exception ignore) {
      ignore.printStackTrace();

      activateServices();
    }
  }

  private void writeUpdateAction() {

    try {
      progressStart();
      deactivateServices();

      handler.post(new Runnable() {

        int tries = 0;

        @Override
        public void run() {
          // On confirmation the progress dialog closes but the controls stay locked. updateViews
          // unlocks them once a later read shows that currentOperation has left update.
          if (lastOperation.equals("update")) {
            progressStop();
          } else if (++tries == 4) {
            progressStop();
            SnackbarHelper.error(coordinatorLayout, "Something went wrong!");
            activateServices();
          } else {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("action", "update");
            characteristic.setValue(jsonObject.toString());
            gatt.writeCharacteristic(characteristic);
            handler.postDelayed(this, READ_WRITE_TIMEOUT);
          }
        }
      });

    } catch (Exception ignore) {
      activateServices();
    }

  }

  private void displayWifiDialog() {

    // Inflated without a parent, because the dialog supplies its own container.
    final View raspWifi = getLayoutInflater().inflate(R.layout.dialog_rasp_wifi, null, false);

    ((EditText)raspWifi.findViewById(R.id.editSsid)).setText(lastSsid);
    ((EditText)raspWifi.findViewById(R.id.editPassphrase)).setText(lastPass);

    new AlertDialog.Builder(RaspberryConfigurationActivity.this)
        .setTitle("WiFi Configuration")
        .setView(raspWifi)
        .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            String ssid = ((EditText)raspWifi.findViewById(R.id.editSsid)).getText().toString();
            String passphrase = ((EditText)raspWifi.findViewById(R.id.editPassphrase)).getText().toString();
            // Stored before the write, so reopening the dialog shows what was last sent.
            lastSsid = ssid;
            lastPass = passphrase;
            writeWifiAction(ssid, passphrase);
          }
        })
        .setNegativeButton(R.string.buttonCancel, null)
        .create()
        .show();
  }

  private void deactivateServices() {
    lockServices = true;
  }

  private void activateServices() {
    lockServices = false;
  }

  /**
   * Expects wifi (an object with connected, ssid and addr), hotspot, id, version, updatedAt, mode
   * and currentOperation. Gson returns null for an absent key, so any missing key makes the call
   * on it throw.
   */
  private void updateViews(JsonObject json) {

    JsonObject wifi = json.get("wifi").getAsJsonObject();
    // The status text takes the first match: hotspot on, then a blank SSID, then connected,
    // otherwise Disconnected. For example, hotspot false with an SSID of only spaces shows the
    // reboot text even when connected is true.
    isConnectedToWifi = (wifi.get("connected").getAsBoolean());

    ////////////////////////////////////////////
    // WIFI HOTSPOT STATUS
    ////////////////////////////////////////////

    if (json.get("hotspot").getAsBoolean()) {
      ((TextView) findViewById(R.id.textWifi))
          .setText("Beacon hotspot enabled!");
    } else if (wifi.get("ssid").getAsString().trim().equals("")) {
      ((TextView) findViewById(R.id.textWifi))
          .setText("Please reboot your raspberry!");
    } else if (wifi.get("connected").getAsBoolean()) {
      ((TextView) findViewById(R.id.textWifi))
          .setText("Connected to " + wifi.get("ssid").getAsString());
    } else {
      ((TextView) findViewById(R.id.textWifi))
          .setText("Disconnected");
    }


    // The listener is detached so that matching the switch to the device state does not send a
    // hotspot command.
    mSwitchBeaconWifi.setOnCheckedChangeListener(null);
    if (json.get("hotspot").getAsBoolean()) {
      mSwitchBeaconWifi.setChecked(true);
    } else {
      mSwitchBeaconWifi.setChecked(false);
    }
    mSwitchBeaconWifi.setOnCheckedChangeListener(mSwitchListener);


    ////////////////////////////////////////////
    // SSID / IP Address
    ////////////////////////////////////////////

    ((TextView) findViewById(R.id.raspName))
        .setText("Beacon " + json.get("id").getAsString());
    ((TextView) findViewById(R.id.raspAddress))
        .setText("BLE: " + device.getAddress() + ", WiFi: " + wifi.get("addr").getAsString());

    ((TextView) findViewById(R.id.printerCode))
        .setText("Printer " + json.get("id").getAsString());

    ((TextView) findViewById(R.id.version))
        .setText("Version " + json.get("version").getAsString() + "; Updated At " + json.get("updatedAt").getAsString());



    ////////////////////////////////////////////
    // FUNCTION IN BEACON MODE/PRINTER MODE
    ////////////////////////////////////////////
    if (json.get("mode").getAsString().equals("beacon")) {
      // The spinner has no selection listener, so this only updates the display and sends nothing
      // to the device.
      mSpinner.setSelection(mSpinnerItems.getPosition("Beacon"));
      mBeaconLayout.setVisibility(View.VISIBLE);
      mPrinterLayout.setVisibility(View.GONE);
    } else {
      mSpinner.setSelection(mSpinnerItems.getPosition("Printer"));
      mBeaconLayout.setVisibility(View.GONE);
      mPrinterLayout.setVisibility(View.VISIBLE);
    }

    ////////////////////////////////////////////
    // PROGRESS BAR FOR UPDATE
    ////////////////////////////////////////////

    String currentOperation = json.get("currentOperation").getAsString();

    // Created only once per update; the null check stops each read during the update from adding
    // another snackbar.
    if ((currentOperation.equals("update"))) {

      if (snackInProgress == null) {
        snackInProgress = SnackbarHelper.make(rootView, "Update in progress...", Snackbar.LENGTH_INDEFINITE);
      }

    } else if (lastOperation.equals("update")) {
      // An update has just ended, because the previous read said update and this one does not.
      // This is the only place that unlocks the controls after a confirmed update.
      SnackbarHelper.success(rootView, "Updated successfully!", Snackbar.LENGTH_LONG);
      activateServices();
      snackInProgress = null;
    } else {
      snackInProgress = null;
    }

    // Must come last, because the checks above compare against the previous value.
    lastOperation = currentOperation;

  }

  // -------------------------------------------------------------------------------------------------------------------------//
  // BLE Helpers
  // -------------------------------------------------------------------------------------------------------------------------//

  private void scanRaspberries() {

    // startLeScan needs API 18, which is JELLY_BEAN_MR2.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_device_too_old);
      return;
    }

    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      SnackbarHelper.make(coordinatorLayout, R.string.snackbar_text_ble_no_support);
      return;
    }

    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = bluetoothManager.getAdapter();

    // Checks if Bluetooth is supported on the device.
    if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
      // Ensures Bluetooth is enabled on the device. If Bluetooth is not currently enabled, fire an intent to display a dialog asking the user to grant permission to enable it.
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // Returns without scanning; onActivityResult scans once the user has enabled Bluetooth.
      startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
      return;
    }

    // The dialog is built before scanning starts because scan results are added to its adapter.
    buildBLEDevicesDialog();
    scanLeDevice();

  }

  // Alert Dialog

  private void buildBLEDevicesDialog() {

    // Build the dialog

    View view = LayoutInflater.from(this).inflate(R.layout.dialog_printers, null, false);
    ListView listView = (ListView) view.findViewById(R.id.listView);

    alertDialogAdapter = new PrintersAdapter();

    listView.setAdapter(alertDialogAdapter);

    alertDialog = new AlertDialog.Builder(this)
        .setTitle(R.string.dialog_select_printer_title)
        .setView(view)
        .setPositiveButton(R.string.dialog_select_printer_positive, null)
        .setNegativeButton(R.string.dialog_select_printer_negative, null)
        .create();

    // The buttons are wired after show, replacing the default handlers that dismiss the dialog.
    // The positive button therefore rescans with the dialog kept open; only the negative button or
    // a row click closes it.
    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(final DialogInterface dialog) {

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            scanLeDevice();
          }
        });

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            dialog.dismiss();
          }
        });
      }
    });


    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      @TargetApi(18)
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A row whose address is not found in deviceList is ignored and the dialog stays open.
        String itemAddress = ((PrintersAdapter.Data) alertDialogAdapter.getItem(position)).address;
        BluetoothDevice mDevice = null;

        for (BluetoothDevice eachDevice : deviceList) {
          if (itemAddress.equals(eachDevice.getAddress())) {
            mDevice = eachDevice;
            break;
          }
        }

        if (mDevice != null) {
          device = mDevice;
          mBluetoothAdapter.stopLeScan(mLeScanCallback);
          alertDialog.dismiss();
          connectDevice();
        }

      }
    });

    alertDialog.show();

  }

  /**
   * Each call fetches the adapter again and starts a fresh scan with a new callback.
   */
  @TargetApi(18)
  private void scanLeDevice() {

    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    mBluetoothAdapter = bluetoothManager.getAdapter();

    // A rescan replaces the running scan rather than adding a second one.
    if (mLeScanCallback != null) {
      mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanData) {

        Log.d(TAG, "Beacon found! [" + device.getAddress() + "]");

        // Scan results arrive off the main thread. Parsing, the duplicate check and adapter
        // updates are moved onto it, so deviceList and the adapter are touched from one thread
        // only.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {

            Log.d(TAG, "Beacon Addr [" + device.getAddress() + "]");

            BLE.IBeacon iBeacon = BLE.parse(scanData);

            // Skips advertisements that BLE.parse cannot read, or whose isInEventUUID is false.
            if (iBeacon == null || !iBeacon.isInEventUUID()) {
              return;
            }

            boolean has = false;

            // The scan reports the same device many times; only the first report per address is
            // listed, labelled with its minor value.
            for (BluetoothDevice d2 : deviceList) {
              if (d2.getAddress().equals(device.getAddress())) {
                has = true;
                break;
              }
            }

            if ( ! has) {
              deviceList.add(device);
              alertDialogAdapter.addToDataList(new PrintersAdapter.Data(device.getAddress(), "Beacon " + iBeacon.minor));
            }

          }
        });

      }
    };

    mBluetoothAdapter.startLeScan(mLeScanCallback);

  }


  // -------------------------------------------------------------------------------------------------------------------------//
  // Progress Helpers
  // -------------------------------------------------------------------------------------------------------------------------//

  // Start a looping progress bar
  private void progressStart() {

    // Each call creates a new dialog and replaces the reference, so progressStop closes only the
    // most recent one. Starts and stops must therefore pair.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.progress_please_wait));
    progressDialog.setIndeterminate(true);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();

  }

  // Stop a looping progress bar
  private void progressStop() {

    if (progressDialog != null) {
      progressDialog.dismiss();
    }

  }


  // MARK :: ACTIVITY LIFECYCLE

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("device", device);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // If the user declines, nothing happens and the screen stays without a device.
    if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
      scanRaspberries();
    }
  }

  // The scan, the read poll and the write loops stop, and the link is closed, with the screen.
  @Override
  protected void onDestroy() {
    // Clears the read poll and any pending write loop from the shared handler.
    handler.removeCallbacksAndMessages(null);
    if (mLeScanCallback != null) {
      mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }
    if (gatt != null) {
      gatt.close();
    }
    super.onDestroy();
  }

  // MARK :: CONNECTION

  private void connectDevice() {

    progressStart();

    bgc = new BluetoothGattCallback() {

      private Activity activity = RaspberryConfigurationActivity.this;
      // Gates the read poll. It starts true and is cleared only when the characteristic is found;
      // a disconnect or a failed discovery sets it again so the runnable stops reposting.
      private boolean stop = true;
      private Runnable runnable = new Runnable() {
        @Override
        public void run() {
          // Checked on every run, so setting stop ends the loop at its next tick rather than at
          // once.
          if (!stop) {
            gatt.readCharacteristic(characteristic);
            handler.postDelayed(this, READ_WRITE_TIMEOUT);
          }
        }
      };

      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // Closes the dialog opened by connectDevice, whichever way the state changed.
        progressStop();

        // A normal disconnect also reports success, so newState tells the two apart.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
          Log.d(TAG, "connected!");

          // Set from the callback so that later reads and writes use the connected instance.
          RaspberryConfigurationActivity.this.gatt = gatt;

          SnackbarHelper.make(coordinatorLayout, "Connected!");
          // The results arrive in onServicesDiscovered.
          gatt.discoverServices();
        } else {
          Log.d(TAG, "disconnected!");
          SnackbarHelper.make(coordinatorLayout, "Disconnected!");
          stop = true;
        }
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // A failed read carries no new value; the next poll reads again.
        if (status != BluetoothGatt.GATT_SUCCESS) {
          return;
        }

        // Decoded with the platform default charset. The value must hold a single JSON object, or
        // parsing throws.
        String value = new String(characteristic.getValue());
        json = new JsonParser().parse(value).getAsJsonObject();

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            RaspberryConfigurationActivity.this.updateViews(json);
          }
        });
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d("BLE", "onServicesDiscovered");

        if (status == BluetoothGatt.GATT_SUCCESS) {
          // A device without the config service is handled like one without the characteristic.
          BluetoothGattService service = gatt.getService(BLE.CONFIG_SERVICE_UUID);
          characteristic = service == null ? null : service.getCharacteristic(BLE.CONFIG_CHARACTERISTIC_UUID);

          // Without the characteristic the activity closes, and stop stays true, so no poll ever
          // starts.
          if (characteristic == null) {
            Log.d(TAG, "Connection failed!");
            ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, activity);
            activity.finish();
            stop = true;
          } else {
            // stop is cleared before the first post. The controls unlock only at this point
            // because the write loops use both characteristic and gatt.
            stop = false;
            activateServices();
            handler.post(runnable);
          }
        } else {
          stop = true;
        }

      }
    };

    // autoConnect is true, so the link is made whenever the device comes in range and not right
    // away. The gatt is kept from here so that onDestroy can close it before it connects.
    gatt = device.connectGatt(this, true, bgc);

  }

}
