/*
 * Runs an Android VpnService that builds a TUN interface routing all IPv4 traffic, passes its file
 * descriptor to a native engine started on a background thread, and tears it down on forceStop,
 * revoke or destroy. Static methods reach the running service through sInstance: protectSocket
 * keeps engine sockets out of the tunnel, and onVpnConnected rebuilds the interface with the
 * address, prefix and MTU it is given. The static sEstablishedTun records the latest interface, so
 * a later entry point can close one an earlier session left open. The volatile stopping flag, set
 * under the instance lock, ends the probe loop and makes reestablishment and a late engine start
 * back out. Wake and Wi-Fi locks are held from start until onDestroy.
 */
package com.mimelor.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Outside code reaches the service only through static methods that read sInstance, which
 * onStartCommand sets and only the current instance's onDestroy clears.
 */
public class CmfVpnService extends VpnService {

    private static final String CHANNEL_ID = "cmf_vpn_tunnel";
    private static final int NOTIFICATION_ID = 1002;
    private static final String TAG = "CmfVpnService";

    /**
     * Volatile so static callers on other threads see the instance most recently started.
     */
    private static volatile CmfVpnService sInstance;
    /**
     * Reports true from onStartCommand until that instance's onDestroy, including while it is
     * stopping or before the engine has started.
     */
    public static boolean isAlive() { return sInstance != null; }

    /*
     * ============================================================
     * Wake / Wi-Fi locks
     * ============================================================
     */
    private void acquireLocks() {
        // Each lock is created once and kept in its field. Each lock has its own try, so a failure
        // with the wake lock still lets the Wi-Fi lock be taken.
        try {
            if (wakeLock == null) {
                PowerManager pm = getSystemService(PowerManager.class);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CmfVpn:TunnelWakeLock");
                    // Not reference-counted, so calling acquire again on a later start still
                    // leaves one hold that a single release frees.
                    wakeLock.setReferenceCounted(false);
                }
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
                Log.i(TAG, "wakelock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "acquireLocks: wakelock failed", e);
        }
        try {
            if (wifiLock == null) {
                WifiManager wm = getSystemService(WifiManager.class);
                if (wm != null) {
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CmfVpn:TunnelWifiLock");
                    wifiLock.setReferenceCounted(false);
                }
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
                Log.i(TAG, "wifilock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "acquireLocks: wifilock failed", e);
        }
    }

    /**
     * Releases in the reverse order of acquireLocks; each lock has its own try, so one failing
     * release does not keep the other lock held.
     */
    private void releaseLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                Log.i(TAG, "wifilock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "releaseLocks: wifilock failed", e);
        }
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.i(TAG, "wakelock released");
            }
        } catch (Exception e) {
            Log.e(TAG, "releaseLocks: wakelock failed", e);
        }
    }

    /*
     * ============================================================
     * protectSocket
     * ============================================================
     */
    public static boolean protectSocket(int fd) {
        // The instance is read once into a local, so a concurrent onDestroy clearing sInstance
        // cannot null it between the check and the call.
        CmfVpnService svc = sInstance;
        if (svc == null) {
            Log.w(TAG, "protectSocket: no running VpnService instance (fd=" + fd + ")");
            return false;
        }
        boolean ok = false;
        try {
            // A protected socket sends its traffic over the underlying network instead of the
            // tunnel; the result is false when there is no instance or protect throws.
            ok = svc.protect(fd);
        } catch (Throwable t) {
            Log.e(TAG, "protectSocket failed fd=" + fd, t);
        }
        Log.i(TAG, "protectSocket fd=" + fd + " ok=" + ok);
        return ok;
    }

    /*
     * ============================================================
     * Reconnect-safe TUN establishment
     * ============================================================
     */
    public static int onVpnConnected(String assignedIp, int prefix, int mtu) {
        // Returns the new TUN descriptor, or -1 when no instance runs, the tunnel is stopping, or
        // the rebuild fails; reestablishTun checks stopping again under the lock, since it can
        // change after this check.
        CmfVpnService svc = sInstance;
        if (svc == null) {
            Log.w(TAG, "onVpnConnected: no running VpnService instance");
            return -1;
        }
        if (svc.stopping) {
            Log.w(TAG, "onVpnConnected: tunnel is stopping, not establishing");
            return -1;
        }
        return svc.reestablishTun(assignedIp, prefix, mtu);
    }

