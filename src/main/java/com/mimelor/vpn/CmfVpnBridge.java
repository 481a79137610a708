package com.mimelor.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bridge between the native (Qt) code and the Android VPN / proxy services.
 */
public class CmfVpnBridge {
    private static final String TAG = "CmfVpnBridge";

    // Load the native library at class init. A failure is logged
    // instead of aborting class initialisation.
    static {
        // If this fails, every native method throws UnsatisfiedLinkError when called. Wrappers
        // that catch Throwable turn that into their default values.
        try {
            System.loadLibrary("cmf_vpn_qt");
        } catch (Throwable e) {
            android.util.Log.w(TAG, "loadLibrary cmf_vpn_qt skipped: " + e.getMessage());
        }
    }

    /** Application context cached by the constructor for static callers. */
    private static volatile Context sAppContext;
    private static volatile boolean serviceRunning = false;

    /** Serialises native engine lifecycle calls. */
    static final Object sNativeLock = new Object();
    private static final ExecutorService sNativeExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cmf-native-lifecycle");
        // A daemon thread does not keep the process's JVM alive.
        t.setDaemon(true);
        return t;
    });

    /** Runs the task on the single native-lifecycle thread while holding sNativeLock. */
    static void runNativeLifecycle(Runnable task) {
        // Tasks run one at a time in submission order. Holding sNativeLock inside the task also
        // excludes other code that takes the same lock.
        sNativeExecutor.execute(() -> {
            synchronized (sNativeLock) {
                task.run();
            }
        });
    }

    // ── JNI native methods ──
    public static native boolean nativeStartVpn(String password, String configDir,
                                                 int tunFd, int dnsMode,
                                                 String profileSelection);
    public static native boolean nativeStartProxy(String password, String configDir,
                                                   int dnsMode,
                                                   String profileSelection);
    public static native void nativeStop();
    public static native void nativeWaitEngineIdle();
    /** Stop a specific engine by id. */
    public static native void nativeStopEngine(long engineId);
    /** Current engine's id; 0 if no engine running. */
    public static native long nativeGetEngineId();
    public static native boolean nativeIsRunning();
    public static native String nativeGetTrafficStats();
    public static native String nativeGetActiveProfileName();
    /** Link status string reported by the engine. */
    public static native String nativeGetLinkStatus();
    /** Hint that the underlying network just changed. */
    public static native void nativeNetworkChanged();
    public static native boolean nativeVoucherQrResult(String value, String error);

    // ── Context ──
    private final Context context;

    public CmfVpnBridge(Context context) {
        // Keeps the application context, so the bridge never holds an activity. sAppContext is
        // always the context of the most recently built bridge.
        this.context = context.getApplicationContext();
        sAppContext = this.context;
        startNetProbe();
    }

    /**
     * Apply a locale chosen in the in-app language picker to the application
     * context and to the visible activity.
     */
    public static void applyAppLocale(String tag) {
        if (tag == null || tag.isEmpty()) return;
        Locale l;
        // "en" and "pt_BR" are mapped explicitly. Any other tag is passed to Locale as a language
        // code.
        if ("en".equals(tag)) l = Locale.ENGLISH;
        else if ("pt_BR".equals(tag)) l = new Locale("pt", "BR");
        else l = new Locale(tag);
        // Also sets the JVM default, so locale-dependent formatting follows the pick.
        Locale.setDefault(l);
        applyLocaleTo(sAppContext, l);
        KlinActivity a = KlinActivity.ui();
        if (a != null) applyLocaleTo(a, l);
    }

    private static void applyLocaleTo(Context ctx, Locale l) {
        if (ctx == null) return;
        Resources res = ctx.getResources();
        Configuration cfg = new Configuration(res.getConfiguration());
        cfg.setLocale(l);
        @SuppressWarnings("deprecation")
        DisplayMetrics dm = res.getDisplayMetrics();
        // Changes the Resources of the given context in place, so existing objects using them
        // return the new strings.
        res.updateConfiguration(cfg, dm);
    }

    /** Localized string by resource id, or the fallback if no context is available. */
    static String appString(int resId, String fallback) {
        try {
            // Prefers the visible activity, which applyAppLocale also updates, then the
            // application context. No context or any exception returns the fallback.
            Context c = KlinActivity.ui();
            if (c == null) c = sAppContext;
            if (c != null) return c.getString(resId);
        } catch (Throwable ignored) {}
        return fallback;
    }

    /* ── net-probe diagnostics ────────────────────────────────────────
     * Periodic UDP/TCP DNS and relay reachability probes, logged under
     * tag CmfVpnBridge. Enabled with
     *   adb shell setprop debug.cmfvpn.netprobe 1
     * before the bridge is created. */
    private static volatile boolean sProbeStarted = false;

    private static synchronized void startNetProbe() {
        if (sProbeStarted) return;
        String on = "";
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            on = (String) sp.getMethod("get", String.class)
                    .invoke(null, "debug.cmfvpn.netprobe");
        } catch (Throwable ignored) {}
        // An unset or unreadable property, or a value starting with "0", leaves probes off. Any
        // other value, such as "1", turns them on. While off, sProbeStarted stays false, so each
        // new bridge re-reads the property.
        if (on == null || on.isEmpty() || on.startsWith("0")) return;
        sProbeStarted = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    Log.i(TAG, "netprobe dns-udp=" + probeUdp("8.8.8.8")
                            + " dns-tcp=" + probeTcp("8.8.8.8", 53)
                            + " relay-tcp=" + probeTcp("203.0.113.35", 2039));
                    // A round takes probe time plus 5 s: up to 3 s for UDP and 4 s for each TCP
                    // probe, so about 16 s at worst.
                    try { Thread.sleep(5000); } catch (InterruptedException e) { return; }
                }
            }
        }, "cmf-netprobe");
        t.setDaemon(true);
        t.start();
    }

    private static String probeUdp(String host) {
        DatagramSocket s = null;
        try {
            s = new DatagramSocket();
            s.setSoTimeout(3000);
            // DNS A query for example.com
            byte[] query = new byte[]{0x12,0x34, 0x01,0x00, 0,1, 0,0,0,0,0,0,
                    7,'e','x','a','m','p','l','e', 3,'c','o','m', 0, 0,1, 0,1};
            s.send(new DatagramPacket(query, query.length, InetAddress.getByName(host), 53));
            byte[] buf = new byte[512];
            // Any reply within 3 s counts as "ok". Its content is not parsed.
            s.receive(new DatagramPacket(buf, buf.length));
            return "ok";
        } catch (SocketTimeoutException t) {
            return "timeout";
        } catch (Exception e) {
            return "err:" + e.getClass().getSimpleName();
        } finally {
            if (s != null) s.close();
        }
    }

    private static String probeTcp(String host, int port) {
        Socket s = null;
        try {
            s = new Socket();
            long t0 = System.currentTimeMillis();
            s.connect(new InetSocketAddress(host, port), 4000);
            // Measures connect time only. The socket is closed in finally right after.
            return "ok:" + (System.currentTimeMillis() - t0) + "ms";
        } catch (SocketTimeoutException t) {
            return "timeout";
        } catch (Exception e) {
            return "err:" + e.getClass().getSimpleName() + "(" + e.getMessage() + ")";
        } finally {
            try { if (s != null) s.close(); } catch (Exception ignored) {}
        }
    }

    /** Instance wrapper; delegates to the static implementation. */
    public void requestBatteryExemption() {
        requestBatteryExemption(context);
    }

    /**
     * Asks the user to exempt the app from battery optimisation.
     *
     * Idempotent — only fires the system intent if the app isn't already
     * exempted.
     */
    public static void requestBatteryExemption(android.content.Context ctx) {
        if (ctx == null) return;
        try {
            PowerManager pm = ctx.getSystemService(PowerManager.class);
            String pkg = ctx.getPackageName();
            if (pm != null && pm.isIgnoringBatteryOptimizations(pkg)) {
                Log.i(TAG, "battery optimization already ignored");
                return;
            }
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + pkg));
            // NEW_TASK is needed because ctx may be a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            Log.i(TAG, "requested battery optimization exemption");
        } catch (Exception e) {
            Log.e(TAG, "requestBatteryExemption failed", e);
        }
    }

    /**
     * Start the proxy foreground service.
     * Returns false if the start intent could not be issued.
     */
    public boolean startProxyService(String password, int dnsMode,
                                      String profileSelection) {
        Log.i(TAG, "startProxyService: enter (sdk=" + Build.VERSION.SDK_INT +
                   ") dnsMode=" + dnsMode + " profile=" + profileSelection);
        // Returns at once if the app is already exempted. Otherwise it shows the system prompt
        // before the service starts.
        requestBatteryExemption();
        try {
            Intent intent = new Intent(context, ProxyForegroundService.class);
            intent.putExtra("password", password);
            intent.putExtra("dns_mode", dnsMode);
            // A null profile becomes "auto". The power mode is read at start; later changes go
            // through applyPowerMode.
            intent.putExtra("profile_selection",
                profileSelection != null ? profileSelection : "auto");
            intent.putExtra("power_mode", sPowerMode);
            // serviceRunning becomes true once the intent is issued, not when the service actually
            // runs.
            context.startForegroundService(intent);
            serviceRunning = true;
            Log.i(TAG, "startProxyService: startForegroundService issued");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startProxyService failed", e);
            serviceRunning = false;
            return false;
        }
    }

    /**
     * Stop the proxy foreground service, then stop the native engine
     * off the caller's thread.
     */
    public void stopProxyService() {
        Log.i(TAG, "stopProxyService: enter");
        // Unregistered first so that network changes during teardown don't schedule a reconnect.
        unregisterNetworkCallback();
        // Capture the engine id before the service stops.
        long eid = nativeGetEngineId();
        Intent intent = new Intent(context, ProxyForegroundService.class);
        context.stopService(intent);
        Log.i(TAG, "stopProxyService: stopService issued engineId=" + eid);
        serviceRunning = false;
        // An id of 0 means no engine, and then no native stop is queued.
        if (eid != 0) {
            // Stopping by id targets only the engine seen here, not one started after this call.
            stopNativeAsync(eid);
        }
        Log.i(TAG, "stopProxyService: returning");
    }

    /**
     * Starts the VPN by launching VpnPrepareActivity with the tunnel
     * parameters.
     */
    public boolean startVpnService(String password, int dnsMode,
                                     String profileSelection) {
        try {
            Intent activity = new Intent(context, VpnPrepareActivity.class);
            activity.putExtra("password", password);
            activity.putExtra("dns_mode", dnsMode);
            activity.putExtra("profile_selection",
                profileSelection != null ? profileSelection : "auto");
            // FLAG_ACTIVITY_NEW_TASK is required because we're calling
            // startActivity from a non-Activity context (the application
            // context our bridge holds).
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // True only means the launch was issued. On success serviceRunning is left for the
            // services to set through setServiceRunning.
            context.startActivity(activity);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startVpnService failed", e);
            serviceRunning = false;
            return false;
        }
    }

    /**
     * Stop the VPN service.
     */
    public void stopVpnService() {
        Log.i(TAG, "stopVpnService: enter");
        try {
            // A failing forceStop is only logged, and stopService still runs.
            CmfVpnService.forceStop();
        } catch (Throwable t) {
            Log.e(TAG, "forceStop failed", t);
        }
        context.stopService(
            new Intent(context, CmfVpnService.class));
        serviceRunning = false;
        Log.i(TAG, "stopVpnService: returning");
    }

    /**
     * Stop the given engine on the native lifecycle thread, off the
     * caller's thread.
     */
    private static void stopNativeAsync(long engineId) {
        if (engineId == 0) return;
        runNativeLifecycle(() -> {
            try {
                nativeStopEngine(engineId);
            } catch (Throwable t) {
                Log.e(TAG, "nativeStopEngine failed", t);
            }
        });
    }

    /**
     * Checks whether the proxy/VPN service is currently running.
     * Checks both static flag and native engine state.
     */
    public boolean isServiceRunning() {
        // Either source counts as running, so a cleared flag with a live engine still reports
        // true.
        return serviceRunning || nativeIsRunning();
    }

    /**
     * If the native engine is no longer running, tears down the VPN
     * service's tunnel via CmfVpnService.forceStop().
     */
    public void dropStaleTunnel() {
        try {
            // The tunnel is torn down only when the engine is not running. A running engine's
            // tunnel is left alone.
            if (!nativeIsRunning()) {
                CmfVpnService.forceStop();
            }
        } catch (Throwable t) {
            Log.e(TAG, "dropStaleTunnel failed", t);
        }
    }

    public boolean isNativeEngineRunning() {
        return nativeIsRunning();
    }

    /**
     * Returns the active profile name from the native engine,
     * or an empty string on failure.
     */
    public String getActiveProfileName() {
        try {
            return nativeGetActiveProfileName();
        } catch (Throwable t) {
            Log.e(TAG, "getActiveProfileName failed", t);
            return "";
        }
    }

    /**
     * Returns the engine's comma-separated traffic counters, "0,0,0,0" if unavailable.
     */
    public String getTrafficStats() {
        try {
            String s = nativeGetTrafficStats();
            // Four zero counters are returned when the native side returns null or throws.
            return s != null ? s : "0,0,0,0";
        } catch (Throwable t) {
            Log.e(TAG, "getTrafficStats failed", t);
            return "0,0,0,0";
        }
    }

    /**
     * Returns the engine's link status, "down" if unavailable.
     */
    public String getLinkStatus() {
        try {
            String s = nativeGetLinkStatus();
            return s != null ? s : "down";
        } catch (Throwable t) {
            Log.e(TAG, "getLinkStatus failed", t);
            return "down";
        }
    }

    /**
     * Lets the services report whether they are running.
     */
    public static void setServiceRunning(boolean running) {
        serviceRunning = running;
    }

    /** Power mode passed to the services, clamped to 0..2; default 1. */
    private static volatile int sPowerMode = 1;
    public static int powerMode() { return sPowerMode; }
    public static void setPowerMode(int mode) {
        // Clamps to 0..2. Example: -3 becomes 0, 7 becomes 2, and 1 stays 1.
        sPowerMode = Math.max(0, Math.min(2, mode));
        android.util.Log.i(TAG, "setPowerMode: " + sPowerMode);
        ProxyForegroundService.applyPowerMode(sPowerMode);
    }

    /** Kill-switch flag. */
    private static volatile boolean sKillSwitch = false;
    public static boolean killSwitch() { return sKillSwitch; }
    public static void setKillSwitch(boolean on) {
        sKillSwitch = on;
        android.util.Log.i(TAG, "setKillSwitch: " + on);
    }

    /** Screen id for the UI to open; consumed by takePendingScreen(). */
    private static volatile String sPendingScreen = null;

    /** Returns the pending screen id and clears it, or empty string if none. */
    public static String takePendingScreen() {
        // Read once. Later calls return "" until a new screen is set.
        String s = sPendingScreen;
        sPendingScreen = null;
        return s == null ? "" : s;
    }

    /** Sets the pending screen id. */
    public static void setPendingScreen(String screen) {
        sPendingScreen = screen;
    }

    /** Pending voucher URL; cleared once read. */
    private static volatile String sPendingVoucherUrl = null;

    public static String takePendingVoucherUrl() {
        String s = sPendingVoucherUrl;
        sPendingVoucherUrl = null;
        return s == null ? "" : s;
    }

    /**
     * A voucher link arrived: stash the URL and request the voucher screen.
     * The URL is offered to the native side; if it accepts it, the pending
     * URL is cleared.
     */
    public static void offerVoucherLink(String url) {
        if (url == null || url.trim().isEmpty()) return;
        // The trimmed URL is both stored and offered to the native side.
        sPendingVoucherUrl = url.trim();
        sPendingScreen = "voucher";
        try {
            // True means the native side took the URL, so takePendingVoucherUrl won't hand it out
            // again. sPendingScreen stays "voucher" either way.
            if (nativeVoucherQrResult(sPendingVoucherUrl, "")) {
                sPendingVoucherUrl = null;
            }
        } catch (Throwable t) {
            // native side unavailable — the URL stays pending.
        }
    }

    /**
     * Post a server inbox notification. Tapping it opens KlinActivity
     * with the `cmf_screen` extra.
     */
    public void postInboxNotification(String title, String body, String screen) {
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            String channelId = "cmf_vpn_inbox";
            // Re-creating an existing channel id does not reset the user's settings for it, so
            // this runs on every post.
            nm.createNotificationChannel(new NotificationChannel(
                    channelId,
                    appString(R.string.inbox_channel, "Сообщения КЛИНVPN"),
                    android.app.NotificationManager.IMPORTANCE_HIGH));
            Intent open = new Intent(context, KlinActivity.class);
            open.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (screen != null && !screen.isEmpty()) {
                open.putExtra("cmf_screen", screen);
            }
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this
            // request code, so the newest cmf_screen wins.
            int piFlags = PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getActivity(
                    context, 1003, open, piFlags);
            Notification.Builder b = new Notification.Builder(
                    context, channelId);
            b.setSmallIcon(android.R.drawable.ic_dialog_info)
             .setContentTitle(title == null ? appString(R.string.app_name, "КЛИНVPN") : title)
             .setContentText(body == null ? "" : body)
             .setAutoCancel(true)
             .setContentIntent(pi);
            b.setPriority(Notification.PRIORITY_HIGH);
            // The same id every time, so a new inbox notification replaces the previous one.
            nm.notify(1003, b.build());
        } catch (Throwable t) {
            Log.e(TAG, "postInboxNotification failed", t);
        }
    }

    /**
     * Launch the activity and set a pending screen hint for the UI.
     */
    public void bringToFront(String screenId) {
        try {
            // Set pending screen before launching so the UI reads it on activation
            if (screenId != null && !screenId.isEmpty()) {
                sPendingScreen = screenId;
            }
            Intent i = new Intent(context, KlinActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The id travels in both the static field and the extra. With SINGLE_TOP or
            // REORDER_TO_FRONT, a running activity may get the intent through onNewIntent rather
            // than onCreate.
            if (screenId != null && !screenId.isEmpty()) {
                i.putExtra("cmf_screen", screenId);
            }
            context.startActivity(i);
        } catch (Throwable t) {
            Log.e(TAG, "bringToFront failed", t);
        }
    }

    /**
     * Owner of a connection via ConnectivityManager.getConnectionOwnerUid,
     * as "<uid> <package>", or "-1 <reason>" when it can't be resolved.
     */
    public static String resolveFlowOwner(int proto, String srcIp, int srcPort,
                                          String dstIp, int dstPort) {
        // getConnectionOwnerUid exists from API 29. It throws SecurityException unless the caller
        // is the active VPN app, and that case maps to "-1 denied".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "-1 api<29";
        try {
            ConnectivityManager cm = sConnMgr;
            if (cm == null && sAppContext != null) {
                cm = (ConnectivityManager)
                        sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (cm == null) return "-1 no-cm";
            // proto is passed through as an IPPROTO value, for example 6 for TCP or 17 for UDP.
            int uid = cm.getConnectionOwnerUid(proto,
                    new InetSocketAddress(InetAddress.getByName(srcIp), srcPort),
                    new InetSocketAddress(InetAddress.getByName(dstIp), dstPort));
            if (uid == android.os.Process.INVALID_UID) return "-1 not-found";
            return uid + " " + packageForUid(uid);
        } catch (SecurityException se) {
            return "-1 denied";
        } catch (Throwable t) {
            return "-1 " + t.getClass().getSimpleName();
        }
    }

    /**
     * Lists launcher apps for the app picker. Output format:
     * "<package>\t<label>\t<icon_path>\n" per line. Icons are cached as
     * 96x96 PNGs under cacheDir/appicons; the path is empty if the icon
     * could not be written.
     */
    public String listInstalledApps() {
        StringBuilder sb = new StringBuilder(16 * 1024);
        try {
            PackageManager pm = context.getPackageManager();
            // Only enumerate entries that have a launcher icon.
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launcherActs =
                pm.queryIntentActivities(launcherIntent, 0);

            File iconDir = new File(context.getCacheDir(), "appicons");
            // A failed mkdirs is only logged. Each icon write then fails and leaves an empty path.
            if (!iconDir.exists() && !iconDir.mkdirs()) {
                Log.w(TAG, "listInstalledApps: cannot create " + iconDir);
            }
            HashSet<String> seen = new HashSet<>();
            for (ResolveInfo r : launcherActs) {
                if (r.activityInfo == null
                        || r.activityInfo.applicationInfo == null) continue;
                ApplicationInfo ai = r.activityInfo.applicationInfo;
                String pkg = ai.packageName;
                // Our own package is never listed.
                if (pkg == null || pkg.equals(context.getPackageName()))
                    continue;
                // Dedup — same pkg can publish multiple LAUNCHER activities.
                // Take only the first one.
                if (!seen.add(pkg)) continue;
                CharSequence label = pm.getApplicationLabel(ai);
                String name = label != null
                    ? label.toString().trim() : pkg;
                if (name.isEmpty()) name = pkg;

                // Icon → PNG in cache, named after the package. An existing
                // file is reused; a failing icon only leaves the path empty.
                File iconFile = new File(iconDir, pkg + ".png");
                // Cache files are keyed by package only and never refreshed here, so a changed app
                // icon keeps the old file.
                if (!iconFile.exists()) {
                    try {
                        android.graphics.drawable.Drawable d =
                            pm.getApplicationIcon(ai);
                        android.graphics.Bitmap bmp =
                            android.graphics.Bitmap.createBitmap(
                                96, 96,
                                android.graphics.Bitmap.Config.ARGB_8888);
                        android.graphics.Canvas c =
                            new android.graphics.Canvas(bmp);
                        d.setBounds(0, 0, 96, 96);
                        d.draw(c);
                        try (java.io.FileOutputStream fos =
                                new java.io.FileOutputStream(iconFile)) {
                            bmp.compress(
                                android.graphics.Bitmap.CompressFormat.PNG,
                                100, fos);
                        }
                        bmp.recycle();
                    } catch (Throwable iconErr) {
                        // No icon → empty path. Don't fail the whole
                        // enumeration over one app's broken icon.
                        iconFile = null;
                    }
                }
                // The path is empty when the icon failed or the file doesn't exist.
                sb.append(pkg).append('\t').append(name).append('\t')
                  .append(iconFile != null && iconFile.exists()
                          ? iconFile.getAbsolutePath() : "")
                  .append('\n');
            }
        } catch (Throwable t) {
            Log.w(TAG, "listInstalledApps failed: " + t);
        }
        return sb.toString();
    }

    private static volatile boolean sTunnelRevoked = false;

    /**
     * Records that the OS revoked our tunnel; the UI picks it up once via
     * {@link #takeTunnelRevokedNotice}.
     */
    static void noteTunnelRevoked() { sTunnelRevoked = true; }
    public static boolean takeTunnelRevokedNotice() {
        // True once per revocation, then false until noteTunnelRevoked is called again.
        boolean v = sTunnelRevoked;
        sTunnelRevoked = false;
        return v;
    }

    /**
     * True when a VPN network that is not ours is present. A VPN network
     * whose owner can't be read counts as foreign only while our own tunnel
     * is down; while ours is up it may be our own network.
     */
    public static boolean isForeignVpnActive() {
        android.content.Context c = sAppContext;
        if (c == null) return false;
        try {
            ConnectivityManager cm = sConnMgr != null ? sConnMgr
                : (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // Either the Java service flag or the native engine counts
            // as "our tunnel is up".
            boolean ourUp = serviceRunning || nativeIsRunning();
            for (Network net : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps == null || !caps.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN)) continue;
                int owner = ownerUid(caps);
                boolean isOurs = (owner == android.os.Process.myUid());
                if (isOurs) continue; // ours, by definition not "foreign"
                // owner == -1 means we couldn't read it.
                if (owner >= 0 || !ourUp) {
                    android.util.Log.w(TAG, "another VPN holds " + net
                        + " (owner uid " + owner + ")");
                    return true;
                }
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "isForeignVpnActive failed: " + t);
        }
        return false;
    }

    /** Owner uid of a network via reflective getOwnerUid(), or -1. */
    private static int ownerUid(NetworkCapabilities caps) {
        try {
            java.lang.reflect.Method m = NetworkCapabilities.class.getMethod(
                "getOwnerUid");
            Object v = m.invoke(caps);
            // Any failure or non-Integer result gives -1, which callers treat as an unknown owner.
            if (v instanceof Integer) return (Integer) v;
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Labels of up to 4 other enabled apps declaring a VpnService, one per
     * line. Apps with "vpn" in label or package name come first.
     */
    public static String listVpnApps() {
        android.content.Context c = sAppContext;
        if (c == null) return "";
        java.util.List<String> matched = new ArrayList<>();
        java.util.List<String> other = new ArrayList<>();
        try {
            PackageManager pm = c.getPackageManager();
            Intent vpnIntent = new Intent(
                android.net.VpnService.SERVICE_INTERFACE);
            java.util.List<android.content.pm.ResolveInfo> services =
                pm.queryIntentServices(vpnIntent, 0);
            HashSet<String> seen = new HashSet<>();
            for (android.content.pm.ResolveInfo r : services) {
                if (r.serviceInfo == null
                    || r.serviceInfo.applicationInfo == null) continue;
                ApplicationInfo ai = r.serviceInfo.applicationInfo;
                String pkg = ai.packageName;
                if (pkg == null || pkg.equals(c.getPackageName())) continue;
                if (!ai.enabled) continue;
                if (!seen.add(pkg)) continue;
                // Skip system apps unless they were updated.
                if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                    continue;
                }
                CharSequence labelCs = pm.getApplicationLabel(ai);
                String label = labelCs != null
                    ? labelCs.toString().trim() : pkg;
                if (label.isEmpty()) label = pkg;
                String lp = (label + " " + pkg).toLowerCase();
                // Example: a label of "Secure Tunnel" with the package "com.x.vpnapp" matches
                // through the package name.
                if (lp.contains("vpn")) matched.add(label);
                else other.add(label);
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "listVpnApps failed: " + t);
        }
        // Matched ('vpn' in label or package) first, then the other
        // VpnService packages in query order.
        matched.addAll(other);
        StringBuilder sb = new StringBuilder(256);
        int n = 0;
        // At most 4 labels. With 6 matched, only the first 4 are returned and the rest are
        // dropped. The result is "" when none are found, otherwise each label ends with a newline.
        int cap = 4;
        for (String s : matched) {
            if (n >= cap) break;
            sb.append(s).append('\n');
            n++;
        }
        return sb.toString();
    }

    /** Last default network seen; a different one triggers a reconnect. */
    private static Network sLastNetwork = null;
    private static ConnectivityManager.NetworkCallback sNetCb = null;
    private static ConnectivityManager sConnMgr = null;
    private static final Handler sNetHandler = new Handler(
        Looper.getMainLooper());
    private static Runnable sPendingNetChange = null;

    /** Drop the cached Network baseline and cancel any pending reconnect.
     * Does not touch the registered callback. */
    public static synchronized void resetNetworkBaseline() {
        sLastNetwork = null;
        if (sPendingNetChange != null) {
            sNetHandler.removeCallbacks(sPendingNetChange);
            sPendingNetChange = null;
        }
    }

    private static synchronized void scheduleNetworkReconnect(String source) {
        if (sPendingNetChange != null) {
            sNetHandler.removeCallbacks(sPendingNetChange);
        }
        sPendingNetChange = new Runnable() { @Override public void run() {
            // Clears only its own reference; one replaced or cancelled meanwhile does not fire.
            synchronized (CmfVpnBridge.class) {
                if (sPendingNetChange != this) return;
                sPendingNetChange = null;
            }
            android.util.Log.i(TAG, "network reconnect: " + source);
            try { nativeNetworkChanged(); }
            catch (Throwable t) {
                android.util.Log.e(TAG, "nativeNetworkChanged failed", t);
            }
        } };
        // Debounce. Each change cancels the pending runnable, so a burst of changes within 1500 ms
        // gives a single nativeNetworkChanged call, labelled with the last source.
        sNetHandler.postDelayed(sPendingNetChange, 1500);
    }

    private static boolean shouldIgnoreNetwork(Network net) {
        // Only in full-VPN mode. Otherwise every network counts, VPNs included. Unknown
        // capabilities or errors count as not ignored.
        if (!sFullVpnMode || sConnMgr == null) return false;
        try {
            NetworkCapabilities caps = sConnMgr.getNetworkCapabilities(net);
            return caps != null && caps.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable t) {
            return false;
        }
    }

    private static synchronized void noteDefaultNetworkChange(Network net, String source) {
        if (shouldIgnoreNetwork(net)) {
            android.util.Log.i(TAG,
                source + ": ignoring own VPN transport network");
            return;
        }
        // The first network seen after a reset only sets the baseline. Only a later, different
        // network schedules a reconnect. Example: null→A does nothing, A→B reconnects, and B→B
        // does nothing.
        boolean changed = sLastNetwork != null && !net.equals(sLastNetwork);
        sLastNetwork = net;
        if (changed) scheduleNetworkReconnect(source);
    }

    private static volatile boolean sFullVpnMode = false;

    /** Subscribes to default-network changes; a change of the default
     * network tells the native engine to reconnect after a short delay.
     * In full-VPN mode our own VPN network is ignored. */
    public static synchronized void registerNetworkCallback(Context ctx,
                                                            boolean fullVpnMode) {
        // Set before the early return so that an already registered callback also sees the new
        // mode.
        sFullVpnMode = fullVpnMode;
        // Always clear the Network baseline so a fresh tunnel activation
        // can't inherit the previous session's most-recent Network.
        resetNetworkBaseline();
        // Only the first registration creates the callback. Later calls still update sFullVpnMode
        // and clear the baseline, but keep the existing callback and ConnectivityManager.
        if (sNetCb != null) return;
        try {
            sConnMgr = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (sConnMgr == null) return;
            sLastNetwork = null;
            sNetCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Our own VPN network is filtered out in
                    // noteDefaultNetworkChange when in full-VPN mode.
                    noteDefaultNetworkChange(network, "onAvailable");
                }

                /** In full-VPN mode, capability changes of a VPN network
                 * are ignored. */
                @Override public void onCapabilitiesChanged(Network network,
                                                            NetworkCapabilities caps) {
                    if (caps == null) return;
                    // In full-VPN mode, updates for a VPN network are dropped. Updates for an
                    // unchanged default network match the baseline and don't reconnect.
                    if (sFullVpnMode && caps.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN)) return;
                    noteDefaultNetworkChange(network, "onCapabilitiesChanged");
                }
            };
            sConnMgr.registerDefaultNetworkCallback(sNetCb);
            android.util.Log.i(TAG, "network callback registered");
        } catch (Throwable t) {
            android.util.Log.e(TAG, "registerNetworkCallback failed", t);
            // Cleared on failure so that the next call tries to register again.
            sNetCb = null;
        }
    }

    /** Package name(s) for a uid, joined with '+', or "?" if unknown. */
    private static String packageForUid(int uid) {
        try {
            if (sAppContext == null) return "?";
            PackageManager pm = sAppContext.getPackageManager();
            String[] pkgs = pm.getPackagesForUid(uid);
            if (pkgs == null || pkgs.length == 0) return "?";
            if (pkgs.length == 1) return pkgs[0];
            // Apps sharing a uid are joined, for example "pkgA+pkgB".
            return String.join("+", pkgs);
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /** Unregisters the network callback and drops the Network baseline. */
    public static synchronized void unregisterNetworkCallback() {
        // Cancels any pending reconnect first, so no nativeNetworkChanged fires after teardown.
        resetNetworkBaseline();
        if (sConnMgr != null && sNetCb != null) {
            try { sConnMgr.unregisterNetworkCallback(sNetCb); }
            catch (Throwable ignored) {}
        }
        // Cleared even if unregistering threw, so the next registration creates a new callback.
        // sConnMgr is kept.
        sNetCb = null;
    }

    public static boolean startOnBootEnabled(Context ctx) {
        // Defaults to false when the key is unset or ctx is null.
        if (ctx == null) return false;
        return ctx.getApplicationContext()
                .getSharedPreferences("klin_launch", Context.MODE_PRIVATE)
                .getBoolean("start_on_boot", false);
    }

    public static void setStartOnBoot(boolean enable) {
        try {
            // Before any bridge has been built, the setting is skipped without an error.
            if (sAppContext != null) {
                sAppContext.getSharedPreferences("klin_launch", Context.MODE_PRIVATE)
                    .edit().putBoolean("start_on_boot", enable).apply();
                android.util.Log.i(TAG, "setStartOnBoot: " + enable);
            }
        } catch (Throwable t) {
            android.util.Log.e(TAG, "setStartOnBoot failed", t);
        }
    }

    /** True when the network has internet and is not a VPN. */
    private static boolean carriesInternetOutsideVpn(ConnectivityManager cm, Network net) {
        try {
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Non-VPN internet network: the active one if it qualifies, else a
     * validated one, else the first candidate, else the active network.
     */
    private static Network pickUnderlyingNetwork(ConnectivityManager cm) {
        Network active = cm.getActiveNetwork();
        // Order of preference: the active network if it qualifies, then the first validated
        // candidate, then the first unvalidated candidate, then the active network regardless.
        if (active != null && carriesInternetOutsideVpn(cm, active)) return active;
        Network fallback = null;
        try {
            for (Network net : cm.getAllNetworks()) {
                if (!carriesInternetOutsideVpn(cm, net)) continue;
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null && caps.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return net;
                }
                if (fallback == null) fallback = net;
            }
        } catch (Throwable t) {
            Log.e(TAG, "pickUnderlyingNetwork failed", t);
        }
        // Returns the active network even when it is a VPN or lacks internet. Null therefore comes
        // back only when there is no active network and no qualifying candidate.
        return fallback != null ? fallback : active;
    }

    /** Binds a native socket fd to the network outside the tunnel. */
    public static boolean bindSocketToActiveNetwork(int fd) {
        ConnectivityManager cm = sConnMgr;
        if (cm == null && sAppContext != null) {
            cm = (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (cm == null) {
            Log.w(TAG, "bindSocketToActiveNetwork: no ConnectivityManager fd=" + fd);
            return false;
        }
        Network net = pickUnderlyingNetwork(cm);
        if (net == null) {
            Log.w(TAG, "bindSocketToActiveNetwork: no network outside the tunnel fd=" + fd);
            return false;
        }
        try {
            // Wrap the raw fd in a FileDescriptor via its private field.
            FileDescriptor descriptor = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            field.setAccessible(true);
            // Sets the private "descriptor" field reflectively so that the raw native fd can be
            // handed to Network.bindSocket. The engine's socket then sends over the chosen network
            // instead of the tunnel. The fd still belongs to the native caller, and this wrapper
            // is never closed here.
            field.setInt(descriptor, fd);
            net.bindSocket(descriptor);
            Log.i(TAG, "bindSocketToActiveNetwork fd=" + fd + " ok");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "bindSocketToActiveNetwork failed fd=" + fd, e);
            return false;
        }
    }

    /** Resolves a host on the network outside the tunnel; IPv4 addresses joined by ','. */
    public static String resolveOnUnderlyingNetwork(String host) {
        if (host == null || host.isEmpty()) return "";
        ConnectivityManager cm = sConnMgr;
        if (cm == null && sAppContext != null) {
            cm = (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (cm == null) return "";
        Network net = pickUnderlyingNetwork(cm);
        if (net == null) return "";
        try {
            StringBuilder sb = new StringBuilder();
            for (InetAddress addr : net.getAllByName(host)) {
                // IPv6 results are dropped. The result is "" for a null or empty host, for no IPv4
                // address, or on any failure. Otherwise it is like "a,b".
                if (!(addr instanceof Inet4Address)) continue;
                String ip = addr.getHostAddress();
                if (ip == null || ip.isEmpty()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(ip);
            }
            return sb.toString();
        } catch (Throwable t) {
            Log.w(TAG, "resolveOnUnderlyingNetwork failed for " + host + ": " + t);
            return "";
        }
    }
}
