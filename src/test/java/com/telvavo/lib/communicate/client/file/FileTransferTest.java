/*
 * Robolectric tests that run FileClient against FileServerStandIn, a local Netty file server on a
 * fixed loopback port. A client connects only after a simulated Wi-Fi CONNECTED broadcast. The
 * tests then check that it reconnects after the server drops it, that files sent each way arrive
 * byte for byte, and that close or Wi-Fi disabling ends its connection retries. Server and client
 * live in fields so that tearDown can close whatever a test created.
 */
package com.telvavo.lib.communicate.client.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telvavo.lib.communicate.Waits;
import com.telvavo.lib.communicate.core.message.transmit.file.TeachingVideoMessage;
import com.telvavo.stubs.FileServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * TemporaryFolder gives each test fresh directories and files and deletes them after the test,
     * so file names such as lesson.mp4 never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File serverDir;
    private FileServerStandIn server;
    private FileClient client;

    @Before
    public void setUp() throws Exception {
        serverDir = folder.newFolder("server");
    }

    @After
    public void tearDown() {
        // Both null checks are needed: some tests never build a server, and f1 closes the client
        // itself and sets the field to null. The server binds the fixed port, so it must be closed
        // or the next test's bind would fail.
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.close();
        }
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers a broadcast only when the main looper runs, so idle() makes sure
        // every receiver has handled the intent before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifiConnected() {
        // A NetworkInfo in state CONNECTED of type TYPE_WIFI is what the client is expected to
        // react to; without this broadcast, nothingIsSentWhileNotConnected expects no connection
        // at all.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    private FileClient connectedClient() throws Exception {
        // The server is started before the broadcast so that the client's first connection attempt
        // finds it listening instead of failing and waiting to retry.
        server = new FileServerStandIn(serverDir.getPath());
        client = new FileClient(app, null);
        wifiConnected();
        Waits.until("connection", () -> server.clientCount() == 1);
        return client;
    }

    private File randomFile(String name, int length) throws Exception {
        byte[] bytes = new byte[length];
        // Seeding Random with the length makes the content repeatable for each size (300_000 bytes
        // always gives the same bytes), while still varying enough that a shifted or truncated
        // copy fails the comparison.
        new Random(length).nextBytes(bytes);
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void awaitSame(File sent, File received) throws Exception {
        // The file arrives asynchronously, so the test first waits until the lengths match
        // (File.length() is 0 while the file is absent). Equal length does not prove equal
        // content, hence the full byte comparison after it.
        Waits.until(received.getName(), () -> received.length() == sent.length());
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
    }

    @Test
    public void f1ConnectsOnWifiReconnectsAfterDropAndCloses() throws Exception {
        connectedClient();
        // Closing the server-side channels simulates a lost connection. No new Wi-Fi broadcast is
        // sent, so the reconnection must come from the client on its own.
        server.dropClients();
        Waits.until("reconnection", () -> server.clientCount() == 1);

        client.close();
        client = null;
        Waits.until("close", () -> server.clientCount() == 0);
        // After the count reaches 0, a further half second lets a wrongly scheduled reconnect show
        // up before the count is checked again.
        Thread.sleep(500);
        assertEquals(0, server.clientCount());
    }

    @Test
    public void f2SendsAFileToTheServer() throws Exception {
        File video = randomFile("lesson.mp4", 300_000);
        connectedClient().sendFile2Server(new TeachingVideoMessage(video.getPath(), video.length()));
        // The server is expected to store the upload under the same file name in its own folder.
        awaitSame(video, new File(serverDir, "lesson.mp4"));
    }

    @Test
    public void f3ReceivesAFileFromTheServer() throws Exception {
        File slides = randomFile("slides.pdf", 50_000);
        connectedClient();
        server.sendFile(slides.getPath());
        // A file pushed by the server is expected in the app's internal files directory under its
        // original name.
        awaitSame(slides, new File(app.getFilesDir(), "slides.pdf"));
    }

    @Test
    public void nothingIsSentWhileNotConnected() throws Exception {
        File video = randomFile("early.mp4", 1000);
        server = new FileServerStandIn(serverDir.getPath());
        client = new FileClient(app, null);
        // No Wi-Fi broadcast has been sent, so this send must neither open a connection nor
        // deliver the file; the 300 ms sleep gives a wrong attempt time to show up.
        client.sendFile2Server(new TeachingVideoMessage(video.getPath(), video.length()));
        Thread.sleep(300);
        assertEquals(0, server.clientCount());
        assertFalse(new File(serverDir, "early.mp4").exists());
    }

    @Test
    public void wifiDisablingAndCloseStopTheRetries() throws Exception {
        // Two clients are used so that both stop signals are tested: one client is closed, and the
        // other only sees Wi-Fi disabling. Because no server is running yet, the attempts started
        // by wifiConnected fail.
        FileClient closed = new FileClient(app, null);
        client = new FileClient(app, null);
        wifiConnected();
        Thread.sleep(500);
        closed.close();
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING));
        // The server starts only after both stop signals. Any retry that survived would now
        // succeed and raise the client count.
        server = new FileServerStandIn(serverDir.getPath());
        // Clearing the log drops the entries from the earlier failed attempts, so the loop below
        // sees only what happens after the stop signals.
        ShadowLog.clear();
        // A retry would come 10 s after the failed attempt.
        Thread.sleep(11_000);
        assertEquals(0, server.clientCount());
        // A FileClient log message starting with "run:" is taken as the sign that a connection
        // loop ran again.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FileClient")) {
            assertFalse("a retry loop still runs: " + item.msg, item.msg.startsWith("run:"));
        }
    }
}
