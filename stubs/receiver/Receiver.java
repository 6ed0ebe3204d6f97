// Stand-in for the computer's webcam receiver, which can't be had here; written from the app's callers.
package receiver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Announces "_webcam._tcp.local." on the given address, accepts one app connection at a time on
 * port 5055, answers the first keep-alive of each connection with start-streaming, and writes
 * video (H.264) and audio (16-bit mono PCM) to outDir/video.h264 and outDir/audio.pcm.
 * Plain Java + jmdns: no android classes, so the app's constants are repeated here.
 */
public class Receiver {

    public static final int PORT = 5055;
    public static final String SERVICE_TYPE = "_webcam._tcp.local.";
    public static final String SERVICE_NAME = "receiver";

    static final int MAGIC = 0xdeadc0de;
    static final int MSG_VIDEO = 131073;
    static final int MSG_AUDIO = 131074;
    static final int MSG_START_STREAMING = 131075;
    static final int MSG_KEEPALIVE = 131077;
    static final int MAX_MESSAGE = 64 * 1024 * 1024;

    /** {id, payload length} of every message received, in order. */
    public final List<int[]> received = Collections.synchronizedList(new ArrayList<int[]>());

    private final String address;
    private final File outDir;
    private volatile boolean closed;
    private ServerSocket server;
    private volatile Socket current;
    private volatile JmDNS jmdns;
    private OutputStream video;
    private OutputStream audio;

    public Receiver(String address, File outDir) {
        this.address = address;
        this.outDir = outDir;
    }

    /** Binds address:5055, then announces and accepts in the background; returns at once. */
    public void start() {
        try {
            outDir.mkdirs();
            video = new FileOutputStream(new File(outDir, "video.h264"));
            audio = new FileOutputStream(new File(outDir, "audio.pcm"));
            InetAddress addr = InetAddress.getByName(address);
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(addr, PORT));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        daemon("receiver-announce", new Runnable() {
            public void run() {
                announce();
            }
        });
        daemon("receiver-accept", new Runnable() {
            public void run() {
                acceptLoop();
            }
        });
    }

    public void close() {
        closed = true;
        closeQuietly(server);
        closeQuietly(current);
        JmDNS j = jmdns;
        jmdns = null;
        if (j != null) {
            j.unregisterAllServices();
            try {
                j.close();
            } catch (IOException e) {
                // ignore
            }
        }
        synchronized (this) {
            closeQuietly(video);
            closeQuietly(audio);
        }
    }

    private void announce() {
        try {
            // Only on the given address; the host name is given so no reverse lookup happens.
            JmDNS j = JmDNS.create(InetAddress.getByName(address), "webcam-receiver");
            jmdns = j;
            if (closed) {
                j.close();
                return;
            }
            j.registerService(ServiceInfo.create(SERVICE_TYPE, SERVICE_NAME, PORT, "webcam receiver"));
            System.out.println("announced " + SERVICE_NAME + "." + SERVICE_TYPE + " on " + address + ":" + PORT);
        } catch (IOException e) {
            if (!closed) {
                System.out.println("announce failed: " + e);
            }
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                current = s;
                System.out.println("connected " + s.getRemoteSocketAddress());
                handle(s);
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    /** Reads messages until the connection drops. */
    private void handle(Socket s) {
        boolean started = false;
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[16];
            while (true) {
                in.readFully(header);
                int id = getInt(header, 8);
                int length = getInt(header, 12);
                if (getInt(header, 0) != MAGIC || getInt(header, 4) != MAGIC
                        || length < 0 || length > MAX_MESSAGE) {
                    System.out.println("bad header, dropping connection");
                    break;
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                received.add(new int[]{id, length});
                switch (id) {
                    case MSG_KEEPALIVE:
                        System.out.println("keep-alive id " + id + " length " + length);
                        if (!started) {
                            started = true;
                            byte[] msg = new byte[24];
                            putHeader(msg, MSG_START_STREAMING, 8);
                            putInt(msg, 16, 700); // request id
                            out.write(msg);
                            out.flush();
                            System.out.println("sent start-streaming");
                        }
                        break;
                    case MSG_VIDEO:
                        if (length >= 12) {
                            long pts = (getInt(payload, 0) & 0xffffffffL) | ((long) getInt(payload, 4) << 32);
                            int flags = getInt(payload, 8);
                            System.out.println("video id " + id + " length " + length + " pts " + pts + " flags " + flags);
                            write(video, payload, 12, length - 12);
                        } else {
                            System.out.println("video id " + id + " length " + length + " (too short)");
                        }
                        break;
                    case MSG_AUDIO:
                        System.out.println("audio id " + id + " length " + length);
                        write(audio, payload, 0, length);
                        break;
                    default:
                        System.out.println("message id " + id + " length " + length);
                }
            }
        } catch (IOException e) {
            // EOF or error: the connection is over
        } finally {
            closeQuietly(s);
            current = null;
            if (!closed) {
                System.out.println("disconnected");
            }
        }
    }

    private synchronized void write(OutputStream os, byte[] b, int off, int len) throws IOException {
        if (!closed) {
            os.write(b, off, len);
            os.flush();
        }
    }

    static void putHeader(byte[] buf, int id, int length) {
        putInt(buf, 0, MAGIC);
        putInt(buf, 4, MAGIC);
        putInt(buf, 8, id);
        putInt(buf, 12, length);
    }

    static void putInt(byte[] buf, int idx, int v) {
        buf[idx] = (byte) v;
        buf[idx + 1] = (byte) (v >> 8);
        buf[idx + 2] = (byte) (v >> 16);
        buf[idx + 3] = (byte) (v >> 24);
    }

    static int getInt(byte[] buf, int idx) {
        return (buf[idx] & 0xff) | (buf[idx + 1] & 0xff) << 8
                | (buf[idx + 2] & 0xff) << 16 | (buf[idx + 3] & 0xff) << 24;
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /** Args: [address] [outDir], default 127.0.0.1 and the current directory. */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        File outDir = new File(args.length > 1 ? args[1] : ".");
        final Receiver r = new Receiver(address, outDir);
        r.start();
        System.out.println("listening on " + address + ":" + PORT + ", writing to " + outDir.getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                r.close();
            }
        }));
        new CountDownLatch(1).await(); // until killed
    }
}
