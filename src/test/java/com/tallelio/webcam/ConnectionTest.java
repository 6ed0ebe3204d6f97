/*
 * Runs the launcher or the front-camera activity against the fake host and checks how each one
 * reaches the other end. One way is zero-conf, through a Receiver; the other is the
 * user_ip_address preference, reaching a Peer that listens on CommHandler.PORT. Peer reads the
 * app's 16-byte-header messages whole and keeps them across reconnects, so its counts only grow
 * during a test. Tests wait with runUntil, which idles the main looper between real-time polls.
 * Some tests also push START_STREAMING to the app and watch the record button, the dialogs and the
 * audio messages it sends.
 */
package com.tallelio.webcam;

import static com.tallelio.webcam.Host.LOOPBACK;
import static com.tallelio.webcam.Host.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.tallelio.epoccam.R;
import com.tallelio.webcam.comm.CommHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import receiver.Receiver;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Message ids, compared with the header's int at offset 8 as Peer.intAt reads it.
     */
    private static final int KEEP_ALIVE = 131077;
    private static final int START_STREAMING = 131075;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<? extends Activity> controller;
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The IP address way connects to this address, where the Peer listens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_ip_address", LOOPBACK).commit();
    }

    @After
    public void tearDown() throws IOException {
        // Null when a test has already destroyed the activity itself, so it isn't destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    public void zeroConfWayConnectsAndSendsKeepAlive() throws Exception {
        Receiver receiver = new Receiver(LOOPBACK, folder.getRoot());
        receiver.start();
        try {
            controller = Host.launch(MainActivity.class, null);
            // Each received entry is matched by its first two values against the keep-alive id and
            // a body length of 352 - 16 = 336, a 352-byte message less its header.
            assertTrue(runUntil(() -> receiver.received.stream()
                    .anyMatch(m -> m[0] == KEEP_ALIVE && m[1] == 352 - 16), 20000));
        } finally {
            receiver.close();
        }
    }

    @Test
    public void ipAddressWayConnectsAfterFourteenSecondsReconnectsAndOnDestroyStoresTheAddress()
            throws Exception {
        fallBackToTheIpAddressWay(MainActivity.class);
        // The first message on the link is 352 bytes long in all.
        assertEquals(352, peer.messages.get(0).length);
        peer.drop();
        // messages is never cleared, so the keep-alive count includes the first connection's;
        // connections == 2 is what proves the reconnect.
        assertTrue(runUntil(() -> peer.connections == 2 && peer.count(KEEP_ALIVE) > 1, 5000));

        // Destroying is what stores lastIpAddress, and the controller is cleared so that tearDown
        // doesn't destroy it a second time.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(LOOPBACK, PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getString("lastIpAddress", null));
    }

    @Test
    public void frontCameraFallsBackToTheIpAddressWayStartsOnAHeaderOnlyMessageAndReconnects()
            throws Exception {
        fallBackToTheIpAddressWay(MainActivityFront.class);
        startsRecordingOnAHeaderOnlyStartStreaming();
        peer.drop();
        assertTrue(runUntil(() -> peer.connections == 2 && peer.count(KEEP_ALIVE) > 1, 5000));
    }

    @Test
    public void headerOnlyStartStreamingSetsRecordingGoing() throws Exception {
        connectByIpAddress();
        startsRecordingOnAHeaderOnlyStartStreaming();
    }

    private void startsRecordingOnAHeaderOnlyStartStreaming() throws Exception {
        // Header only: the length is 0 and no body bytes follow.
        peer.send(START_STREAMING, 0);
        Button record = (Button) controller.get().findViewById(R.id.btn_record);
        // "Stop record" on btn_record shows that recording runs; by then the first dialog shown,
        // the one from launch, must be gone.
        assertTrue(runUntil(() -> "Stop record".equals(record.getText().toString()), 12000));
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void audioGoesOutOnStartStreamingStopsOnDisconnectAndStartsAgain() throws Exception {
        // Microphone bytes count up from 7, so the body check below knows exactly what to expect.
        Host.microphone((byte) 7);
        connectByIpAddress();
        peer.send(START_STREAMING, 8);

        assertTrue(runUntil(() -> peer.count(CommHandler.MSG_AUDIO) > 1, 5000));
        byte[] audio = peer.first(CommHandler.MSG_AUDIO);
        // The body after the 16-byte header must be the microphone's bytes 7, 8, 9 and on; past
        // 127 both sides wrap the same way, since both cast to byte.
        byte[] expected = new byte[audio.length - 16];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) (7 + i);
        }
        assertArrayEquals(expected, Arrays.copyOfRange(audio, 16, audio.length));

        peer.drop();
        assertTrue(runUntil(() -> peer.connections == 2 && peer.count(KEEP_ALIVE) > 1, 5000));
        // After the reconnect, audio must stay stopped until another START_STREAMING arrives; a
        // second with no new MSG_AUDIO shows this.
        int audioBefore = peer.count(CommHandler.MSG_AUDIO);
        runUntil(() -> false, 1000);
        assertEquals(audioBefore, peer.count(CommHandler.MSG_AUDIO));

        peer.send(START_STREAMING, 8);
        assertTrue(runUntil(() -> peer.count(CommHandler.MSG_AUDIO) > audioBefore, 3000));
    }

    @Test
    public void droppedConnectionShowsLostAndReconnects() throws Exception {
        connectByIpAddress();
        peer.drop();

        // The lost dialog is found by its title, and the same object is kept so its dismissal can
        // be checked after the reconnect.
        assertTrue(runUntil(() -> ShadowDialog.getLatestDialog() != null && "Connection to server lost"
                .equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle()), 5000));
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(runUntil(() -> peer.connections == 2 && peer.count(KEEP_ALIVE) > 1, 5000));
        assertTrue(runUntil(() -> !lost.isShowing(), 2000));
    }

    /** Starts the activity, and sees it connect to the peer by IP address only after 14 s. */
    private void fallBackToTheIpAddressWay(Class<? extends Activity> type) throws Exception {
        peer = new Peer();
        controller = Host.launch(type, null);
        // A set commHandler shows the activity has begun connecting; for one more second nothing
        // may reach the peer.
        assertTrue(runUntil(() -> ReflectionHelpers.getStaticField(type, "commHandler") != null, 2000));
        assertFalse(runUntil(() -> peer.connections > 0, 1000));

        // idleFor moves the main looper's clock 15 s ahead with no real waiting, past the 14 s
        // after which the activity falls back to the IP address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(runUntil(() -> peer.count(KEEP_ALIVE) > 0, 5000));
    }

    /** Starts the launcher with the IP address way chosen, and waits for its keep-alive. */
    private void connectByIpAddress() throws Exception {
        peer = new Peer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ipadressworked", 1).commit();
        controller = Host.launch(MainActivity.class, null);
        assertTrue(runUntil(() -> peer.count(KEEP_ALIVE) > 0, 5000));
    }

    /** The test's own end of the app's connection, on the receiver's port: keeps every message. */
    static final class Peer {
        /**
         * Messages are kept whole, header included; the list is synchronized because the accept
         * thread adds to it while the test thread reads.
         */
        final List<byte[]> messages = Collections.synchronizedList(new ArrayList<>());
        /**
         * Written only by the accept thread, and volatile so that test-thread polls see each new
         * connection.
         */
        volatile int connections;
        private final ServerSocket server = new ServerSocket();
        /**
         * The latest accepted socket; send, write and drop act on it, so they need a connection
         * first.
         */
        private volatile Socket socket;

        Peer() throws IOException {
            // Must be set before bind, so each test can bind the port again while an earlier
            // test's sockets linger.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(LOOPBACK, CommHandler.PORT));
            Thread thread = new Thread(this::accept);
            // A daemon thread, so a blocked accept never keeps the JVM alive once the tests end.
            thread.setDaemon(true);
            thread.start();
        }

        private void accept() {
            try {
                while (true) {
                    socket = server.accept();
                    connections++;
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    try {
                        while (true) {
                            byte[] header = new byte[16];
                            in.readFully(header);
                            // The body length is the little-endian int at offset 12, so the array
                            // is sized 16 + length before the body is read into it.
                            byte[] message = Arrays.copyOf(header, 16 + intAt(header, 12));
                            in.readFully(message, 16, message.length - 16);
                            messages.add(message);
                        }
                    } catch (IOException dropped) {
                        // the next connection is taken
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        }

        int count(int id) {
            // Streaming a synchronized list requires holding its lock, or adds from the accept
            // thread could break the iteration.
            synchronized (messages) {
                return (int) messages.stream().filter(m -> intAt(m, 8) == id).count();
            }
        }

        byte[] first(int id) {
            synchronized (messages) {
                // Throws NoSuchElementException when no message has that id, so callers first wait
                // for count to be positive.
                return messages.stream().filter(m -> intAt(m, 8) == id).findFirst().get();
            }
        }

        void send(int id, int length) throws IOException {
            write(message(id, length));
        }

        void write(byte[] bytes) throws IOException {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        }

        static byte[] message(int id, int length) {
            byte[] message = new byte[16 + length];
            // CommHandler.putHeader fills the header, and the body is left as zero bytes.
            CommHandler.putHeader(message, id, length);
            return message;
        }

        void drop() throws IOException {
            socket.close();
        }

        void close() throws IOException {
            server.close();
            if (socket != null) {
                socket.close();
            }
        }

        static int intAt(byte[] buffer, int offset) {
            // Little-endian, as the header is written; for example bytes 0x50 0x01 0x00 0x00 at
            // offset 12 read as 336.
            return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
        }
    }
}
