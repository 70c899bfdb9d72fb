/*
 * Drives a label printer over a Bluetooth serial socket with a small JSON request and reply
 * protocol, and loads the per-event printer settings that decide the label size. connect() opens
 * the socket and authenticates. Once the printer answers "ok", a keep-alive round is posted on
 * EventBus, and each successful round posts the next one, so the loop runs on background threads
 * until the connection drops. Printing also goes through EventBus: print() posts an EventPrintJob
 * that printJob() handles asynchronously. The volatile printing and keepAliveRunning flags keep
 * the two from using the socket at the same time, and the listener reports start, end, disconnect
 * and settings changes.
 */
package com.dalmeria.inevent.helper;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrinterHelper {

  public static final String TAG = "PrinterHelper";

  private static final UUID   uuid              = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final String key               = "YOUR_PRINTER_KEY";
  /**
   * Pause after each successful keep-alive round. keepAliveRunning is false during this pause,
   * which is the window printJob waits for.
   */
  private static final int    keepAliveWaitMillis = 2500;

  private String mac;
  private BluetoothSocket btsocket;
  /**
   * Both flags are volatile because the keep-alive and print subscribers run on separate ASYNC
   * threads and poll each other's flag in busy-wait loops.
   */
  private volatile boolean keepAliveRunning = false;
  private volatile boolean printing         = false;
  private boolean connected        = false;
  private boolean frontBack        = false;
  /**
   * Counts failed connect attempts. Attempts made while it is 0, 1 or 2 use the reflective socket
   * call; from the fourth attempt on, connect() uses the public API.
   */
  private int     conncounter      = 0;

  /**
   * One 1024-byte buffer serves both each status reply and the chunk size of the image transfer.
   */
  private byte[] buffer = new byte[1024];
  /**
   * Counts keep-alive rounds for the log line only; printJob declares its own local counter with
   * the same name.
   */
  int times = 0;

  private EventPrinter eventPrinter;
  private Person       person;
  private Person       user;
  private Event        event;
  private ProgressDialog progressDialog;

  private OnStatusUpdateListener onStatusUpdate;

  /**
   * Registering first lets onLoadEventPrinter receive the settings reply that doLoadEventPrinter
   * requests at the end. Until that reply arrives, eventPrinter holds the copy read from local
   * storage.
   */
  public PrinterHelper(String mac, Context context) {
    EventBusHelper.register(EventBus.getDefault(), this);

    this.mac = mac;
    GlobalContents globalContents = GlobalContents.getGlobalContents(context);
    this.user = globalContents.getAuthenticatedUser();
    this.event = globalContents.getCurrentEvent();

    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(context.getString(R.string.progress_please_wait));
    progressDialog.setCanceledOnTouchOutside(false);

    doLoadEventPrinter(context);
  }

  public PrinterHelper(String mac, Context context, OnStatusUpdateListener onStatusUpdateListener) {
    this(mac, context);
    this.onStatusUpdate = onStatusUpdateListener;
  }

  public boolean connect() {
    EventBusHelper.register(EventBus.getDefault(), this);
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);

    // An active device scan is known to slow down or disturb RFCOMM connections, so it is stopped
    // before connecting.
    if(mBluetoothAdapter.isDiscovering()) {
      mBluetoothAdapter.cancelDiscovery();
    }

    try {

      // The first three attempts call createRfcommSocket on channel 1 through reflection. After
      // three failures it falls back to the service-record lookup with uuid.
      if(conncounter < 3) {
        Log.d(TAG, "Connecting through hidden API");
        Method m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
        btsocket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
      } else {
        Log.d(TAG, "Connecting through regular API");
        btsocket = device.createRfcommSocketToServiceRecord(uuid);
      }
      btsocket.connect();
      if(btsocket.isConnected()) {
        String status;

        OutputStream os = btsocket.getOutputStream();
        InputStream is = btsocket.getInputStream();


        // Authentication: the key goes first, and the printer must reply with a JSON object whose
        // "status" is "ok".
        os.write(key.getBytes(), 0, key.length());

        status = readStatus(is);
        // A null status (no reply or unparsable reply) also fails the check, so connected is true
        // only for an exact "ok".
        connected = !(status == null || !status.equals("ok"));

        if(connected) {
          keepAlive();
        }
        // A rejected key returns false here without closing the socket or counting the attempt;
        // only exceptions and an unconnected socket reach the cleanup below.
        return connected;

      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if(btsocket != null) {
      try {
        btsocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    conncounter += 1;
    return false;
  }

  public void disconnect() {
    if(btsocket != null) {
      try {
        btsocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Makes a single read() call, parses those bytes as a JSON object and returns its "status"
   * string. Any failure, such as end of stream, non-JSON data or a missing field, yields null.
   */
  private String readStatus(InputStream is) {
    String status = null;
    try {
      int n = is.read(buffer);
      String str = new String(buffer, 0, n, Charset.forName("UTF-8"));
      JsonElement json = new JsonParser().parse(str);
      status = json.getAsJsonObject().get("status").getAsString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return status;
  }

  /**
   * Posting instead of calling runs the round on an EventBus ASYNC thread; because each round
   * posts the next, this forms a loop without a dedicated thread.
   */
  private void keepAlive() {
    EventBus.getDefault().post(new EventKeepAlive());
  }

  //==== KEEP ALIVE =====================================================================
  //<editor-fold desc="Keep alive" defaultstate="collapsed">

  //The actual keep alive lifecycle
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void runKeepAlive(EventKeepAlive ev) throws InterruptedException {
    // While a print holds the socket, this round waits and clears keepAliveRunning during each
    // sleep, so printJob never blocks on it. The flag is set again before the socket is used.
    keepAliveRunning = true;
    while (printing) {
      keepAliveRunning = false;
      try {
        Thread.sleep(keepAliveWaitMillis);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      keepAliveRunning = true;
    }

    keepAliveRunning = true;
    String status;

    try {

      OutputStream os = btsocket.getOutputStream();
      InputStream  is = btsocket.getInputStream();

      JsonObject jout = new JsonObject();
      // The ping is {"isAlive":true}, and the printer must answer with status "ok".
      jout.addProperty("isAlive", true);
      String sout = jout.toString();

      os.write(sout.getBytes(),0,sout.length());

      status = readStatus(is);
      Log.d(TAG, "keepAlive status (" + times + "): " + status);
      times += 1;
      if (status != null && status.equals("ok")) {
        keepAliveRunning = false;
        Thread.sleep(keepAliveWaitMillis);
      } else {
        // A non-ok reply is treated like an I/O failure, so it takes the disconnect path below.
        throw new IOException();
      }

      if(this.connected) {
        keepAlive();
      }

    } catch (IOException e) {
      // Closing clears connected, so no further keep-alive round is posted. It comes before the
      // listener, whose reconnect registers the helper again after close() unregistered it.
      close();
      if(onStatusUpdate != null) {
        onStatusUpdate.onDisconnected();
      }
    }

    // Cleared on every exit so that a waiting printJob can proceed.
    keepAliveRunning = false;

  }
  //</editor-fold>

  public void printPerson(Person person, Context context) {
    // The stored person is handed back in onPrintEnd. printPerson reports onPrintStart itself and
    // then calls the two-argument print, which does not report it again.
    this.person = person;
    Log.d(TAG, "printPerson labelBuild");
    if(onStatusUpdate != null) {
      onStatusUpdate.onPrintStart();
    }
    LabelBuilder labelBuilder = new LabelBuilder(this.eventPrinter);
    File image = labelBuilder.build(context, person);
    print(image, null);
    Log.d(TAG, "printPerson labelBuildDone");

  }

  public LabelBuilder getLabelBuilder() {
    return new LabelBuilder(this.eventPrinter);
  }

  public EventPrinter getEventPrinter() {
    return this.eventPrinter;
  }

  //==== PRINT =====================================================================
  //<editor-fold desc="Print" defaultstate="collapsed">
  public void print(File image) {
    // Only this overload reports onPrintStart; print(File, String) posts the job silently.
    if(onStatusUpdate != null) {
      onStatusUpdate.onPrintStart();
    }
    print(image, null);
  }

  public void print(File image, String preType) {
    EventPrintJob job = new EventPrintJob(image, preType);
    // Tagging the job lets each registered helper handle only its own jobs; a job with a null
    // target is accepted by every helper.
    job.target = this;
    EventBus.getDefault().post(job);
  }

  //The actual print lifecycle
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void printJob(EventPrintJob ev) {
    if (ev.target != null && ev.target != this) {
      return;
    }
    File image = ev.image;
    String preType = ev.preType;

    Log.d(TAG, "printJob");

    String status = null;
    FileInputStream fis;

    // Set before waiting so that any keep-alive round starting now holds back. The loop then polls
    // every 100 ms until a round already using the socket finishes.
    printing = true;

    while(keepAliveRunning) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    Log.d(TAG, "printJob start");
    int times = 0;
    // Sends the image once, or twice when frontBack is set: times goes 0 to 1 after the first
    // pass, 1 <= 1 repeats, and 2 stops.
    do {
      if (eventPrinter == null) {
        // Falls back to placeholder settings if none were loaded from storage or the server.
        eventPrinter = EventPrinter.placeholder();
      }
      String type = eventPrinter.getType();
      if (preType != null) {
        // preType overrides the printer's type for this job only.
        type = preType;
      }
      LabelBuilder.Mode mode = new LabelBuilder.Mode(type);

      try {

        OutputStream os = btsocket.getOutputStream();
        InputStream  is = btsocket.getInputStream();

        JsonObject jout = new JsonObject();
        // Header sent first: {"size": file length in bytes, "mode": {width, height} for the
        // current type, "modes": all sizes from buildModes}. The printer must accept it before any
        // image bytes go out.
        jout.addProperty("size",image.length());

        JsonObject currentMode = new JsonObject();
        int width = LabelBuilder.Measurements.getRealWidthForQrCodeValue(mode.qrcode);
        int height = LabelBuilder.Measurements.getRealHeightForQrCodeValue(mode.qrcode);
        currentMode.addProperty("width", width);
        currentMode.addProperty("height", height);
        Log.d("Mode",currentMode.toString());

        jout.add("mode", currentMode);

        jout.add("modes", buildModes());

        String sout = jout.toString();
        Log.d("SOUT",sout);
        os.write(sout.getBytes(),0,sout.length());

        status = readStatus(is);

        if (status != null && status.equals("ok")) {
          // The raw file is streamed in chunks of up to 1024 bytes. If the header was rejected,
          // nothing is sent, but the second status below is still read.
          fis = new FileInputStream(image);
          int n=0;
          int totBytes = 0;
          try {
            os.flush();
            while(n != -1) {
              n = fis.read(buffer,0,buffer.length);
              if(n != -1) {
                os.write(buffer,0,n);
                totBytes += n;
              }
            }
            os.flush();
          } finally {
            fis.close();
          }
          Log.d(TAG,"printJob finished image transfer with " + totBytes);
        } else {
          Log.d(TAG, "printJob error unknown");
        }

        // The second reply reports the print result; on the last pass it is the value passed to
        // onPrintEnd as success.
        status = readStatus(is);

        if (status != null && status.equals("ok")) {
          Log.d(TAG, "printJob done");

        } else {
          Log.d(TAG, "printJob not printed");
        }

        times++;

      } catch (IOException e) {
        e.printStackTrace();
        // On I/O failure the job ends here: the connection is closed, printing is cleared and only
        // onDisconnected is reported, never onPrintEnd.
        close();
        printing = false;
        if(onStatusUpdate != null) {
          onStatusUpdate.onDisconnected();
        }
        return;
      }
    } while(frontBack && times <= 1);

    if(onStatusUpdate != null) {
      onStatusUpdate.onPrintEnd(status != null && status.equals("ok"), this.person);
      // person is cleared only when a listener is set.
      this.person = null;
    }

    printing = false;

  }
  //</editor-fold>

  public void close() {
    // Clearing connected first stops keep-alive rounds from being reposted. Unregistering stops
    // print jobs and settings replies from arriving until connect() registers again.
    connected = false;
    EventBusHelper.unregister(EventBus.getDefault(), this);
    if(btsocket != null) {
      InputStream is;
      OutputStream os;
      try {
        is = btsocket.getInputStream();
        is.close();
        os = btsocket.getOutputStream();
        os.close();
        btsocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Lists four label sizes, each using the width for value 0 and the heights for values 0, 1, 3
   * and 5.
   */
  private JsonArray buildModes() {
    JsonArray modes = new JsonArray();

    JsonObject mode = new JsonObject();
    mode.addProperty("width", LabelBuilder.Measurements.getRealWidthForQrCodeValue(0));
    mode.addProperty("height", LabelBuilder.Measurements.getRealHeightForQrCodeValue(0));
    modes.add(mode);

    mode = new JsonObject();
    mode.addProperty("width", LabelBuilder.Measurements.getRealWidthForQrCodeValue(0));
    mode.addProperty("height", LabelBuilder.Measurements.getRealHeightForQrCodeValue(1));
    modes.add(mode);

    mode = new JsonObject();
    mode.addProperty("width", LabelBuilder.Measurements.getRealWidthForQrCodeValue(0));
    mode.addProperty("height", LabelBuilder.Measurements.getRealHeightForQrCodeValue(3));
    modes.add(mode);

    mode = new JsonObject();
    mode.addProperty("width", LabelBuilder.Measurements.getRealWidthForQrCodeValue(0));
    mode.addProperty("height", LabelBuilder.Measurements.getRealHeightForQrCodeValue(5));
    modes.add(mode);

    return modes;
  }

  //Typicals
  public boolean isFrontBack() {
    return frontBack;
  }

  public void setFrontBack(boolean frontBack) {
    this.frontBack = frontBack;
  }

  public OnStatusUpdateListener getOnStatusUpdate() {
    return onStatusUpdate;
  }

  public void setOnStatusUpdate(OnStatusUpdateListener onStatusUpdate) {
    this.onStatusUpdate = onStatusUpdate;
  }

  //==== EVENTBUS STUFF =============================================
  //<editor-fold desc="EventBus" defaultstate="collapsed">

  public void doLoadEventPrinter(Context context) {
    // The stored copy is read only when no settings are held yet, but the server request is posted
    // on every call.
    if(eventPrinter == null) {
      eventPrinter = EventPrinter.fromBD(context);
    }
    EventBus.getDefault().post(new EventService.LoadEventPrinter(user, event));
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onLoadEventPrinter(EventService.EventPrinterLoaded ev) {
    // An empty body replaces the current settings with the placeholder, which is neither saved nor
    // reported to the listener. A real body is saved through the dialog's context and reported.
    if(ev.response.body() == null) {
      eventPrinter = EventPrinter.placeholder();
    } else {
      eventPrinter = ev.response.body();
      eventPrinter.saveToBD(progressDialog.getContext());
      if(onStatusUpdate != null) {
        onStatusUpdate.onEventPrinterLoaded(eventPrinter);
      }
    }
    if(progressDialog != null) {
      progressDialog.dismiss();
    }
  }
  //</editor-fold>

  public static class EventKeepAlive{}

  /**
   * Carries one print request over EventBus; print() fills target so that only the issuing helper
   * acts on it.
   */
  public static class EventPrintJob{
    public File image;
    public String preType;
    public PrinterHelper target;

    public EventPrintJob(File image, String preType) {
      this.image = image;
      this.preType = preType;
    }
  }

  public interface OnStatusUpdateListener {
    public void onDisconnected();
    public void onPrintStart();
    public void onPrintEnd(boolean success, Person person);
    public void onEventPrinterLoaded(EventPrinter eventPrinter);
  }
}
