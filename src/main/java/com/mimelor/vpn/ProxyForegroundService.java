/*
 * Runs the native engine without a tunnel inside a foreground service. onStartCommand reads its
 * settings from the start intent, posts the ongoing notification, registers the network callback
 * and takes the locks for the power mode. It then queues the engine start on the bridge's
 * native-lifecycle thread. onDestroy queues the matching stop on that same thread, so the start
 * and the stop run in order. The static instance lets applyPowerMode reach the running service,
 * and a refused start makes the service stop itself.
 */
package com.mimelor.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Runs the native engine in proxy mode (no tunnel), started and stopped by CmfVpnBridge.
 */
public class ProxyForegroundService extends Service {

    private static final String CHANNEL_ID = "cmf_vpn_proxy";
    private static final int NOTIFICATION_ID = 1004;
    private static final String TAG = "CmfProxyService";

    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_DNS_MODE = "dns_mode";
    public static final String EXTRA_PROFILE_SELECTION = "profile_selection";
    public static final String EXTRA_POWER_MODE = "power_mode";

    /**
     * Set on every start and cleared only by the instance that set it.
     */
    private static volatile ProxyForegroundService sInstance;

    /** The engine this service started; used only on the native-lifecycle thread. */
    private long engineId;
    /**
     * Created lazily by holdLocks and kept for the life of the service. It is not reference
     * counted, so one release frees it however many acquires came before.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /** Applies the power mode to the running service; does nothing when none runs. */
    static void applyPowerMode(int mode) {
        ProxyForegroundService svc = sInstance;
        if (svc != null) svc.holdLocks(mode);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sInstance = this;
        // The same defaults as CmfVpnService when the system restarts the service with no intent.
        final String password = intent != null ? intent.getStringExtra(EXTRA_PASSWORD) : "";
        final int dnsMode = intent != null ? intent.getIntExtra(EXTRA_DNS_MODE, 0) : 0;
        final String profileSelection = intent != null ? intent.getStringExtra(EXTRA_PROFILE_SELECTION) : "auto";
        // Without the extra, the bridge's current power mode is used.
        final int powerMode = intent != null
                ? intent.getIntExtra(EXTRA_POWER_MODE, CmfVpnBridge.powerMode()) : CmfVpnBridge.powerMode();

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Creating a channel that already exists is allowed, so this can run on every start.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "KlinVPN Proxy", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setContentTitle("KlinVPN");
        builder.setContentText("KlinVPN proxy active");
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setOngoing(true);
        startForeground(NOTIFICATION_ID, builder.build());

        // false marks proxy mode for the callback; NetworkChangeTest shows that with true, VPN
        // networks are ignored.
        CmfVpnBridge.registerNetworkCallback(this, false);
        holdLocks(powerMode);
        // The config directory is resolved here on the calling thread, and the task captures it.
        final String configDir = CmfVpnService.prepareConfigDir(this);

        // The start runs on the shared lifecycle thread, so it is ordered with every other task
        // queued there, including the stop from onDestroy.
        CmfVpnBridge.runNativeLifecycle(() -> {
            String profile = profileSelection != null ? profileSelection : "auto";
            boolean started = CmfVpnBridge.nativeStartProxy(password, configDir, dnsMode, profile);
            // The result is reported either way, so a refusal leaves the bridge reporting that
            // nothing runs.
            CmfVpnBridge.setServiceRunning(started);
            if (started) {
                // engineId stays 0 until this line; onDestroy's task treats 0 as nothing to stop.
                engineId = CmfVpnBridge.nativeGetEngineId();
            } else {
                Log.w(TAG, "nativeStartProxy refused");
                // stopSelf leads to onDestroy, whose task finds engineId still 0 and stops
                // nothing.
                stopSelf();
            }
        });
        // START_STICKY lets the system restart the service with a null intent, which is the case
        // the defaults above cover.
        return START_STICKY;
    }

    /** 0 holds no lock, 1 a partial wake lock, 2 the wake lock and a high-performance Wi-Fi lock. */
    private synchronized void holdLocks(int mode) {
        try {
            if (wakeLock == null) {
                wakeLock = getSystemService(PowerManager.class)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CmfVpn:ProxyWakeLock");
                wakeLock.setReferenceCounted(false);
            }
            if (wifiLock == null) {
                wifiLock = getSystemService(WifiManager.class)
                        .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CmfVpn:ProxyWifiLock");
                wifiLock.setReferenceCounted(false);
            }
            // Modes above 2 act as 2 and modes below 0 act as 0. For example, going from 2 to 1
            // keeps the wake lock and releases the Wi-Fi lock.
            if (mode >= 1) wakeLock.acquire(); else if (wakeLock.isHeld()) wakeLock.release();
            if (mode >= 2) wifiLock.acquire(); else if (wifiLock.isHeld()) wifiLock.release();
            Log.i(TAG, "power mode " + mode + ": wakelock=" + wakeLock.isHeld()
                    + " wifilock=" + wifiLock.isHeld());
        } catch (Exception e) {
            // A failure is logged and not rethrown, so a lock problem does not stop the service.
            Log.e(TAG, "holdLocks failed", e);
        }
    }

    @Override
    public void onDestroy() {
        // Runs after the start task. A stop that came while the engine was starting found no id
        // to stop, so the engine this service started is stopped here if it still runs.
        CmfVpnBridge.runNativeLifecycle(() -> {
            // Comparing with the bridge's current engine id keeps this task from stopping an
            // engine that a later start put in place.
            if (engineId != 0 && engineId == CmfVpnBridge.nativeGetEngineId()) {
                CmfVpnBridge.nativeStopEngine(engineId);
                CmfVpnBridge.setServiceRunning(false);
            }
        });
        // Mode 0 releases both locks.
        holdLocks(0);
        if (sInstance == this) sInstance = null;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
