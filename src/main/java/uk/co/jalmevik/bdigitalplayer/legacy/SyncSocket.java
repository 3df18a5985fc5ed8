package uk.co.jalmevik.bdigitalplayer.legacy;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP on {@link Sync#PORT}, via {@link Sync.Deps#open}.
 *
 * Opening runs on a shared network thread and reports back on the deliver
 * handler. Receiving is a loop on its own thread, which answers pings directly
 * while serving as a master and posts every message to the handler. Sends run
 * on the shared network thread, one at a time, in the order they were made.
 */
final class SyncSocket implements Sync.Socket {

    private static final String TAG = "BDigital";
    private static final String PING = "BDS1 PING ";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // Shared by every socket for opening and sending.
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    private final DatagramSocket socket;
    private final WifiManager.MulticastLock lock;
    private final Sync.Receiver receiver;
    private final Handler deliver;

    private volatile boolean running = true;
    private volatile boolean serving = false;
    private volatile long offsetMs = 0;
    // Warn about a network failure once, not every tick of it.
    private volatile boolean warned = false;

    private SyncSocket(DatagramSocket socket, WifiManager.MulticastLock lock,
            Sync.Receiver receiver, Handler deliver) {
        this.socket = socket;
        this.lock = lock;
        this.receiver = receiver;
        this.deliver = deliver;

        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "BDigital sync");
        reader.setDaemon(true);
        reader.setPriority(Thread.MAX_PRIORITY);
        reader.start();
    }

    /** Bind off the caller's thread, and report the socket or a failure on the handler. */
    static void open(final Context context, final int port, final Sync.Receiver receiver,
            final Handler deliver, final Sync.Opened done) {
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                WifiManager.MulticastLock lock = multicastLock(context);
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    // Needed to send to the broadcast address.
                    socket.setBroadcast(true);
                    socket.bind(new InetSocketAddress(port));
                    final Sync.Socket opened = new SyncSocket(socket, lock, receiver, deliver);
                    deliver.post(new Runnable() {
                        @Override
                        public void run() {
                            done.opened(opened);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    if (socket != null) socket.close();
                    release(lock);
                    final String reason = e.getMessage() != null ? e.getMessage() : e.toString();
                    deliver.post(new Runnable() {
                        @Override
                        public void run() {
                            done.failed(reason);
                        }
                    });
                }
            }
        });
    }

    private void readLoop() {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                // Shut down under us, which is a clean stop, not an error.
                if (!running) return;
                // Any other failure must not kill the loop.
                Log.w(TAG, "sync could not read: " + e);
                pause();
                continue;
            }

            // A master answers pings here, on the reading thread, so the reply
            // is not held up by the handler.
            long receivedAt = System.currentTimeMillis();
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), UTF8);
            InetAddress address = packet.getAddress();
            int port = packet.getPort();

            if (serving && text.length() > PING.length() && text.startsWith(PING)) {
                String id = text.substring(PING.length());
                int space = id.indexOf(' ');
                if (space >= 0) id = id.substring(0, space);
                long offset = offsetMs;
                String reply = "BDS1 PONG " + id + " " + (receivedAt + offset)
                        + " " + (System.currentTimeMillis() + offset);
                try {
                    byte[] data = reply.getBytes(UTF8);
                    socket.send(new DatagramPacket(data, data.length, address, port));
                } catch (IOException e) {
                    warnOnce("sync could not answer " + address + ": " + e);
                }
            }

            final Sync.Message message = new Sync.Message(hostOf(address), port, text, receivedAt);
            deliver.post(new Runnable() {
                @Override
                public void run() {
                    if (running) receiver.onMessage(message);
                }
            });
        }
    }

    @Override
    public void send(final String targetIp, final int targetPort, final String text) {
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                sendNow(targetIp, targetPort, text);
            }
        });
    }

    @Override
    public void ping(final String masterIp, final int masterPort, final String deviceId) {
        NETWORK.execute(new Runnable() {
            @Override
            public void run() {
                sendNow(masterIp, masterPort, PING + System.currentTimeMillis() + " " + deviceId);
            }
        });
    }

    @Override
    public void serveTime(boolean asMaster, long offsetMs) {
        this.offsetMs = offsetMs;
        this.serving = asMaster;
    }

    @Override
    public void close() {
        running = false;
        // Closing is what unblocks the read, and the thread ends on it.
        socket.close();
        release(lock);
    }

    private void sendNow(String ip, int port, String text) {
        if (!running) return;
        try {
            byte[] data = text.getBytes(UTF8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
        } catch (IOException | RuntimeException e) {
            // Closed, or the address will not resolve. The sends are best effort.
            warnOnce("sync could not send to " + ip + ": " + e);
        }
    }

    private void warnOnce(String message) {
        if (warned) return;
        warned = true;
        Log.w(TAG, message);
    }

    /** The bare address, which is what Sync compares against. */
    private static String hostOf(InetAddress address) {
        String host = address == null ? "" : address.getHostAddress();
        // An IPv6 socket reports an IPv4 peer as ::ffff:a.b.c.d.
        return host.startsWith("::ffff:") ? host.substring(7) : host;
    }

    private static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static WifiManager.MulticastLock multicastLock(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) return null;
            WifiManager.MulticastLock lock = wifi.createMulticastLock("BDigital screen sync");
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (RuntimeException e) {
            Log.w(TAG, "sync could not hold the Wi-Fi multicast lock: " + e);
            return null;
        }
    }

    private static void release(WifiManager.MulticastLock lock) {
        try {
            if (lock != null && lock.isHeld()) lock.release();
        } catch (RuntimeException e) {
            // Nothing more to do when the lock cannot be released.
        }
    }
}
