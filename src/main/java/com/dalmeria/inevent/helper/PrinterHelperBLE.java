/*
 * Prints badges on a Bluetooth Low Energy printer by writing one text message per person to a GATT
 * characteristic. On API 18 and later, the constructor starts a GATT connection, shows a progress
 * dialog and requests the event's printer settings. The callbacks discover the printer service,
 * keep its characteristic and finish the activity when anything fails. print() builds a
 * pipe-separated line from the person and the settings and writes it to that characteristic, so it
 * does nothing until discovery has succeeded.
 */
package com.dalmeria.inevent.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelperBLE {

  private BluetoothGatt gatt;
  private BluetoothGattCallback bgc;
  private BluetoothGattCharacteristic characteristic;

  private EventPrinter eventPrinter;
  private Person       user;
  private Event        event;
  private ProgressDialog progressDialog;
  private boolean loadedEventPrinter = false;
  private boolean discoveredServices = false;

  public PrinterHelperBLE(BluetoothDevice device, final Activity context) {

    // Below API 18 nothing is set up, so gatt and characteristic stay null and print() does
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

      setupBluetoothGattCallbacks(context);


      // With autoConnect true, the system waits for the device to become available instead of
      // making one direct attempt.
      device.connectGatt(context, true, bgc);

      GlobalContents globalContents = GlobalContents.getGlobalContents(context);
      this.user = globalContents.getAuthenticatedUser();
      this.event = globalContents.getCurrentEvent();

      progressDialog = new ProgressDialog(context);
      progressDialog.setMessage(context.getString(R.string.progress_please_wait));
      progressDialog.setCanceledOnTouchOutside(false);
      // The dialog is dismissed by whichever finishes first: service discovery or the settings
      // reply.
      progressDialog.show();

      doLoadEventPrinter();
    }


  }

  /**
   * Builds "hash|mode|align|personID|title|subtitle|extra". An unrecognised title field falls back
   * to the name, and an unrecognised subtitle or extra field falls back to the headline. Returns
   * null only when MD5 is unavailable.
   */
  private String buildMessage(Person person) {
    if(eventPrinter == null) {
      eventPrinter = EventPrinter.placeholder();
    }
    try {
      String mode  = eventPrinter.getType();
      String align = eventPrinter.getAlign();
      String personID = String.valueOf(person.getPersonID());
      String title = "";
      String subtitle = "";
      String extra = "";

      if(eventPrinter.getTitleField().equals("name")) {
        title = person.getName();
      } else if(eventPrinter.getTitleField().equals("role")) {
        title = person.getRole();
      } else if(eventPrinter.getTitleField().equals("company")) {
        title = person.getCompany();
      } else if(eventPrinter.getTitleField().equals("headline")) {
        title = person.getHeadline();
      } else {
        title = person.getName();
      }

      if(eventPrinter.getSubtitleField().equals("name")) {
        subtitle = person.getName();
      } else if(eventPrinter.getSubtitleField().equals("role")) {
        subtitle = person.getRole();
      } else if(eventPrinter.getSubtitleField().equals("company")) {
        subtitle = person.getCompany();
      } else {
        subtitle = person.getHeadline();
      }

      if(eventPrinter.getExtraField().equals("name")) {
        extra = person.getName();
      } else if(eventPrinter.getExtraField().equals("role")) {
        extra = person.getRole();
      } else if(eventPrinter.getExtraField().equals("company")) {
        extra = person.getCompany();
      } else {
        extra = person.getHeadline();
      }

      // Empty or blank values become "-", so no field between separators is empty.
      if(title == null || title.trim().equals("")) {
        title = "-";
      }

      if(subtitle == null || subtitle.trim().equals("")) {
        subtitle = "-";
      }

      if(extra == null || extra.trim().equals("")) {
        extra = "-";
      }


      String saltedID;
      // The limits of 40, 50 and 50 characters apply before stripping, so a stripped field can end
      // up shorter.
      title = reduce(title,40);
      subtitle = reduce(subtitle,50);
      extra = reduce(extra,50);
      // The removed set includes the pipe, so a name or company cannot add extra separators to the
      // message.
      title = title.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]","");
      subtitle = subtitle.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]","");
      extra = extra.replaceAll("[{}|'\"\\[\\]&*^%$#!:;\\/?\\\\(\\)]","");

      MessageDigest md5 = MessageDigest.getInstance("MD5");

      // The hash is the MD5 of personID with a fixed suffix appended; %032x restores the leading
      // zeros that BigInteger drops, always giving 32 lowercase hex digits.
      saltedID = personID + "YOUR_HASH_SALT";
      md5.update(saltedID.getBytes());
      String hash = String.format("%032x", new BigInteger(1, md5.digest()));

      return hash + "|" + mode + "|" + align + "|" + personID + "|" + title + "|" + subtitle + "|" + extra;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return null;
  }

  private String reduce(String source, int maxSize) {
    String result = source;
    // Each pass abbreviates the last word longer than one character to its first letter, e.g.
    // "Maria Silva Santos" becomes "Maria Silva S". If every word is already one letter and the
    // text is still too long, it is cut to maxSize characters.
    while(result.length() > maxSize) {
      // Arrays.asList returns a fixed-size list backed by the array, which still allows reverse
      // and set, the only changes made here. After reversing, the first match found is the last
      // qualifying word.
      List<String> list = Arrays.asList(result.split(" "));
      Collections.reverse(list);
      boolean abbreviated = false;
      for(int i=0; i<list.size(); i++) {
        String s = list.get(i);
        if(s.length() > 1) {
          s = s.substring(0,1);
          list.set(i,s);
          abbreviated = true;
          break;
        }
      }
      if(!abbreviated) {
        return result.substring(0, maxSize);
      }
      Collections.reverse(list);
      result = TextUtils.join(" ", list);
    }
    return result;
  }

  @TargetApi(18)
  public void print(Person person) {
    // characteristic is non-null only after a successful discovery, which also means gatt has
    // already been stored.
    if (characteristic != null) {
      String message = buildMessage(person);
      Log.d("PH",message);
      characteristic.setValue(message);
      gatt.writeCharacteristic(characteristic);
    }
  }

  @SuppressLint("NewApi")
  private void setupBluetoothGattCallbacks(final Activity context) {
    bgc = new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // gatt is kept only on a successful connection. Any other state, including a later
        // disconnect, closes it and finishes the hosting activity.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
          Log.d("BLE", "start discover");
          gatt.discoverServices();
          PrinterHelperBLE.this.gatt = gatt;
        } else {
          Log.d("BLE", "error discover");
          gatt.disconnect();
          gatt.close();
          ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, context);
          context.finish();
        }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d("BLE", "onServicesDiscovered");
        discoveredServices = true;
        if(progressDialog != null) {
          progressDialog.dismiss();
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
          // getService returns null if the printer lacks the service, which leaves characteristic
          // null for the check below.
          BluetoothGattService service = gatt.getService(BLE.PRINTER_SERVICE_UUID);
          characteristic = service == null ? null : service.getCharacteristic(BLE.PRINTER_CHARACTERISTIC_UUID);
          if(characteristic == null) {
            Log.d("BLE","Connection failed!");
            ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, context);
            context.finish();
          }
        } else {
          Log.d("BLE", "onServicesDiscovered error");
          ToastHelper.make(R.string.snackbar_text_could_not_connect_to_printer, context);
          context.finish();
        }
      }
    };
  }

  private void doLoadEventPrinter() {
    // Registers only to receive the settings reply; the stored settings are used until that reply
    // arrives.
    EventBusHelper.register(EventBus.getDefault(), this);
    eventPrinter = EventPrinter.fromBD(progressDialog.getContext());
    EventBus.getDefault().post(new EventService.LoadEventPrinter(user, event));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLoadEventPrinter(EventService.EventPrinterLoaded ev) {
    // Unregistering at once means only the first settings reply is handled.
    EventBusHelper.unregister(EventBus.getDefault(), this);
    loadedEventPrinter = true;
    // An empty body gives placeholder settings, which are not saved; a real body is stored through
    // the dialog's context.
    if(ev.response.body() == null) {
      eventPrinter = EventPrinter.placeholder();
    } else {
      eventPrinter = ev.response.body();
      eventPrinter.saveToBD(progressDialog.getContext());
    }
    if(progressDialog != null) {
      progressDialog.dismiss();
    }
  }
}
