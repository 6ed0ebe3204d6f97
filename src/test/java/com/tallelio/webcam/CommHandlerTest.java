/*
 * Drives a CommHandler against a loopback Peer and records every what code it posts to a
 * main-looper Handler. Each test starts connected, because the Before step waits for both
 * MSG_CONNECTED and the peer's first accepted socket.
 */
package com.tallelio.webcam;

import static com.tallelio.webcam.Host.LOOPBACK;
import static com.tallelio.webcam.Host.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tallelio.webcam.ConnectionTest.Peer;
import com.tallelio.webcam.comm.CommHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommHandlerTest {
    private final List<Integer> received = new ArrayList<>();
    /**
     * Messages reach this handler only when runUntil idles the paused main looper, so received is
     * only ever touched on the test thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            received.add(msg.what);
        }
    };
    private CommHandler comm;
    private Peer peer;

    @Before
    public void connect() throws Exception {
        peer = new Peer();
        comm = new CommHandler(RuntimeEnvironment.getApplication(), handler);
        comm.connect(LOOPBACK, null, 0, null, null);
        assertTrue(runUntil(() -> received.contains(MainActivity.MSG_CONNECTED)
                && peer.connections == 1, 3000));
    }

    @After
    public void tearDown() throws Exception {
        comm.disconnect();
        peer.close();
    }

    @Test
    public void bytesAreCutIntoWholeMessagesHowEverTheyArrive() throws Exception {
        // Sizes: first is 16 + 8 = 24 bytes and second is 16 + 0 = 16, sent together in one
        // 40-byte write; third is 16 + 20 = 36, split after 10 bytes, which falls inside its
        // 16-byte header.
        byte[] first = Peer.message(131075, 8);
        byte[] second = Peer.message(7, 0);
        byte[] third = Peer.message(8, 20);
        byte[] firstTwo = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, firstTwo, first.length, second.length);
        peer.write(firstTwo);
        peer.write(Arrays.copyOf(third, 10));
        // The pause lets the reader see the partial header on its own before the rest arrives.
        Thread.sleep(100);
        peer.write(Arrays.copyOfRange(third, 10, third.length));

        assertTrue(runUntil(
                () -> Collections.frequency(received, MainActivity.MSG_DATA_RECEIVED) == 3, 3000));
        // recvQueue holds each message whole, header included, in arrival order.
        assertEquals(3, comm.recvQueue.size());
        assertArrayEquals(first, comm.recvQueue.get(0));
        assertArrayEquals(second, comm.recvQueue.get(1));
        assertArrayEquals(third, comm.recvQueue.get(2));
    }

    @Test
    public void aDropIsReportedOnceButDisconnectIsQuiet() throws Exception {
        peer.drop();
        assertTrue(runUntil(() -> received.contains(MainActivity.MSG_DISCONNECTED), 3000));
        // Keeps draining the looper for 300 ms, so that a second MSG_DISCONNECTED, if one were
        // posted, would be counted.
        runUntil(() -> false, 300);
        assertEquals(1, Collections.frequency(received, MainActivity.MSG_DISCONNECTED));

        received.clear();
        comm = new CommHandler(RuntimeEnvironment.getApplication(), handler);
        comm.connect(LOOPBACK, null, 0, null, null);
        assertTrue(runUntil(() -> peer.connections == 2, 3000));
        // disconnect() comes before the peer closes its end, so that close must go unreported.
        comm.disconnect();
        peer.drop();
        runUntil(() -> false, 500);
        assertTrue(received.toString(), !received.contains(MainActivity.MSG_DISCONNECTED));
    }

    @Test
    public void noBufferIsGivenWhileAllAreInUseAndASentOneComesBack() throws Exception {
        List<CommHandler.DataBuffer> taken = new ArrayList<>();
        CommHandler.DataBuffer buffer;
        // Takes buffers until the pool has none free; the loop ends only when GetBuffer returns
        // null.
        while ((buffer = comm.GetBuffer(352)) != null) {
            assertTrue(buffer.data.length >= 352);
            taken.add(buffer);
        }
        // A smaller request fails too, so the refusal comes from having no free buffer, not from
        // the size asked for.
        assertNull(comm.GetBuffer(16));

        // A 336-byte body plus the 16-byte header fills the 352 bytes asked for; once that buffer
        // is sent, it must come back to the pool.
        CommHandler.putHeader(taken.get(0).data, 9, 336);
        comm.sendQ(taken.get(0));
        assertTrue(runUntil(() -> peer.count(9) == 1, 3000));
        assertTrue(runUntil(() -> comm.GetBuffer(16) != null, 3000));
    }
}
