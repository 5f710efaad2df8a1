/*
 * Connects a WebView game page to local-network multiplayer. The page calls the annotated methods
 * to host a TCP room, to find rooms by listening for UDP broadcasts, or to join a room as a
 * client. Every network event comes back to the page as a JSON object. Hosting runs an accept
 * thread and a beacon thread that broadcasts the room info about once a second, and discovery
 * reports each beacon it hears as a room. Each TCP link is a Conn with its own reader and writer
 * threads that exchange newline-framed text, and empty lines serve as keepalives. Events from all
 * threads are queued and passed to the page in batches on the main thread, and the Wi-Fi and
 * multicast locks are held only while some activity needs them.
 */
package com.torbenix.gp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NetBridge {

    /**
     * Game connections use this port. Beacons advertise it, and connect falls back to it when
     * given a port of zero or less.
     */
    static final int TCP_PORT = 41234;
    /**
     * Beacons are always sent to this port, and discoverStart binds it to listen for them.
     */
    static final int UDP_PORT = 41235;

    private static final String TAG = "TorbeNixNet";
    /**
     * Once this many clients are registered, acceptLoop closes each new socket without sending
     * anything. Ids are never reused, because nextClientId only advances for accepted clients.
     */
    private static final int MAX_CLIENTS = 15;
    private static final int CONNECT_TIMEOUT_MS = 4000;
    /**
     * If nothing arrives for this long, not even a keepalive line, the reader ends the Conn with
     * reason "timeout".
     */
    private static final int READ_TIMEOUT_MS = 10_000;
    private static final int KEEPALIVE_MS = 2_000;
    private static final int BEACON_INTERVAL_MS = 1_000;
    /**
     * Event batches reach the page at least this many milliseconds apart.
     */
    private static final long FLUSH_INTERVAL_MS = 8;
    /**
     * closeGracefully gives the writer this long to drain and half-close the link before it forces
     * Conn.close.
     */
    private static final long HARD_CLOSE_DELAY_MS = 1_500;
    /**
     * This is a sentinel for the outgoing queue. It is a distinct String instance and writeLoop
     * compares it by reference, so a sent message with the same text is still written as normal
     * data.
     */
    private static final String CLOSE = new String("\0close");

    private final MainActivity activity;
    private final Context appCtx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService exec;
    /**
     * This random id goes out as "sid" in every beacon, which lets discoverLoop skip beacons from
     * this same bridge.
     */
    private final String instanceId = Long.toHexString(new Random().nextLong());

    /**
     * Any thread can fill this queue. flushRunnable drains it on the main thread, and
     * flushScheduled keeps at most one flush pending at a time.
     */
    private final ConcurrentLinkedQueue<JSONObject> events = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    private volatile long lastFlushAt = 0;
    /**
     * shutdown sets this once. After that the entry points do nothing and post drops events.
     */
    private volatile boolean destroyed = false;

    /**
     * This lock guards server, nextClientId and beacon. clients is a concurrent map, so listeners
     * can remove entries without taking the lock.
     */
    private final Object hostLock = new Object();
    private ServerSocket server;
    private int nextClientId = 1;
    /**
     * The page writes this value and the beacon thread reads it every round. The default "{}" is
     * used whenever null is passed.
     */
    private volatile String roomInfo = "{}";
    private BeaconThread beacon;
    private final ConcurrentHashMap<Integer, Conn> clients = new ConcurrentHashMap<>();

    private final Object discLock = new Object();
    private DatagramSocket discSocket;

    /**
     * This lock guards clientConn, connectingSocket and clientGen. clientGen is a generation
     * counter that every connect and disconnect bumps, so a doConnect started for an older
     * generation throws its result away.
     */
    private final Object clientLock = new Object();
    private Conn clientConn;
    private Socket connectingSocket;
    private int clientGen = 0;

    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * The two Wi-Fi locks are created lazily in updateLocks and only touched while holding
     * lockLock.
     */
    private final Object lockLock = new Object();

    NetBridge(MainActivity activity) {
        this.activity = activity;
        this.appCtx = activity.getApplicationContext();
        // Two daemon threads run connect attempts and delayed hard closes, and they do not keep
        // the process alive.
        this.exec = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            private final AtomicInteger n = new AtomicInteger();
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "mk-net-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * The page receives this result directly, so any failure or missing address becomes an empty
     * string. Each beacon also carries this value.
     */
    @JavascriptInterface
    public String getLocalIp() {
        try {
            String ip = findLocalIp();
            return ip != null ? ip : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * If a server is already listening, this only stores the new info, wakes the beacon so it
     * sends at once, and returns true. Otherwise it listens on TCP_PORT on all interfaces with a
     * backlog of 16. A bind failure returns false and also posts hostError.
     */
    @JavascriptInterface
    public boolean hostStart(String info) {
        if (destroyed) return false;
        synchronized (hostLock) {
            roomInfo = info != null ? info : "{}";
            if (server != null && !server.isClosed()) {
                if (beacon != null) beacon.wake();
                return true;
            }
            final ServerSocket ss;
            try {
                ss = new ServerSocket();
                try {
                    // Address reuse must be set before bind to take effect, so it lets a
                    // restarted host bind the port again shortly after stopping.
                    ss.setReuseAddress(true);
                    ss.bind(new InetSocketAddress(TCP_PORT), 16);
                } catch (IOException e) {
                    try { ss.close(); } catch (IOException ignored) {}
                    throw e;
                }
            } catch (IOException e) {
                Log.w(TAG, "hostStart bind failed", e);
                post(evt("hostError").putStr("message", String.valueOf(e.getMessage())));
                return false;
            }
            server = ss;
            // A new server starts ids again at 1 and forgets any leftover clients.
            nextClientId = 1;
            clients.clear();
            // The accept thread is handed ss itself rather than reading the field. That lets
            // acceptLoop notice when its server is no longer the current one.
            Thread accept = new Thread(new Runnable() {
                @Override public void run() { acceptLoop(ss); }
            }, "mk-accept");
            accept.setDaemon(true);
            accept.start();
            beacon = new BeaconThread();
            beacon.start();
        }
        updateLocks();
        return true;
    }

    /**
     * The info is stored even when not hosting. Waking the beacon makes the next broadcast carry
     * the new info without waiting the full second, though the 150 ms minimum gap still applies.
     */
    @JavascriptInterface
    public void hostUpdateInfo(String info) {
        roomInfo = info != null ? info : "{}";
        synchronized (hostLock) {
            if (beacon != null) beacon.wake();
        }
    }

    @JavascriptInterface
    public void hostStop() {
        stopHostInternal();
        updateLocks();
    }

    /**
     * An unknown or departed id is ignored. send strips line breaks before queuing.
     */
    @JavascriptInterface
    public void hostSend(int clientId, String msg) {
        Conn c = clients.get(clientId);
        if (c != null) c.send(msg);
    }

    /**
     * The message is sanitized once and then queued to every client through sendClean, which skips
     * the sanitize step.
     */
    @JavascriptInterface
    public void hostBroadcast(String msg) {
        if (msg == null) return;
        String clean = sanitize(msg);
        for (Conn c : clients.values()) c.sendClean(clean);
    }

    /**
     * No silent flag is set, so the page still gets clientLeave with reason "kicked" once the
     * writer finishes or the hard-close delay passes.
     */
    @JavascriptInterface
    public void hostKick(int clientId) {
        Conn c = clients.get(clientId);
        if (c != null) closeGracefully(c, "kicked");
    }

    /**
     * A second call while already listening does nothing. A bind failure posts discoverError and
     * leaves discovery off.
     */
    @JavascriptInterface
    public void discoverStart() {
        if (destroyed) return;
        synchronized (discLock) {
            if (discSocket != null) return;
            final DatagramSocket ds;
            try {
                // Passing null creates an unbound socket, so reuse and broadcast can be set before
                // binding UDP_PORT.
                ds = new DatagramSocket(null);
                try {
                    ds.setReuseAddress(true);
                    ds.setBroadcast(true);
                    ds.bind(new InetSocketAddress(UDP_PORT));
                } catch (IOException e) {
                    ds.close();
                    throw e;
                }
            } catch (IOException e) {
                Log.w(TAG, "discoverStart failed", e);
                post(evt("discoverError").putStr("message", String.valueOf(e.getMessage())));
                return;
            }
            discSocket = ds;
            Thread t = new Thread(new Runnable() {
                @Override public void run() { discoverLoop(ds); }
            }, "mk-discover");
            t.setDaemon(true);
            t.start();
        }
        updateLocks();
    }

    /**
     * Closing the socket makes the blocked receive in discoverLoop throw, which ends that thread.
     */
    @JavascriptInterface
    public void discoverStop() {
        synchronized (discLock) {
            if (discSocket != null) {
                discSocket.close();
                discSocket = null;
            }
        }
        updateLocks();
    }

    /**
     * Any current link or pending attempt is dropped silently first, and the generation is bumped
     * under the same lock. The blocking connect then runs on exec with that generation.
     */
    @JavascriptInterface
    public void connect(String ip, int port) {
        if (destroyed) return;
        final int gen;
        synchronized (clientLock) {
            dropClientLocked();
            gen = ++clientGen;
        }
        updateLocks();
        exec.execute(new Runnable() {
            @Override public void run() {
                doConnect(gen, ip, port > 0 ? port : TCP_PORT);
            }
        });
    }

    /**
     * clientConn is read under the lock but the send happens outside it. When not connected, the
     * message is dropped.
     */
    @JavascriptInterface
    public void clientSend(String msg) {
        Conn c;
        synchronized (clientLock) { c = clientConn; }
        if (c != null) c.send(msg);
    }

    /**
     * Bumping the generation before dropping means an attempt still running in doConnect discards
     * its socket and posts no error. The drop is silent, so no disconnected event is posted
     * either.
     */
    @JavascriptInterface
    public void disconnect() {
        synchronized (clientLock) {
            clientGen++;
            dropClientLocked();
        }
        updateLocks();
    }

    /**
     * After stopping every activity, this also throws away events not yet passed to the page.
     */
    void resetAll() {
        stopHostInternal();
        discoverStop();
        disconnect();
        events.clear();
        updateLocks();
    }

    /**
     * A second call returns at once. destroyed is set only after resetAll, so the stop calls
     * inside it still run. Then updateLocks sees destroyed and releases both locks.
     */
    void shutdown() {
        if (destroyed) return;
        resetAll();
        destroyed = true;
        main.removeCallbacks(flushRunnable);
        updateLocks();
        exec.shutdown();
    }

    /**
     * Clients are marked silent so the page gets no clientLeave for them. They are still closed
     * gracefully, so messages already queued are flushed. Closing the server makes accept throw,
     * which ends acceptLoop.
     */
    private void stopHostInternal() {
        synchronized (hostLock) {
            if (server != null) {
                try { server.close(); } catch (IOException ignored) {}
                server = null;
            }
            if (beacon != null) {
                beacon.shutdown();
                beacon = null;
            }
            for (Conn c : clients.values()) {
                c.silent = true;
                closeGracefully(c, "hostStop");
            }
            clients.clear();
        }
    }

    /**
     * Runs until accept throws or until this server is no longer current or the bridge is
     * destroyed. The check and the registration share one hold of hostLock, so a socket accepted
     * by an old or stopped server is closed instead of registered.
     */
    private void acceptLoop(ServerSocket server) {
        while (true) {
            if (server.isClosed()) return;
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            final int id;
            synchronized (hostLock) {
                if (this.server != server || destroyed) {
                    closeQuietly(s);
                    return;
                }
                if (clients.size() >= MAX_CLIENTS) {
                    closeQuietly(s);
                    continue;
                }
                id = nextClientId++;
                // Low-delay sending suits the small line messages. Failures to set these options
                // are ignored.
                try { s.setTcpNoDelay(true); s.setKeepAlive(true); } catch (IOException ignored) {}
                String ip = s.getInetAddress() != null ? s.getInetAddress().getHostAddress() : "";
                final Conn c = new Conn(id, s, ip, hostListener);
                // The Conn is registered before clientJoin is posted and before its reader starts.
                // So clientJoin always comes before that client's first clientMsg, and onClosed
                // can find the entry.
                clients.put(id, c);
                post(evt("clientJoin").putInt("id", id).putStr("ip", ip));
                c.start();
            }
        }
    }

    /**
     * The two-argument remove drops the entry only while it still maps to this same Conn.
     */
    private final ConnListener hostListener = new ConnListener() {
        @Override public void onLine(Conn c, String line) {
            post(evt("clientMsg").putInt("id", c.id).putStr("msg", line));
        }
        @Override public void onClosed(Conn c, String reason, String err) {
            clients.remove(c.id, c);
            post(evt("clientLeave").putInt("id", c.id).putStr("reason", reason));
        }
    };

    /**
     * Each round sends one beacon and then waits up to BEACON_INTERVAL_MS or until woken, always
     * leaving at least 150 ms between rounds. sock uses the default route. wifi is a second socket
     * bound to the Wi-Fi Network, so its packets leave through that network.
     */
    private final class BeaconThread extends Thread {
        private final Object waitLock = new Object();
        private volatile boolean running = true;
        /**
         * Guarded by waitLock. It records a wake that arrives while the thread is busy sending, so
         * the next wait returns at once instead of missing the notify.
         */
        private boolean wakeRequested = false;

        BeaconThread() {
            super("mk-beacon");
            setDaemon(true);
        }

        void wake() {
            synchronized (waitLock) {
                wakeRequested = true;
                waitLock.notifyAll();
            }
        }

        /**
         * Clearing running and then waking lets a waiting thread leave promptly. The thread closes
         * both sockets in its finally block.
         */
        void shutdown() {
            running = false;
            wake();
        }

        @Override public void run() {
            DatagramSocket sock = null;
            DatagramSocket wifi = null;
            try {
                sock = new DatagramSocket();
                sock.setBroadcast(true);
                Network wifiNetwork = null;
                while (running && !destroyed) {
                    try {
                        Network current = findWifiNetwork();
                        // The wifi socket is rebuilt only when the Wi-Fi network changes, using a
                        // null-safe comparison. If binding fails, the socket is closed and both
                        // values are reset so the next round tries again.
                        if (!(current == null ? wifiNetwork == null : current.equals(wifiNetwork))) {
                            if (wifi != null) wifi.close();
                            if (current != null) {
                                try {
                                    wifi = new DatagramSocket();
                                    wifi.setBroadcast(true);
                                    current.bindSocket(wifi);
                                    wifiNetwork = current;
                                } catch (Exception e) {
                                    Log.w(TAG, "bind beacon to wifi failed", e);
                                    if (wifi != null) wifi.close();
                                    wifi = null;
                                    wifiNetwork = null;
                                }
                            } else {
                                wifi = null;
                                wifiNetwork = null;
                            }
                        }
                        // The beacon is rebuilt every round so it carries the latest roomInfo and
                        // local address.
                        byte[] data = buildBeacon();
                        for (InetAddress target : broadcastTargets()) sendQuietly(sock, data, target);
                        if (wifi != null) {
                            // The ordered set removes duplicates where a subnet broadcast address
                            // repeats an earlier target.
                            Set<InetAddress> defaults = new LinkedHashSet<>();
                            defaults.add(InetAddress.getByName("255.255.255.255"));
                            defaults.addAll(wifiBroadcasts(wifiNetwork));
                            for (InetAddress d : defaults) sendQuietly(wifi, data, d);
                        }
                        // If woken 40 ms into the wait, used is 40 and the thread sleeps 110 ms
                        // more. With no wake, the wait runs its full 1000 ms and the thread does
                        // not sleep.
                        long start = SystemClock.uptimeMillis();
                        synchronized (waitLock) {
                            long deadline = start + BEACON_INTERVAL_MS;
                            while (running && !wakeRequested) {
                                long left = deadline - SystemClock.uptimeMillis();
                                if (left <= 0) break;
                                waitLock.wait(left);
                            }
                            wakeRequested = false;
                        }
                        long used = SystemClock.uptimeMillis() - start;
                        if (running && used < 150) Thread.sleep(150 - used);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        Log.w(TAG, "beacon stopped", e);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "beacon stopped", e);
            } finally {
                if (sock != null) sock.close();
                if (wifi != null) wifi.close();
            }
        }
    }

    /**
     * The room info goes in as a JSON string, not a nested object, so receivers get exactly what
     * the page supplied. Put failures are ignored, and the result is UTF-8 bytes.
     */
    private byte[] buildBeacon() {
        JSONObject j = new JSONObject();
        try {
            j.put("app", "torbenix");
            j.put("v", 1);
            j.put("ip", getLocalIp());
            j.put("port", TCP_PORT);
            j.put("sid", instanceId);
            j.put("info", roomInfo);
        } catch (JSONException ignored) {}
        return j.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The target port is always UDP_PORT. A failure for one target is ignored so the remaining
     * targets are still tried.
     */
    private static void sendQuietly(DatagramSocket s, byte[] data, InetAddress target) {
        try {
            s.send(new DatagramPacket(data, data.length, target, UDP_PORT));
        } catch (Exception ignored) {}
    }

    /**
     * The 65535-byte buffer is reused for every packet, and a fresh packet each time resets its
     * length. Packets that are not this app's beacons, that come from this bridge, or that are
     * malformed are skipped. The sender's source address is preferred over the advertised "ip".
     */
    private void discoverLoop(DatagramSocket sock) {
        byte[] buf = new byte[65535];
        Map<String, Long> lastSeen = new HashMap<>();
        Map<String, String> lastInfo = new HashMap<>();
        while (true) {
            if (sock.isClosed()) return;
            DatagramPacket pkt = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(pkt);
            } catch (IOException e) {
                return;
            }
            try {
                String text = new String(pkt.getData(), pkt.getOffset(), pkt.getLength(),
                        StandardCharsets.UTF_8);
                JSONObject j = new JSONObject(text);
                if (!"torbenix".equals(j.optString("app"))) continue;
                if (instanceId.equals(j.optString("sid"))) continue;
                String addrHost = pkt.getAddress() != null
                        ? pkt.getAddress().getHostAddress() : j.optString("ip");
                if (addrHost == null || addrHost.isEmpty()) addrHost = j.optString("ip");
                int port = j.optInt("port", TCP_PORT);
                String info = j.optString("info", "");
                long now = SystemClock.uptimeMillis();
                Long prev = lastSeen.get(addrHost);
                // The same beacon can arrive several times through different broadcast targets. A
                // repeat from the same host with unchanged info within 400 ms is dropped. For
                // example, copies at 1000 and 1010 ms give one room event, but changed info passes
                // at once.
                if (prev != null && now - prev < 400 && info.equals(lastInfo.get(addrHost))) continue;
                lastSeen.put(addrHost, now);
                lastInfo.put(addrHost, info);
                post(evt("room").putStr("ip", addrHost).putInt("port", port).putStr("info", info));
            } catch (Exception ignored) {}
        }
    }

    /**
     * While connecting, the socket is published as connectingSocket so dropClientLocked can close
     * it and cut the blocking connect short. The socket is bound to Wi-Fi only when the target
     * lies inside a Wi-Fi subnet. A failure is reported only if this attempt is still the current
     * generation, and a timeout after CONNECT_TIMEOUT_MS becomes "timeout".
     */
    private void doConnect(int gen, String ip, int port) {
        Socket s = new Socket();
        boolean current;
        synchronized (clientLock) {
            if (gen != clientGen || destroyed) return;
            connectingSocket = s;
        }
        try {
            if (ip == null || ip.trim().isEmpty()) throw new IOException("no ip");
            InetAddress addr = InetAddress.getByName(ip.trim());
            Network wifi = findWifiNetwork();
            if (wifi != null && addr instanceof Inet4Address && isInNetwork((Inet4Address) addr, wifi)) {
                try { wifi.bindSocket(s); }
                catch (Exception e) { Log.w(TAG, "bind client socket to wifi failed", e); }
            }
            s.setTcpNoDelay(true);
            s.setKeepAlive(true);
            s.connect(new InetSocketAddress(addr, port), CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            closeQuietly(s);
            synchronized (clientLock) {
                current = (gen == clientGen);
                if (connectingSocket == s) connectingSocket = null;
            }
            if (current && !destroyed) {
                String msg = (e instanceof SocketTimeoutException)
                        ? "timeout" : String.valueOf(e.getMessage());
                post(evt("error").putStr("message", msg));
            }
            updateLocks();
            return;
        }
        // The generation is checked again after connecting, because a disconnect or newer connect
        // during the attempt means this socket must be closed. The connected event is posted
        // before the reader starts, so it always comes before any msg event.
        synchronized (clientLock) {
            if (connectingSocket == s) connectingSocket = null;
            if (gen != clientGen || destroyed) {
                closeQuietly(s);
                return;
            }
            Conn c = new Conn(0, s, ip, clientListener);
            clientConn = c;
            post(evt("connected"));
            c.start();
        }
        updateLocks();
    }

    /**
     * clientConn is cleared only if it still points at this Conn, so a newer link is left alone.
     * The error text is included only when there is one.
     */
    private final ConnListener clientListener = new ConnListener() {
        @Override public void onLine(Conn c, String line) {
            post(evt("msg").putStr("msg", line));
        }
        @Override public void onClosed(Conn c, String reason, String err) {
            synchronized (clientLock) {
                if (clientConn == c) clientConn = null;
            }
            Evt ev = evt("disconnected").putStr("reason", reason);
            if (err != null) ev.putStr("message", err);
            post(ev);
            updateLocks();
        }
    };

    /** Must be called with clientLock held. */
    private void dropClientLocked() {
        // Closing a socket that is still connecting makes its connect throw in doConnect. The
        // generation was already bumped, so no error event follows.
        if (connectingSocket != null) {
            closeQuietly(connectingSocket);
            connectingSocket = null;
        }
        if (clientConn != null) {
            Conn c = clientConn;
            clientConn = null;
            // A local drop is silent, so the page gets no disconnected event for it.
            c.silent = true;
            closeGracefully(c, "local");
        }
    }

    /**
     * Closing happens in two stages. CLOSE is queued behind any pending messages so the writer
     * flushes them, half-closes and then closes. A backup hard close runs after
     * HARD_CLOSE_DELAY_MS in case the writer is stuck. Conn.close only acts once, so whichever
     * path arrives first wins. If the executor refuses the task, the Conn is closed right away.
     */
    private void closeGracefully(final Conn c, String reason) {
        c.requestClose(reason);
        try {
            exec.schedule(new Runnable() {
                @Override public void run() {
                    c.close(c.pendingReason != null ? c.pendingReason : "closed", null);
                }
            }, HARD_CLOSE_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            c.close("closed", null);
        }
    }

    /**
     * A chained builder for page events. Null strings become "", and JSON errors are ignored.
     */
    static final class Evt {
        final JSONObject json = new JSONObject();
        Evt putStr(String k, String v) {
            try { json.put(k, v != null ? v : ""); } catch (JSONException ignored) {}
            return this;
        }
        Evt putInt(String k, int v) {
            try { json.put(k, v); } catch (JSONException ignored) {}
            return this;
        }
    }

    private static Evt evt(String type) {
        return new Evt().putStr("type", type);
    }

    /**
     * Only the first event after a flush schedules the next one, and later events join that batch.
     * For example, with lastFlushAt at 1000 and an event at 1003, the delay is 5 ms. An event at
     * 1010 gives a negative delay and is posted immediately.
     */
    private void post(Evt e) {
        if (destroyed) return;
        events.add(e.json);
        if (flushScheduled.compareAndSet(false, true)) {
            long delay = lastFlushAt + FLUSH_INTERVAL_MS - SystemClock.uptimeMillis();
            if (delay <= 0) main.post(flushRunnable);
            else main.postDelayed(flushRunnable, delay);
        }
    }

    /**
     * The flag is cleared before draining, so an event added during the drain schedules another
     * flush instead of waiting in the queue. The script calls the page handler only if it is
     * defined, and the array's JSON text serves as its argument.
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override public void run() {
            flushScheduled.set(false);
            lastFlushAt = SystemClock.uptimeMillis();
            if (destroyed || events.isEmpty()) return;
            JSONArray arr = new JSONArray();
            JSONObject o;
            while ((o = events.poll()) != null) arr.put(o);
            activity.evalJs("window.__netEvents&&window.__netEvents(" + arr.toString() + ")");
        }
    };

    /** Holds the multicast lock while hosting or discovering, the wifi lock while hosting or connected. */
    private void updateLocks() {
        // Each state is read under its own lock, one lock at a time. The locks are not reference
        // counted, so the isHeld checks make repeated calls harmless. The low-latency Wi-Fi mode
        // is chosen on API 29 and above, and high-performance mode on earlier versions.
        boolean hosting;
        synchronized (hostLock) { hosting = server != null; }
        boolean discovering;
        synchronized (discLock) { discovering = discSocket != null; }
        boolean connected;
        synchronized (clientLock) { connected = clientConn != null || connectingSocket != null; }
        boolean wantMulticast = !destroyed && (hosting || discovering);
        boolean wantWifi = !destroyed && (hosting || connected);
        synchronized (lockLock) {
            try {
                WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
                if (wm == null) return;
                if (multicastLock == null) {
                    multicastLock = wm.createMulticastLock("torbenix-discovery");
                    multicastLock.setReferenceCounted(false);
                }
                if (wifiLock == null) {
                    wifiLock = wm.createWifiLock(Build.VERSION.SDK_INT >= 29
                            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                            : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "torbenix-game");
                    wifiLock.setReferenceCounted(false);
                }
                if (wantMulticast && !multicastLock.isHeld()) multicastLock.acquire();
                if (!wantMulticast && multicastLock.isHeld()) multicastLock.release();
                if (wantWifi && !wifiLock.isHeld()) wifiLock.acquire();
                if (!wantWifi && wifiLock.isHeld()) wifiLock.release();
            } catch (Exception e) {
                Log.w(TAG, "updateLocks", e);
            }
        }
    }

    /**
     * Framing is one message per line, so a line break would split a message into several messages
     * at the other end. Line breaks become spaces, and a string without any is returned unchanged.
     */
    static String sanitize(String s) {
        return (s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0)
                ? s.replace('\n', ' ').replace('\r', ' ') : s;
    }

    /**
     * onLine runs on the reader thread while the Conn's monitor is held. onClosed runs on
     * whichever thread closes the Conn first.
     */
    interface ConnListener {
        void onLine(Conn conn, String line);
        void onClosed(Conn conn, String reason, String error);
    }

    /**
     * One TCP link. The writer thread drains out, and the reader thread delivers lines to the
     * listener. closed is guarded by this object's monitor. A pendingReason set by requestClose
     * overrides the reason and error given to close.
     */
    static final class Conn {
        final int id;
        final Socket socket;
        final String ip;
        private final ConnListener listener;
        private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        private Thread reader, writer;
        private boolean closed = false;
        volatile boolean silent = false;
        volatile String pendingReason = null;

        Conn(int id, Socket socket, String ip, ConnListener listener) {
            this.id = id;
            this.socket = socket;
            this.ip = ip;
            this.listener = listener;
        }

        synchronized boolean isClosed() { return closed; }

        void start() {
            writer = new Thread(new Runnable() {
                @Override public void run() { writeLoop(); }
            }, "mk-w" + id);
            reader = new Thread(new Runnable() {
                @Override public void run() { readLoop(); }
            }, "mk-r" + id);
            writer.setDaemon(true);
            reader.setDaemon(true);
            writer.start();
            reader.start();
        }

        void send(String msg) {
            if (msg == null) return;
            sendClean(sanitize(msg));
        }

        /**
         * Empty messages are dropped because the reader treats empty lines as keepalives. Nothing
         * is queued once a close has been requested, so no message can land behind CLOSE.
         */
        void sendClean(String msg) {
            if (msg.isEmpty() || isClosed() || pendingReason != null) return;
            out.offer(msg);
        }

        /**
         * The first reason given wins. Later requests only queue another CLOSE.
         */
        void requestClose(String reason) {
            if (isClosed()) return;
            if (pendingReason == null) pendingReason = reason;
            out.offer(CLOSE);
        }

        /**
         * Only the first caller gets past the flag. Closing the socket unblocks the reader's
         * readLine, and the cleared queue plus a fresh CLOSE wakes the writer's poll so it exits.
         * The listener is skipped when silent.
         */
        void close(String reason, String error) {
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            if (pendingReason != null) {
                reason = pendingReason;
                error = null;
            }
            try { socket.close(); } catch (IOException ignored) {}
            out.clear();
            out.offer(CLOSE);
            if (!silent) {
                try {
                    listener.onClosed(this, reason, error);
                } catch (Exception e) {
                    Log.w(TAG, "onClosed", e);
                }
            }
        }

        /**
         * Lines are delivered under the same monitor that close uses to set closed, so once closed
         * is set no new onLine call starts. Blank keepalive lines are skipped. End of stream gives
         * "closed", and silence past READ_TIMEOUT_MS gives "timeout".
         */
        private void readLoop() {
            try {
                socket.setSoTimeout(READ_TIMEOUT_MS);
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), StandardCharsets.UTF_8), 16384);
                String line;
                while ((line = r.readLine()) != null) {
                    if (!line.isEmpty()) {
                        synchronized (this) {
                            if (closed) return;
                            listener.onLine(this, line);
                        }
                    }
                }
                close("closed", null);
            } catch (SocketTimeoutException e) {
                close("timeout", "no data for 10 s");
            } catch (IOException e) {
                close("error", String.valueOf(e.getMessage()));
            } catch (Exception e) {
                close("error", String.valueOf(e));
            }
        }

        /**
         * If nothing is queued for 2 s, the writer sends a bare newline as a keepalive, which
         * keeps the peer under its 10 s read timeout. Otherwise it writes everything already
         * queued and flushes once per batch.
         */
        private void writeLoop() {
            try {
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                        socket.getOutputStream(), StandardCharsets.UTF_8), 16384);
                while (!isClosed()) {
                    String msg = out.poll(KEEPALIVE_MS, TimeUnit.MILLISECONDS);
                    if (isClosed()) return;
                    if (msg == null) {
                        w.write('\n');
                        w.flush();
                        continue;
                    }
                    boolean terminate = false;
                    while (msg != null) {
                        if (msg == CLOSE) { terminate = true; break; }
                        w.write(msg);
                        w.write('\n');
                        msg = out.poll();
                    }
                    w.flush();
                    // Shutting down output sends end of stream after the flushed data. The writer
                    // then waits up to 1 s for the reader to see the peer close before closing
                    // both ways.
                    if (terminate) {
                        try { socket.shutdownOutput(); } catch (IOException ignored) {}
                        if (reader != null && reader != Thread.currentThread()) {
                            reader.join(1000);
                        }
                        close(pendingReason != null ? pendingReason : "closed", null);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                close("closed", null);
            } catch (IOException e) {
                close("error", String.valueOf(e.getMessage()));
            } catch (Exception e) {
                close("error", String.valueOf(e));
            }
        }
    }

    private static void closeQuietly(Socket s) { try { s.close(); } catch (Exception ignored) {} }

    /**
     * Returns the first network with Wi-Fi transport, or null when there is none or the lookup
     * fails.
     */
    private Network findWifiNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(net);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    return net;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private boolean isInNetwork(Inet4Address target, Network net) {
        try {
            ConnectivityManager cm = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp == null) return false;
            int t = ipv4ToInt(target);
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (!(la.getAddress() instanceof Inet4Address)) continue;
                int prefix = la.getPrefixLength();
                int mask = prefix == 0 ? 0 : (int) (0xFFFFFFFFL << (32 - prefix));
                if ((ipv4ToInt((Inet4Address) la.getAddress()) & mask) == (t & mask)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private List<InetAddress> wifiBroadcasts(Network net) {
        List<InetAddress> out = new ArrayList<>();
        try {
            ConnectivityManager cm = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp == null) return out;
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (!(la.getAddress() instanceof Inet4Address)) continue;
                int prefix = la.getPrefixLength();
                if (prefix <= 0 || prefix >= 31) continue;
                int mask = (int) (0xFFFFFFFFL << (32 - prefix));
                int bcast = (ipv4ToInt((Inet4Address) la.getAddress()) & mask) | ~mask;
                out.add(intToIpv4(bcast));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Collects the limited broadcast address, the broadcast address of each up, non-loopback IPv4
     * interface, and one address worked out from DHCP. Each source is tried on its own, so one
     * failing source does not stop the others.
     */
    private Set<InetAddress> broadcastTargets() {
        Set<InetAddress> out = new LinkedHashSet<>();
        try { out.add(InetAddress.getByName("255.255.255.255")); } catch (Exception ignored) {}
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia.getAddress() instanceof Inet4Address && ia.getBroadcast() != null)
                        out.add(ia.getBroadcast());
                }
            }
        } catch (Exception ignored) {}
        try {
            WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo d = wm != null ? wm.getDhcpInfo() : null;
            if (d != null && d.ipAddress != 0 && d.netmask != 0) {
                int bcast = (d.ipAddress & d.netmask) | ~d.netmask;
                byte[] b = new byte[4];
                for (int i = 0; i < 4; i++) b[i] = (byte) ((bcast >> (i * 8)) & 0xFF);
                out.add(InetAddress.getByAddress(b));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Prefers the first address on a wlan interface, then one on an access-point-style interface,
     * then the Wi-Fi connection info. Last comes a site-local address from any interface outside
     * the excluded prefixes. Loopback and link-local addresses are never chosen, and wlan names
     * match the first branch before the broader "wl" prefix.
     */
    private String findLocalIp() throws Exception {
        String wlan = null, ap = null, fallback = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) continue;
            String name = ni.getName() == null ? "" : ni.getName().toLowerCase();
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
                String ip = a.getHostAddress();
                if (name.startsWith("wlan")) { if (wlan == null) wlan = ip; }
                else if (name.startsWith("ap") || name.startsWith("swlan")
                        || name.startsWith("softap") || name.startsWith("wifi")
                        || name.startsWith("wl")) { if (ap == null) ap = ip; }
                else if (a.isSiteLocalAddress() && fallback == null
                        && !name.startsWith("rmnet") && !name.startsWith("ccmni")
                        && !name.startsWith("v4-") && !name.startsWith("tun")
                        && !name.startsWith("dummy") && !name.startsWith("p2p")) {
                    fallback = ip;
                }
            }
        }
        if (wlan != null) return wlan;
        if (ap != null) return ap;
        try {
            WifiManager wm = (WifiManager) appCtx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo w = wm != null ? wm.getConnectionInfo() : null;
            if (w != null && w.getIpAddress() != 0) {
                int ip = w.getIpAddress();
                // WifiInfo stores the first octet in the lowest byte, so octets are read from the
                // low end upward.
                return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    /**
     * Packs the four bytes with the first octet highest. The & 0xff stops sign extension on bytes
     * above 127.
     */
    private static int ipv4ToInt(Inet4Address a) {
        byte[] b = a.getAddress();
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3]
                & 0xff);
    }

    /**
     * The inverse of ipv4ToInt. The unsigned shifts and byte casts keep each octet's low 8 bits.
     */
    private static InetAddress intToIpv4(int i) throws IOException {
        return InetAddress.getByAddress(new byte[] { (byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8),
                (byte) i });
    }

}
