/*
 * Keeps one TCP link to the receiver. A connect thread tries targets until a socket opens; then a
 * reader thread splits incoming bytes into whole messages for recvQueue, and a sender thread
 * writes queued outgoing buffers. Outgoing data travels in a fixed pool of 32 reusable buffers:
 * GetBuffer takes one, sendQ queues or returns it, and the sender or clearQ gives it back, so
 * every buffer taken must be handed to sendQ. Shared state changes under lock, and the stopped
 * flag set by disconnect() ends every loop.
 */
package com.tallelio.webcam.comm;

import android.content.Context;
import android.os.Handler;

import com.tallelio.webcam.MainActivity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One TCP connection to the computer's receiver. Network work runs on its own daemon threads;
 * the activity hears about it only through its handler (MSG_CONNECTED, MSG_DISCONNECTED,
 * MSG_DATA_RECEIVED, MSG_KEEPALIVE_REQ). After disconnect() nothing more is posted, and after a
 * drop nothing reconnects: the activity makes a new CommHandler.
 */
public class CommHandler {

    public enum ConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED }

    public enum ConnectionType { NONE, WIFI }

    /** The receiver's TCP port. */
    public static final int PORT = 5055;

    // Message ids (header offset 8). Keep-alive is 131077 and start-streaming 131075.
    public static final int MSG_VIDEO = 131073;
    public static final int MSG_AUDIO = 131074;
    /** Bytes before the payload: magic, magic, id, length. */
    public static final int HEADER_SIZE = 16;

    private static final int MAGIC = 0xdeadc0de;
    private static final int MAX_MESSAGE = 64 * 1024 * 1024; // larger lengths mean a broken stream
    private static final int POOL_SIZE = 32;
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int RETRY_DELAY_MS = 1000;
    private static final int BONJOUR_POLL_MS = 250;
    private static final int KEEPALIVE_MS = 3000;

    /**
     * A reusable send buffer: data may be longer than needed, and size is the count of bytes to
     * write from index 0.
     */
    public static class DataBuffer {
        public byte[] data;
        public int size;
    }

    /**
     * Volatile because the connect, reader, sender and keep-alive threads, and callers of sendQ,
     * read it without the lock.
     */
    public volatile ConnectionStatus connectionStatus = ConnectionStatus.DISCONNECTED;
    public ConnectionType connectionType = ConnectionType.NONE;
    public String lastIpAddr;
    /** Whole received messages, header included; emptied by the activity on the main thread. */
    public final List<byte[]> recvQueue = Collections.synchronizedList(new ArrayList<byte[]>());

    private final Handler handler;
    /**
     * Holds at most 32 buffers, all made in the constructor, so offer() back into it never fails
     * while buffers come only from here.
     */
    private final BlockingQueue<DataBuffer> pool = new ArrayBlockingQueue<DataBuffer>(POOL_SIZE);
    private final BlockingQueue<DataBuffer> sendQueue = new LinkedBlockingQueue<DataBuffer>();
    private final Object lock = new Object();
    /**
     * Set only by disconnect() and never cleared; every loop checks it, so all threads wind down.
     */
    private volatile boolean stopped = false;
    private Socket socket;          // guarded by lock
    private Timer keepAliveTimer;   // guarded by lock

    public CommHandler(Context context, Handler handler) {
        this.handler = handler;
        // Arrays start empty and grow on first use in GetBuffer, so each buffer's memory follows
        // the largest message it has carried.
        for (int i = 0; i < POOL_SIZE; i++) {
            DataBuffer b = new DataBuffer();
            b.data = new byte[0];
            pool.add(b);
        }
    }

    /** Writes the 16-byte header: magic twice, message id, length of what follows, little-endian. */
    public static void putHeader(byte[] buf, int msgId, int length) {
        putInt(buf, 0, MAGIC);
        putInt(buf, 4, MAGIC);
        putInt(buf, 8, msgId);
        putInt(buf, 12, length);
    }

    /**
     * Little-endian: 1012 (0x3F4) is written as the bytes F4 03 00 00.
     */
    private static void putInt(byte[] buf, int idx, int v) {
        buf[idx] = (byte) v;
        buf[idx + 1] = (byte) (v >> 8);
        buf[idx + 2] = (byte) (v >> 16);
        buf[idx + 3] = (byte) (v >> 24);
    }

    private static int getInt(byte[] buf, int idx) {
        // Masking with 0xff stops sign extension: the byte F4 on its own would widen to -12 and
        // fill the upper bits with ones.
        return (buf[idx] & 0xff) | (buf[idx + 1] & 0xff) << 8
                | (buf[idx + 2] & 0xff) << 16 | (buf[idx + 3] & 0xff) << 24;
    }

    // ----- send buffers -----

    /** A free buffer of at least size bytes, or null when all are in use. */
    public DataBuffer GetBuffer(int size) {
        DataBuffer b = pool.poll();
        if (b == null) {
            return null;
        }
        // Arrays only grow: a buffer once enlarged to 1028 bytes keeps that size for later,
        // smaller requests.
        if (b.data.length < size) {
            b.data = new byte[size];
        }
        b.size = size;
        return b;
    }

    /** Queues the buffer for the sender thread; when not connected it just goes back to the pool. */
    public void sendQ(DataBuffer buffer) {
        if (buffer == null) {
            return;
        }
        // When not connected there is no sender to return the buffer, so it goes straight back to
        // the pool and its data is dropped.
        if (stopped || connectionStatus != ConnectionStatus.CONNECTED) {
            pool.offer(buffer);
            return;
        }
        sendQueue.offer(buffer);
        // The connection may have dropped meanwhile; then the sender is gone, so drain here.
        if (connectionStatus != ConnectionStatus.CONNECTED) {
            clearQ();
        }
    }

    /** Drops queued buffers back into the pool. */
    public void clearQ() {
        DataBuffer b;
        while ((b = sendQueue.poll()) != null) {
            pool.offer(b);
        }
    }

    // ----- connecting -----

    /** Tries bonjourIp:bonjourPort, userIp, lastIp in turn, every second, until connected. */
    public void connect(String userIp, String lastIp, int wifiIp,
                        String bonjourIp, Integer bonjourPort) {
        // wifiIp is the phone's own address: not a target.
        List<InetSocketAddress> targets = new ArrayList<InetSocketAddress>();
        // List order sets priority: the Bonjour address first, then userIp, then lastIp. A missing
        // Bonjour port falls back to PORT.
        addTarget(targets, bonjourIp, bonjourPort != null ? bonjourPort : PORT);
        addTarget(targets, userIp, PORT);
        addTarget(targets, lastIp, PORT);
        keepTrying("CommHandler-connect", targets);
    }

    /** Waits for ZeroConf to find a receiver and tries each one found until connected. */
    public void connectToBonjour() {
        keepTrying("CommHandler-bonjour", ZeroConf.found);
    }

    /**
     * On a thread of its own, tries each target in turn until one connects or disconnect() is
     * called: every second, or every poll while the list (ZeroConf's, which fills later) is empty.
     */
    private void keepTrying(String name, final List<InetSocketAddress> targets) {
        if (stopped) {
            return;
        }
        // Set before the thread starts, so the activity sees CONNECTING at once.
        connectionStatus = ConnectionStatus.CONNECTING;
        startThread(name, new Runnable() {
            @Override
            public void run() {
                // When every given host is blank, the list stays empty and this loop polls every
                // 250 ms until disconnect().
                while (!stopped) {
                    for (InetSocketAddress target : targets) { // snapshot iteration for ZeroConf's
                        if (tryConnect(target)) {
                            return;
                        }
                    }
                    if (!pause(targets.isEmpty() ? BONJOUR_POLL_MS : RETRY_DELAY_MS)) {
                        return;
                    }
                }
            }
        });
    }

    private static void addTarget(List<InetSocketAddress> targets, String host, int port) {
        if (host == null || host.trim().isEmpty()) {
            return;
        }
        // Looked up at each attempt, on the connecting thread, not on the caller's.
        InetSocketAddress a = InetSocketAddress.createUnresolved(host.trim(), port);
        // Unresolved addresses compare by host string and port, so the same host given as both
        // userIp and lastIp is added once.
        if (!targets.contains(a)) {
            targets.add(a);
        }
    }

    /** Sleeps; false when disconnect() was called. */
    private boolean pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt also ends the retry loop.
            return false;
        }
        return !stopped;
    }

    /** One attempt; true once connected (or when this CommHandler is finished with). */
    private boolean tryConnect(InetSocketAddress target) {
        // Each attempt uses a new socket, because one that failed to connect is closed and cannot
        // be connected again.
        Socket s = new Socket();
        synchronized (lock) {
            if (stopped) {
                // Returning true ends the retry loop without connecting.
                return true;
            }
            socket = s; // so disconnect() can abort the attempt
        }
        try {
            s.setTcpNoDelay(true);
            if (target.isUnresolved()) {
                // Building a resolved address does the DNS lookup here, once per attempt, so a
                // changed name is picked up on the next try. If the lookup fails, the address
                // stays unresolved.
                target = new InetSocketAddress(target.getHostString(), target.getPort());
            }
            s.connect(target, CONNECT_TIMEOUT_MS); // an unknown host fails here, as IOException
        } catch (IOException e) {
            closeQuietly(s);
            // If disconnect() closed the socket mid-connect, stopped is true and the loop ends;
            // otherwise false moves on to the next target.
            return stopped;
        }
        onConnected(s);
        return true;
    }

    private void onConnected(final Socket s) {
        final InputStream in;
        final OutputStream out;
        try {
            in = s.getInputStream();
            out = s.getOutputStream();
        } catch (IOException e) {
            closeQuietly(s);
            return;
        }
        synchronized (lock) {
            // Rechecked under lock because disconnect() may have run while the streams were
            // fetched. Then the new socket is closed and nothing is posted.
            if (stopped) {
                closeQuietly(s);
                return;
            }
            lastIpAddr = s.getInetAddress().getHostAddress();
            connectionType = ConnectionType.WIFI;
            // The status becomes CONNECTED before the sender thread starts, because sendLoop exits
            // at once on any other status.
            connectionStatus = ConnectionStatus.CONNECTED;
            post(MainActivity.MSG_CONNECTED);

            // Keep-alive requests while connected
            keepAliveTimer = new Timer("CommHandler-keepalive", true);
            keepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (connectionStatus == ConnectionStatus.CONNECTED) {
                        post(MainActivity.MSG_KEEPALIVE_REQ);
                    }
                }
            }, KEEPALIVE_MS, KEEPALIVE_MS);
        }
        // The reader and sender run on their own. Whichever fails first calls connectionLost(),
        // whose socket close makes the other fail as well.
        startThread("CommHandler-reader", new Runnable() {
            @Override
            public void run() {
                readLoop(new DataInputStream(in));
            }
        });
        startThread("CommHandler-sender", new Runnable() {
            @Override
            public void run() {
                sendLoop(out);
            }
        });
    }

    // ----- connected -----

    /** Cuts the stream into whole messages (16-byte header + length) for recvQueue. */
    private void readLoop(DataInputStream in) {
        byte[] header = new byte[HEADER_SIZE];
        try {
            while (!stopped) {
                in.readFully(header);
                int length = getInt(header, 12);
                // A negative length, or one over 64 MiB, cannot be framed, so the stream counts as
                // broken and the connection is dropped.
                if (length < 0 || length > MAX_MESSAGE) {
                    throw new IOException("bad message length " + length);
                }
                // Example: length 4 gives a 20-byte array, with the header in bytes 0 to 15 and
                // the payload read into bytes 16 to 19.
                byte[] msg = new byte[HEADER_SIZE + length];
                System.arraycopy(header, 0, msg, 0, HEADER_SIZE);
                in.readFully(msg, HEADER_SIZE, length);
                recvQueue.add(msg);
                // One MSG_DATA_RECEIVED is posted for each message added.
                post(MainActivity.MSG_DATA_RECEIVED);
            }
        } catch (IOException e) {
            // Also reached when disconnect() closes the socket; connectionLost() then does nothing
            // because stopped is set.
            connectionLost(); // EOF or error
        }
    }

    /** Writes queued buffers in order, then gives them back to the pool. */
    private void sendLoop(OutputStream out) {
        try {
            while (!stopped && connectionStatus == ConnectionStatus.CONNECTED) {
                // The 200 ms timeout lets the loop notice stopped or a status change even when
                // nothing is queued.
                DataBuffer b = sendQueue.poll(200, TimeUnit.MILLISECONDS);
                if (b == null) {
                    continue;
                }
                try {
                    out.write(b.data, 0, b.size);
                } finally {
                    // The buffer returns to the pool even when the write throws, so a failed send
                    // never shrinks the pool.
                    pool.offer(b);
                }
            }
        } catch (IOException e) {
            connectionLost();
        } catch (InterruptedException e) {
            // disconnect()
        }
        // Buffers still queued when the loop ends go back to the pool.
        clearQ();
    }

    /** The live connection dropped from the other end: tell the activity once. */
    private void connectionLost() {
        synchronized (lock) {
            // Both the reader and the sender can arrive here; checking the status under lock lets
            // only the first one post MSG_DISCONNECTED.
            if (stopped || connectionStatus != ConnectionStatus.CONNECTED) {
                return;
            }
            connectionStatus = ConnectionStatus.DISCONNECTED;
            // Closing the socket unblocks the other thread's pending read or write.
            closeConnection();
            post(MainActivity.MSG_DISCONNECTED);
        }
        clearQ();
    }

    /** Ends everything quietly; no handler message follows. */
    public void disconnect() {
        synchronized (lock) {
            // This runs under the same lock as post(), so once the block finishes no further
            // message can be posted.
            stopped = true;
            connectionStatus = ConnectionStatus.DISCONNECTED;
            closeConnection();
        }
        // Messages this CommHandler posted that the activity has not handled yet are dropped too.
        handler.removeCallbacksAndMessages(this);
        clearQ();
    }

    /**
     * socket is left set; closing an already closed Socket again has no effect.
     */
    private void closeConnection() { // holds lock
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    /** Posts to the activity unless disconnect() was called; msg.obj marks this CommHandler. */
    private void post(int what) {
        synchronized (lock) {
            if (!stopped) {
                // The obj also serves as the token that removeCallbacksAndMessages(this) matches
                // in disconnect().
                handler.obtainMessage(what, this).sendToTarget();
            }
        }
    }

    private static void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the process alive once the app's other threads end.
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
