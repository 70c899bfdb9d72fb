/*
 * Singleton that decides whether the signed-in user may publish a Bluetooth proximity check-in
 * and, if so, listens for one incoming RFCOMM connection. isElegibleToPublishCheckIn stores
 * GlobalContents in the instance; startPublishing and makeUUID read that field, so the eligibility
 * check must run before publishing. Publishing renames the adapter to the user's person ID and
 * opens a listening socket whose service UUID ends in the zero-padded event ID, served by
 * AcceptThread. dispose cancels that thread and clears both static fields, so the next getInstance
 * builds a fresh helper.
 */
package com.dalmeria.inevent.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import java.io.IOException;
import java.util.UUID;

public class BTCheckInHelper {

    private static BTCheckInHelper instance;

    private GlobalContents globalContents;

    /**
     * Static, and re-read from the system on every getInstance call; null on devices without
     * Bluetooth.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private AcceptThread acceptThread;

    /**
     * Creates the instance lazily and refreshes the adapter reference each time, so a later call
     * after dispose has cleared it restores it.
     */
    public static BTCheckInHelper getInstance() {

        if (instance == null) {
            instance = new BTCheckInHelper();
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return instance;
    }

    /**
     * Returns true only when a company tool, current event and signed-in user all exist, proximity
     * check-in is enabled, the device has a Bluetooth adapter, and the user is neither staff nor
     * already present.
     */
    public boolean isElegibleToPublishCheckIn(Context hookContext) {

        CompanyTool companyTool = GlobalContents.getCompanyTool(hookContext);

        if (companyTool != null) {
            boolean proximityCheckIn = companyTool.isProximity();

            boolean hasBlueToothSupport = bluetoothAdapter != null;

            // Stored on the instance only when a company tool exists; later publishing depends on
            // it having been set here.
            globalContents = GlobalContents.getGlobalContents(hookContext);

            Event currentEvent = globalContents.getCurrentEvent();
            boolean currentEventIsNotNull = currentEvent != null;

            Person authenticatedUser = globalContents.getAuthenticatedUser();

            boolean userIsNotNull = authenticatedUser != null;


            if (currentEventIsNotNull && userIsNotNull) {
                if (proximityCheckIn) {
                    if (hasBlueToothSupport) {
                        if (!authenticatedUser.isStaff(hookContext)) {
                            if (!authenticatedUser.isPresent()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The finally block clears the thread reference even if cancel throws; the static adapter and
     * instance are then cleared so later use goes through getInstance.
     */
    public void dispose() {
        try {
            if (acceptThread != null) {
                acceptThread.cancel();
            }
        } finally {
            acceptThread = null;
        }

        bluetoothAdapter = null;
        instance = null;

    }

    public boolean canStartPublish() {
        return false;
    }

    /**
     * Does nothing without a signed-in user; an IOException raised while opening the listener is
     * caught and printed, not passed to the caller.
     */
    public void startPublishing() {

        Person authenticatedUser = globalContents.getAuthenticatedUser();
        boolean userIsNotNull = authenticatedUser != null;

        if (userIsNotNull) {
            try {
                bluetoothAdapter.setName(String.valueOf(authenticatedUser.getPersonID()));
                // Closing the earlier listener first keeps only one server socket open per helper.
                if (acceptThread != null) {
                    acceptThread.cancel();
                }
                acceptThread = new AcceptThread(authenticatedUser);
                // The AcceptThread constructor swallows IOException and leaves the socket null;
                // that case is turned into an IOException here so no thread is started.
                if (acceptThread.mmServerSocket == null) {
                    acceptThread = null;
                    throw new IOException("Listening socket could not be opened");
                }
                acceptThread.start();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds the service UUID string from a fixed prefix plus the event ID padded to 12 digits:
     * for event ID 345, "345" is reversed to "543", nine zeros are appended, and reversing again
     * gives "000000000345". With no current event the result stays empty.
     */
    private String makeUUID() {
        String uuid = "";

        Event currentEvent = globalContents.getCurrentEvent();
        boolean currentEventIsNotNull = currentEvent != null;
        if (currentEventIsNotNull) {
            String s = String.valueOf(currentEvent.getEventID());
            int deslocation = 12 - s.length();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(s);
            stringBuilder.reverse();

            // left-pad the event id with zeros to 12 digits
            int i = deslocation;
            while (i > 0) {
                stringBuilder.append("0");
                i--;
            }

            stringBuilder.reverse();

            uuid = "68BDA01F-6094-46C6-8339-" + stringBuilder.toString();
        }

        return uuid;
    }

    /**
     * Listener thread holding one RFCOMM server socket; it ends after the first accepted
     * connection or when cancel closes the socket.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        public AcceptThread(Person authenticatedUser) {
            // Use a temporary object that is later assigned to mmServerSocket,
            // because mmServerSocket is final
            BluetoothServerSocket tmp = null;
            try {
                bluetoothAdapter.setName(String.valueOf(authenticatedUser.getPersonID()));
                // Insecure RFCOMM needs no pairing; the service record is named after the user's
                // person ID and uses the event-based UUID from makeUUID.
                tmp = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(
                        String.valueOf(authenticatedUser.getPersonID()),
                        UUID.fromString(makeUUID()));


            } catch (IOException e) { }
            // Null when opening failed; startPublishing checks this before starting the thread.
            mmServerSocket = tmp;
        }

        public void run() {
            BluetoothSocket socket = null;
            // Keep listening until exception occurs or a socket is returned
            while (true) {
                try {
                    // accept blocks; when cancel closes the socket from another thread, accept
                    // throws and the loop breaks.
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                // If a connection was accepted
                if (socket != null) {
                    try {
                        // The server socket is closed after the first connection, so at most one
                        // client is accepted per thread.
                        mmServerSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }

        /** Will cancel the listening socket, and cause the thread to finish */
        public void cancel() {
            try {
                mmServerSocket.close();
            } catch (IOException e) { }
        }
    }

}