    private void startNetProbe() {
        // SystemProperties is read through reflection; any failure leaves the value empty, which
        // keeps the probe off.
        String on = "";
        try {
            java.lang.reflect.Method get = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class);
            on = (String) get.invoke(null, "debug.cmfvpn.netprobe");
        } catch (Throwable t) {
            // ignore
        }
        // A null or empty value, or one starting with "0", disables the probe; "1" enables it.
        if (on == null || on.isEmpty() || on.startsWith("0")) return;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each round takes up to two 3-second timeouts plus the 5-second sleep, so after
                // stopping is set the loop ends within about 11 seconds.
                while (!stopping) {
                    Log.i(TAG, "netprobe udp=" + probeUdp() + " tcp=" + probeTcp());
                    try { Thread.sleep(5000); } catch (InterruptedException e) { break; }
                }
            }
        }, "cmf-netprobe");
        // Daemon, so the probe thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private String probeUdp() {
        java.net.DatagramSocket s = null;
        try {
            s = new java.net.DatagramSocket();
            // Protected before use, so the probe measures the underlying network rather than the
            // tunnel.
            protect(s);
            // Without the timeout, receive could block forever when no reply comes.
            s.setSoTimeout(3000);
            byte[] q = new byte[]{0x12, 0x34, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x07, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x03, 'c', 'o', 'm', 0x00, 0x00, 0x01, 0x00, 0x01};
            s.send(new java.net.DatagramPacket(q, q.length, java.net.InetAddress.getByName("8.8.8.8"), 53));
            byte[] r = new byte[512];
            // Any reply counts as success; its content is not checked.
            s.receive(new java.net.DatagramPacket(r, r.length));
            return "ok";
        } catch (java.net.SocketTimeoutException e) {
            return "timeout";
        } catch (Exception e) {
            // Other failures report the exception class, for example "err:IOException".
            return "err:" + e.getClass().getSimpleName();
        } finally {
            if (s != null) s.close();
        }
    }

    private String probeTcp() {
        Socket sock = null;
        try {
            sock = new Socket();
            protect(sock);
            // Only the connect is timed; a connect taking 42 ms yields "ok:42ms".
            long t0 = System.currentTimeMillis();
            sock.connect(new InetSocketAddress("8.8.8.8", 53), 3000);
            return "ok:" + (System.currentTimeMillis() - t0) + "ms";
        } catch (java.net.SocketTimeoutException e) {
            return "timeout";
        } catch (Exception e) {
            return "err:" + e.getClass().getSimpleName();
        } finally {
            // Close errors are ignored so they cannot replace the probe result.
            try { if (sock != null) sock.close(); } catch (Exception e) { }
        }
    }

    /*
     * ============================================================
     * Orphan-interface cleanup
     *
     * Tracks the most recently established interface so that a
     * later entry point (onStartCommand, forceStop, onRevoke,
     * onDestroy) can close one an earlier session left open.
     * ============================================================
     */
    private static volatile android.os.ParcelFileDescriptor sEstablishedTun;

    /**
     * Tolerates null and logs rather than throws, so teardown steps after it still run.
     */
    private static void closeTun(android.os.ParcelFileDescriptor pfd, String tag) {
        if (pfd == null) return;
        try {
            pfd.close();
            Log.i(TAG, tag + ": tun closed");
        } catch (Exception e) {
            Log.e(TAG, tag + ": tun close failed", e);
        }
    }

    /**
     * These three methods lock on the class, so the read, compare and clear of sEstablishedTun
     * happen as one step.
     */
    private static synchronized void noteEstablished(android.os.ParcelFileDescriptor pfd) {
        sEstablishedTun = pfd;
    }

    private static synchronized void forgetEstablished(android.os.ParcelFileDescriptor pfd) {
        // Clears only when the record still names this descriptor, so closing an older interface
        // does not forget a newer one.
        if (sEstablishedTun == pfd) sEstablishedTun = null;
    }

    private static synchronized void closeOrphanTun(String tag) {
        android.os.ParcelFileDescriptor pfd = sEstablishedTun;
        if (pfd == null) return;
        // Cleared before closing, so a second caller finds null and does not close the same
        // descriptor twice.
        sEstablishedTun = null;
        Log.w(TAG, tag + ": closing an interface left behind by an earlier session");
        closeTun(pfd, tag);
    }

    /*
     * ============================================================
     * forceStop — tears down the TUN synchronously, then asks the
     * service to stop so onDestroy can run.
     * ============================================================
     */
    public static void forceStop() {
        // With no running instance, only an interface recorded by an earlier session is closed.
        CmfVpnService svc = sInstance;
        if (svc == null) {
            Log.i(TAG, "forceStop: no running instance");
            closeOrphanTun("forceStop");
            return;
        }
        svc.tearDownNow();
    }

    private synchronized void tearDownNow() {
        // Set first so the probe loop, a later reestablishTun and an engine start still in
        // progress all see that the session is ending.
        stopping = true;
        android.os.ParcelFileDescriptor pfd = tunInterface;
        // The field is cleared before closing, so onDestroy later finds null and does not close it
        // again.
        tunInterface = null;
        forgetEstablished(pfd);
        closeTun(pfd, "forceStop");

        // Only the current instance closes the recorded interface, so a stale instance cannot
        // close a newer session's one.
        if (sInstance == this) {
            closeOrphanTun("forceStop");
        }
        // A failure here is ignored so stopSelf is still issued; onDestroy then releases the locks
        // and stops the engine.
        try { stopForeground(true); } catch (Throwable ignored) { }
        stopSelf();
        Log.i(TAG, "forceStop: stopSelf issued");
    }

    private synchronized int reestablishTun(String assignedIp, int prefix, int mtu) {
        // Refuses once stopping is set or a newer instance has replaced this one.
        if (stopping || sInstance != this) {
            Log.w(TAG, "reestablishTun: session is over, not establishing");
            return -1;
        }
        try {
            int p = prefix;
            // A prefix outside 1 to 32 becomes 24; 0 or 33 both give a /24.
            if (p < 1 || p > 32) p = 24;
            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession("KlinVPN");
            builder.addAddress(assignedIp, p);
            // The default route sends all IPv4 traffic through the tunnel.
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer("1.1.1.1");
            builder.addDnsServer("8.8.8.8");
            // A non-positive MTU falls back to 1280, the same value the initial interface uses.
            builder.setMtu(mtu > 0 ? mtu : 1280);
            excludeOurselves(builder);
            applyKillSwitch(builder);

            // On a null result the current interface stays installed and -1 is returned.
            android.os.ParcelFileDescriptor pfd = builder.establish();
            if (pfd == null) {
                Log.e(TAG, "reestablishTun: establish() returned null");
                return -1;
            }
            android.os.ParcelFileDescriptor old = tunInterface;
            // The new interface is installed and recorded before the old one is closed, so a
            // working interface exists at every step.
            tunInterface = pfd;
            noteEstablished(pfd);
            int fd = tunInterface.getFd();
            if (old != null && old != pfd) {
                // The old interface is closed only when it differs from the new one; a close error
                // is ignored.
                try { old.close(); } catch (Exception ignored) { }
            }
            Log.i(TAG, "reestablishTun: assignedIp=" + assignedIp + "/" + p
                    + " mtu=" + (mtu > 0 ? mtu : 1280) + " fd=" + fd);
            return fd;
        } catch (Throwable t) {
            Log.e(TAG, "reestablishTun failed", t);
            return -1;
        }
    }

    /*
     * ============================================================
     * Service lifecycle
     * ============================================================
     */
    private volatile boolean stopping = false;

    /**
     * Replaced by reestablishTun and cleared by tearDownNow under the instance lock.
     */
    private ParcelFileDescriptor tunInterface;
    /**
     * Zero means the engine has not reported an id; the start thread sets it under the instance
     * lock once the engine is running.
     */
    private long nativeEngineId = 0L;

    /**
     * Intent extra keys read in onStartCommand.
     */
    public static final String EXTRA_PROFILE_SELECTION = "profile_selection";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_DNS_MODE = "dns_mode";

    /**
     * Created lazily by acquireLocks and kept across starts.
     */
    private android.os.PowerManager.WakeLock wakeLock;
    private android.net.wifi.WifiManager.WifiLock wifiLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sInstance = this;
        stopping = false;
        // Closes an interface left recorded by an earlier session before a new one is built.
        closeOrphanTun("onStartCommand");

        // A sticky restart can pass a null intent; then the password is empty, DNS mode is 0 and
        // the profile is "auto".
        final String password = intent != null ? intent.getStringExtra(EXTRA_PASSWORD) : "";
        final int dnsMode = intent != null ? intent.getIntExtra(EXTRA_DNS_MODE, 0) : 0;
        final String profileSelection = intent != null ? intent.getStringExtra(EXTRA_PROFILE_SELECTION) : "auto";

        createNotificationChannel();
        Notification notification = buildNotification("KlinVPN tunnel active");
        // The service is made foreground before the tunnel is built.
        startForeground(NOTIFICATION_ID, notification);
        acquireLocks();
        startNetProbe();

        CmfVpnBridge.registerNetworkCallback(this, true);

        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession("KlinVPN");
        // Initial address; onVpnConnected later rebuilds the interface with the address, prefix
        // and MTU passed to it.
        builder.addAddress("10.8.1.2", 24);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("1.1.1.1");
        builder.addDnsServer("8.8.8.8");
        builder.setMtu(1280);
        excludeOurselves(builder);
        applyKillSwitch(builder);

        tunInterface = builder.establish();
        // When establish fails, the service is reported as not running and stops itself;
        // START_NOT_STICKY keeps the system from restarting it.
        if (tunInterface == null) {
            CmfVpnBridge.setServiceRunning(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        noteEstablished(tunInterface);
        // The descriptor of this initial interface is captured for the start thread.
        int tunFd = tunInterface.getFd();

        // The config assets are copied on this thread, before the engine that receives the
        // directory starts.
        String configDir = prepareConfigDir(this);

        // The native start runs off the main thread. If it fails, the service stops itself and is
        // reported as not running. If the service stopped meanwhile, onDestroy found no id to stop,
        // so the engine is stopped here.
        new Thread(() -> {
            String profile = profileSelection != null ? profileSelection : "auto";
            boolean started = CmfVpnBridge.nativeStartVpn(password, configDir, tunFd, dnsMode, profile);
            if (!started) {
                CmfVpnBridge.setServiceRunning(false);
                stopSelf();
                return;
            }
            // Read only after a successful start; onDestroy uses the stored id to stop the engine.
            long engineId = CmfVpnBridge.nativeGetEngineId();
            synchronized (this) {
                if (stopping) {
                    CmfVpnBridge.nativeStopEngine(engineId);
                    return;
                }
                nativeEngineId = engineId;
                CmfVpnBridge.setServiceRunning(true);
            }
        }, "cmf-vpn-start").start();

        // START_STICKY lets the system restart the service, which then arrives here with a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        Log.i(TAG, "onRevoke: system revoked the tunnel");
        // The bridge is told before teardown begins.
        CmfVpnBridge.noteTunnelRevoked();
        // Closes the interface and issues stopSelf, so onDestroy runs afterwards.
        tearDownNow();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // Set first, so the netprobe loop ends and any later reestablishTun call refuses. It is set
        // under the lock, so a reestablishTun in progress installs its interface before it is read
        // below, and an engine start still in progress sees it.
        synchronized (this) {
            stopping = true;
        }
        // Released first, before the bridge and interface teardown below.
        releaseLocks();

        // False when a newer instance has replaced sInstance; bridge state and the network
        // callback are then left for that newer instance.
        boolean wasActive = (sInstance == this);
        if (wasActive) {
            CmfVpnBridge.setServiceRunning(false);
            CmfVpnBridge.unregisterNetworkCallback();
            sInstance = null;
        }

        // This instance's own interface is closed whether or not it is still current.
        android.os.ParcelFileDescriptor pfd = tunInterface;
        tunInterface = null;
        forgetEstablished(pfd);
        closeTun(pfd, "onDestroy");
        // Only the still-current instance may close the orphan TUN;
        // a stale onDestroy must not close a newer session's interface.
        if (wasActive) closeOrphanTun("onDestroy");

        // The engine is stopped on its own thread. An id of 0 means the engine has not reported
        // one, so there is nothing to stop here; a start still in progress stops its engine itself.
        new Thread(() -> {
            try {
                // Read on the stop thread; the lock taken at the start of onDestroy means a start
                // that had finished already stored its id.
                long engineId = nativeEngineId;
                if (engineId != 0L) {
                    CmfVpnBridge.nativeStopEngine(engineId);
                }
            } catch (Throwable t) {
                Log.e(TAG, "nativeStopEngine failed", t);
            }
        }, "cmf-vpn-stop").start();

        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Low importance makes the notification appear without sound; creating a channel that
        // already exists leaves it unchanged.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "KlinVPN Tunnel", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Notification buildNotification(String text) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setContentTitle("KlinVPN");
        builder.setContentText(text);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        // Ongoing, so the user cannot swipe away the foreground notification.
        builder.setOngoing(true);
        return builder.build();
    }

    private void excludeOurselves(VpnService.Builder builder) {
        try {
            // The app's own package is disallowed, so its traffic bypasses the tunnel; a failure
            // is logged and the tunnel is built without it.
            builder.addDisallowedApplication(getPackageName());
        } catch (Throwable t) {
            Log.e(TAG, "addDisallowedApplication failed", t);
        }
    }

    private static void applyKillSwitch(VpnService.Builder builder) {
        // Skipped below API level 29, leaving the builder's default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        // Sets whether the interface's file descriptor is in blocking mode, taking the value from
        // CmfVpnBridge.killSwitch().
        boolean ks = CmfVpnBridge.killSwitch();
        try {
            builder.setBlocking(ks);
            Log.i(TAG, "kill-switch blocking=" + ks);
        } catch (Throwable t) {
            Log.e(TAG, "setBlocking failed", t);
        }
    }

    /*
     * ============================================================
     * vpn_config asset preparation
     * ============================================================
     */
    static String prepareConfigDir(Context ctx) {
        // The absolute path of this directory is returned and passed to the native start.
        File configDir = new File(ctx.getFilesDir(), "vpn_config");
        if (!configDir.exists()) configDir.mkdirs();
        // Each asset is copied only when its target is missing or empty, so an existing non-empty
        // file is kept across starts.
        maybeCopyAsset(ctx, "relay-test-tcp.ovpn", new File(configDir, "relay-test-tcp.ovpn"));
        maybeCopyAsset(ctx, "relay-test-udp.ovpn", new File(configDir, "relay-test-udp.ovpn"));
        return configDir.getAbsolutePath();
    }

    private static void maybeCopyAsset(Context ctx, String assetName, File target) {
        // An empty file counts as missing, so a failed earlier copy is repeated.
        if (target.exists() && target.length() > 0) return;
        copyAsset(ctx, assetName, target);
    }

    private static void copyAsset(Context ctx, String assetName, File target) {
        try (InputStream in = ctx.getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(target)) {
            // Copied in 8 KB chunks; read returns -1 at the end of the asset, which ends the loop,
            // and both streams close when the try ends.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        } catch (Exception e) {
            // A missing asset or a write error lands here, as does any other exception.
            e.printStackTrace();
            // A partial copy is removed, so the next start copies the asset again.
            target.delete();
        }
    }
}
