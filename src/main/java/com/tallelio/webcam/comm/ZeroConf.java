/*
 * Runs one mDNS service browse at a time on the phone's Wi-Fi address and keeps the resolved
 * receiver addresses in the shared list found. Start() bumps a generation counter and hands the
 * slow JmDNS setup to a daemon thread. discover() checks the counter before and after creating
 * JmDNS, so only the newest call's instance stays open. Listener callbacks arrive on JmDNS
 * threads, update byName under the lock, and rebuild found from it.
 */
package com.tallelio.webcam.comm;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tallelio.webcam.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Finds receivers on the Wi-Fi network with mDNS/DNS-SD. The receivers found are kept in the
 * static list {@link #found}, which CommHandler.connectToBonjour() polls. One discovery runs at a
 * time: Start() on a new ZeroConf replaces the previous one.
 */
public class ZeroConf {

    public static final String SERVICE_TYPE = "_webcam._tcp.local.";

    /** Receivers found and resolved (host address + port); gone ones are removed. */
    static final List<InetSocketAddress> found = new CopyOnWriteArrayList<InetSocketAddress>();

    private static final Object lock = new Object();
    /**
     * Maps a service name to its addresses; insertion order keeps found in discovery order.
     */
    private static final Map<String, List<InetSocketAddress>> byName =
            new LinkedHashMap<String, List<InetSocketAddress>>(); // guarded by lock
    private static JmDNS jmdns;     // the current discovery, guarded by lock
    /**
     * Example: two quick Start() calls give 1 and then 2, and the thread carrying 1 returns at its
     * first check.
     */
    private static int generation;  // the latest Start(), guarded by lock

    public ZeroConf() {
    }

    /** Begins discovery in the background (JmDNS.create blocks). */
    public void Start() {
        final int gen;
        synchronized (lock) {
            // Incremented under lock, so every Start() gets a distinct number, even when called
            // from different threads.
            gen = ++generation;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                discover(gen);
            }
        }, "ZeroConf");
        t.setDaemon(true);
        t.start();
    }

    private static void discover(int gen) {
        JmDNS old;
        synchronized (lock) {
            if (gen != generation) {
                return; // a newer Start() is on its way
            }
            // The old instance is detached under lock, so its listener's owner check fails from
            // here on and its late events are ignored.
            old = jmdns;
            jmdns = null;
            byName.clear();
            // With found cleared, a CommHandler polling it sees an empty list and checks every 250
            // ms until a receiver resolves.
            found.clear();
        }
        // JmDNS calls are made outside the lock: its threads call back into the listener.
        closeQuietly(old);

        // Bound to the phone's Wi-Fi address only; without one there is nothing to search.
        InetAddress addr = wifiAddress();
        if (addr == null) {
            return;
        }
        JmDNS created;
        try {
            // Blocks while JmDNS opens on this address; a newer Start() may run in the meantime.
            created = JmDNS.create(addr, "webcam-phone");
        } catch (IOException e) {
            return;
        }
        synchronized (lock) {
            // This second generation check catches a newer Start() that arrived during create;
            // this instance is then closed instead of installed.
            if (gen != generation) {
                old = created; // replaced while creating
            } else {
                old = null;
                jmdns = created;
            }
        }
        if (old != null) {
            closeQuietly(old);
            return;
        }
        // The listener is added only after jmdns is set, so its owner check matches from the first
        // callback.
        created.addServiceListener(SERVICE_TYPE, new Listener(created));
    }

    private static void closeQuietly(JmDNS j) {
        if (j != null) {
            try {
                j.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /** The phone's Wi-Fi IPv4 address, or null. */
    private static InetAddress wifiAddress() {
        Context context = MainActivity.context;
        if (context == null) {
            return null;
        }
        Context app = context.getApplicationContext();
        // Prefers the application context for the system service and falls back to the given
        // context when that is null.
        WifiManager wm = (WifiManager) (app != null ? app : context)
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
        int ip = info != null ? info.getIpAddress() : 0;
        // A value of 0 means the phone has no Wi-Fi IPv4 address, so discovery is skipped.
        if (ip == 0) {
            return null;
        }
        // The int holds the address in little-endian byte order: 127.0.0.1 is 0x0100007f.
        byte[] b = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(b);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** Rebuilds found from byName without emptying it in between. */
    private static void updateFound() { // holds lock
        List<InetSocketAddress> now = new ArrayList<InetSocketAddress>();
        for (List<InetSocketAddress> l : byName.values()) {
            now.addAll(l);
        }
        // retainAll drops receivers that are no longer listed; the loop then appends new ones at
        // the end and keeps the order of those already present.
        found.retainAll(now);
        for (InetSocketAddress a : now) {
            if (!found.contains(a)) {
                found.add(a);
            }
        }
    }

    private static class Listener implements ServiceListener {
        private final JmDNS owner;

        Listener(JmDNS owner) {
            this.owner = owner;
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            // Asks for the address and port; the answer comes in serviceResolved.
            event.getDNS().requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            synchronized (lock) {
                if (owner != jmdns) {
                    return; // an old discovery
                }
                byName.remove(event.getName());
                updateFound();
            }
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            // A service without info or a usable port cannot be connected to.
            if (info == null || info.getPort() <= 0) {
                return;
            }
            // IPv4 addresses are preferred; all addresses are used only when the service has no
            // IPv4 one.
            InetAddress[] addrs = info.getInet4Addresses();
            if (addrs == null || addrs.length == 0) {
                addrs = info.getInetAddresses();
            }
            List<InetSocketAddress> l = new ArrayList<InetSocketAddress>();
            for (InetAddress a : addrs) {
                l.add(new InetSocketAddress(a, info.getPort()));
            }
            if (l.isEmpty()) {
                return;
            }
            synchronized (lock) {
                if (owner != jmdns) {
                    return;
                }
                // put replaces the earlier addresses for the same name, so a service that resolves
                // again leaves no stale entries.
                byName.put(event.getName(), l);
                updateFound();
            }
        }
    }
}
