package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.adapter.PendingRequestAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.PendingRequest;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.offlinesync.SyncCheckInService;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** Check-ins made while the device is offline wait in the queue and go out on sync. */
public class StaffOfflineTest extends StaffAppTest {

    private static Network network;

    @BeforeClass
    public static void routeThroughTheNetwork() throws IOException {
        network = new Network(new URL(server.baseUrl()).getPort());
        System.setProperty("inevent.api.url", "http://127.0.0.1:" + network.listener.getLocalPort() + "/api/");
    }

    @AfterClass
    public static void endTheNetwork() throws IOException {
        network.listener.close();
    }

    /** An offline check-in is queued, refused a second time, listed as pending, and sent by "sync". */
    @Test
    public void offlineCheckInIsQueuedAndSent() throws Exception {
        network.up = true;
        JsonObject joy = attendee("Joy Offline");
        signIn("staff@example.com", "staff123", 1);
        Activity scanner = start(ScannerActivity.class, new Intent().putExtra("type", QrCodeScannerHelper.TYPE.CHECK_IN_EVENT));
        waitFor("people pre-cache", () -> person(scanner, joy) != null);

        network.cut();
        ZBarScannerView camera = (ZBarScannerView) scanner.findViewById(R.id.zBarScannerView);
        assertTrue(camera.scan(joy.get("qrCode").getAsString()));
        waitFor("queued check-in", () -> pending(scanner).size() == 1);
        idle(2500);
        assertTrue(camera.scan(joy.get("qrCode").getAsString()));
        assertTrue(dialogText().contains(scanner.getString(R.string.staff_already_checked_in)));
        assertEquals(1, pending(scanner).size());

        network.up = true;
        Activity menu = start(AccessControllerActivity.class, new Intent().putExtra("type", AccessControllerActivity.TYPE.both));
        tapRow(menu, menu.getString(R.string.offline_sync_action));
        Activity queue = next(menu);
        RecyclerView list = (RecyclerView) queue.findViewById(R.id.recyclerView);
        waitFor("pending report", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        PendingRequestsActivity.Report report = ((PendingRequestAdapter) list.getAdapter()).getItem(0);
        assertEquals(Long.valueOf(1), report.getTotalPending());

        shadowOf(queue).clickMenuItem(R.id.sync);
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(SyncCheckInService.class, upload).create().handleIntent();
        waitFor("sent", () -> pending(queue).isEmpty() && !rows("checklogs", "personID", joy.get("personID").getAsString()).isEmpty());
    }

    private static List<PendingRequest> pending(Activity a) {
        try {
            return ContentHelper.getDbHelper(a).getPendingRequestDao().queryForEq("sended", false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object person(Activity a, JsonObject p) {
        try {
            return ContentHelper.getDbHelper(a).getPersonDao().queryForId(p.get("personID").getAsInt());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The network between the app and the backend stand-in: a TCP relay that can be cut. */
    private static final class Network {
        final ServerSocket listener;
        final List<Socket> open = new CopyOnWriteArrayList<>();
        volatile boolean up = true;

        Network(int backend) throws IOException {
            listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        Socket app = listener.accept();
                        if (!up) {
                            app.close();
                            continue;
                        }
                        Socket to = new Socket(InetAddress.getLoopbackAddress(), backend);
                        open.add(app);
                        open.add(to);
                        pipe(app, to);
                        pipe(to, app);
                    } catch (IOException e) {
                        // the listener was closed
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        void cut() throws IOException {
            up = false;
            for (Socket s : open)
                s.close();
            open.clear();
        }

        private static void pipe(Socket from, Socket to) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[8192];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                } catch (IOException e) {
                    // one side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException e) {
                    // already closed
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }
}
