/*
 * Runs a VPN session as an Android foreground service that hands traffic to a native routing
 * client from the router library. Static start and stop helpers store settings in static fields
 * and send connect or disconnect intents; onStartCommand then starts or stops a worker thread
 * whose run() blocks inside native startClient until stopClient makes it return. During the
 * session, native code calls getTunFd to build the TUN interface, and calls the statistics and
 * message methods, which update the notification, report to ActivityUtils and publish local
 * broadcasts. A one-second timer polls the native side for simple statistics on the main thread.
 */
package com.norrebex.client;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.QtActivity;

public class SoftrouterService extends VpnService implements Runnable {
    /**
     * Action of every status and statistics broadcast this service sends; receivers filter on it
     * and read values by the MSG_VPN_STATUS key or the Message keys.
     */
    public static final String MSG_VPN_FILTER =      "com.norrebex.client.SoftrouterService";
    public static final String MSG_VPN_STATUS =      "STATUS";

    public static final String ACTION_CONNECT =      "com.norrebex.client.START";
    public static final String ACTION_DISCONNECT =   "com.norrebex.client.STOP";
    public static final String PARAM_LOGDIR =        "com.norrebex.client.LOGDIR";
    public static final String PARAM_DEBUG =         "com.norrebex.client.DEBUG";
    public static final String PARAM_HARDWAREID =    "com.norrebex.client.HARDWAREID";
    public static final String PARAM_FINALSERVERID = "com.norrebex.client.FINALSERVERID";
    public static final String PARAM_APP =           "com.norrebex.client.APP";
    public static final String PARAM_PROXYRULES =    "com.norrebex.client.PROXYRULES";

    /**
     * Session settings written by startSoftrouterService and read later on the worker thread in
     * run() and getTunFd(); the connect intent carries no extras, so these always hold the values
     * of the most recent start call.
     */
    static private String mLogDir;
    static private boolean mEnableDebug;
    static private boolean mDetailedDebug;

    static private int mFinalServerId;
    static private String mUserApp;
    static private String mUserPkg;
    static private int mPingType;
    static private String mProxyRules;

    /**
     * Codes put under the STATUS extra; message-only broadcasts send 0, which matches none of
     * them.
     */
    public interface Status {
        int VPN_STOPPED =        1;
        int VPN_STARTING =       2;
        int VPN_STARTED =        3;
        int VPN_MESSAGE =        4;
    }

    public interface Message {
        String VPN_MESSAGE =     "MESSAGE";
        String VPN_STATUS =      "STATUS";
        String VPN_TCP_PING =    "TCP_PING";
        String VPN_TCP_JITTER =  "TCP_JITTER";
        String VPN_TCP_LOSS =    "TCP_LOSS";
        String VPN_UDP_PING =    "UDP_PING";
        String VPN_UDP_JITTER =  "UDP_JITTER";
        String VPN_UDP_LOSS =    "UDP_LOSS";
    }

    private static final String TAG = "Softrouter service";
    private static final int STATISTICS_DELAY_MS = 1000;
    private static final String NOTIFICATION_CHANNEL_ID = "NorreBex";

    /**
     * Drive the statistics poll; replaced on each start and cancelled and cleared on stop.
     */
    private Timer timer;
    private TimerTask timerTask;
    private Thread mThread;
    /**
     * Filled at the start of run() and read again by getTunFd(), which adds every entry, IPv6 ones
     * included, to the TUN builder.
     */
    private String[] mDnsServers;
    /**
     * Non-null from a successful getTunFd() until closeTunFd(); the network callback uses it to
     * tell whether a TUN is open.
     */
    private ParcelFileDescriptor mVpnInterface = null;
    private boolean mActive = false;
    /**
     * Last ping and jitter shown, reused when a simple statistic arrives with ping 0; reset to 0
     * at the start of each run().
     */
    private int mPrevPing;
    private int mPrevJitter;
    private BroadcastReceiver statusReceiver;
    /**
     * Non-null exactly while networkCallback is registered, so registration and unregistration
     * each happen once.
     */
    private ConnectivityManager connectivityManager = null;
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Utils.syslogX("[ConnectivityManager] The default network is now: " + network);
        }

        @Override
        public void onLost(Network network) {
            Utils.syslogX("[ConnectivityManager] The application no longer has a default network. The last default network was " + network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            Utils.syslogX("[ConnectivityManager] The default network " + network + " changed capabilities: " + networkCapabilities);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            Utils.syslogX("[ConnectivityManager] The default network " + network + " changed link properties: " + linkProperties);

            // Each DNS address of the changed network is added to the proxify exclude list as soon
            // as it is reported.
            for (final InetAddress dns : linkProperties.getDnsServers()) {
                Utils.syslogX("[ConnectivityManager] New DNS " + dns.getHostAddress());
                Utils.addIpToProxifyExcludeList(dns.getHostAddress());
            }

            final String iface = linkProperties.getInterfaceName();

            // Routes are pinged again only while a TUN is open and the changed link is not a tun
            // interface, so changes to the VPN's own link do not trigger it.
            if (mVpnInterface != null && iface != null && !iface.startsWith("tun")) {
                Utils.syslogX("[ConnectivityManager] Non VPN interface, ping routes");
                Utils.norrebexPingRoutes();
            }
        }
    };

    /**
     * Built on the thread that creates the service, which Android makes the main thread, so timer
     * polls posted here run there rather than on the Timer thread.
     */
    final Handler handler = new Handler();

    static {
        // Loads the library behind the native methods below; it must load before any of them is
        // called.
        System.loadLibrary("router");
    }

    /**
     * VpnService.prepare returns null once the user has approved this app, otherwise an intent the
     * caller must launch and see approved before starting the service.
     */
    public static Intent getVpnPrepareIntent(Context context) {
        Activity a = (Activity) context;
        return VpnService.prepare(context);
    }

    /**
     * Settings go into static fields before the connect intent is sent because onStartCommand and
     * run() read them there; the debug ints become true for any nonzero value.
     */
    public static void startSoftrouterService(
            Context context,
            int finalServerId,
            String proxyRules,
            int pingType,
            String userApp,
            String userPkg,
            String logDir,
            int debug,
            int detailedDebug) {

        mFinalServerId = finalServerId;
        mProxyRules = proxyRules;
        mPingType = pingType;
        mUserApp = userApp;
        mUserPkg = userPkg;
        mLogDir = logDir;
        mEnableDebug = debug != 0;
        mDetailedDebug = detailedDebug != 0;

        Intent intent = new Intent(context, SoftrouterService.class);
        intent.setAction(SoftrouterService.ACTION_CONNECT);
        context.startService(intent);
    }

    /**
     * Sends the disconnect action through startService rather than stopService, so onStartCommand
     * unregisters the callback and stops the native client.
     */
    public static void stopSoftrouterService(Context context) {
        Intent intent = new Intent(context, SoftrouterService.class);
        intent.setAction(SoftrouterService.ACTION_DISCONNECT);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        // Receiver does nothing; it is registered against the status filter and unregistered in
        // onDestroy().
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No-op receiver
            }
        };

        IntentFilter statusIntentFilter = new IntentFilter(MSG_VPN_FILTER);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, statusIntentFilter);
    }

    /**
     * Any intent other than disconnect, including the null intent of a system restart, starts a
     * session and returns START_STICKY; only disconnect returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.i(TAG, "service action " + intent.getAction());
        } else {
            // Intent is null if Android restarts service after shutdown
            Log.i(TAG, "Service restarted by system");
        }

        if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                connectivityManager = null;
            }
            stopVpnThread();
            return START_NOT_STICKY;
        } else {
            // The callback is registered once; a connect intent while a session runs keeps it.
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
            // On a repeated connect this resets the statistics timer, while the running session
            // thread is kept.
            startVpnThread();
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Same teardown as a disconnect intent, plus removal of the receiver registered in
        // onCreate().
        stopVpnThread();
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            connectivityManager = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    /**
     * Body of the session thread: it blocks in startClient for the whole session, then reports
     * VPN_STOPPED and leaves foreground state, also when startClient throws an exception.
     */
    @Override
    public synchronized void run() {
        mActive = true;
        sendStatus(Status.VPN_STARTING);
        updateForegroundNotification(R.string.connecting);

        try {
            Log.i(TAG, "VPN started");
            mPrevPing = 0;
            mPrevJitter = 0;

            // Collect IPv4 DNS servers to pass to the client
            String[] serverAddresses = new String[4];

            mDnsServers = Utils.getDnsServers(this);
            // With no DNS servers found, all four slots stay null.
            if (mDnsServers != null) {
                int index = 0;
                for (int i = 0; i < mDnsServers.length; i++) {
                    Log.i(TAG, "DNS" + i + " : " + mDnsServers[i]);
                    // IPv6 servers are skipped here but still added to the TUN builder in
                    // getTunFd(). getByName on a numeric address needs no lookup.
                    // Only the first four IPv4 servers fit the client's four slots.
                    if (index < serverAddresses.length && InetAddress.getByName(mDnsServers[i]) instanceof Inet4Address) {
                        serverAddresses[index++] = mDnsServers[i];
                        Log.i(TAG, "Added DNS" + i + " : " + mDnsServers[i]);
                    }
                }
            }

            // Blocks until stopClient() ends the session, while native code calls back into
            // getTunFd() and the methods below. For servers listed as IPv4, IPv6, IPv4, dns1 and
            // dns2 get the two IPv4 servers and dns3 and dns4 are null.
            startClient(serverAddresses[0], serverAddresses[1], serverAddresses[2], serverAddresses[3],
                    mFinalServerId, mUserApp, mPingType, mProxyRules, mLogDir,
                    mEnableDebug ? 1 : 0, mDetailedDebug ? 1 : 0);
            Log.i(TAG, "VPN finished");
        } catch (Exception e) {
            Log.e(TAG, "startClient() error " + e);
        }

        sendStatus(Status.VPN_STOPPED);
        // Removes the notification as the session ends; stopVpnThread also calls this after its
        // join.
        stopForeground(true);
        mActive = false;
    }

    private void startVpnThread() {
        // A new timer is made on every start and replaces the one before; stopVpnThread() cancels
        // it. Statistics are first polled one second after start, then every second.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // Run on UI thread
                handler.post(new Runnable() {
                    public void run() {
                        sendSimpleStatistics();
                    }
                });
            }};
        timer.schedule(timerTask, STATISTICS_DELAY_MS, STATISTICS_DELAY_MS);

        // Start a new session by creating a new thread.
        if (mThread == null || !mThread.isAlive()) {
            // Only one session thread runs at a time; a new one is made only when none exists or
            // the previous one has finished.
            mThread = new Thread(this, "VpnDemo thread");
            mThread.start();
        }
    }

    /**
     * Cancels polling, then, if a session thread is alive, stops the native client and joins the
     * thread so run() has finished, its VPN_STOPPED broadcast included, before returning. The join
     * blocks the caller, which is the main thread when reached from onStartCommand or onDestroy.
     */
    private void stopVpnThread() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (mThread != null && mThread.isAlive()) {
            // Shows the disconnecting text while stopClient and the join run.
            updateForegroundNotification(R.string.disconnecting);
            stopClient();

            try {
                // Wait for the client thread to finish
                mThread.join();
                stopForeground(true);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Every status broadcast carries the STATUS extra, even the message-only overloads, which pass
     * 0; MESSAGE is added only for non-null text.
     */
    private void sendStatus(int changedStatus, String message) {
        Intent localIntent = new Intent(MSG_VPN_FILTER);
        localIntent.putExtra(MSG_VPN_STATUS, changedStatus);
        if (message != null)
            localIntent.putExtra(Message.VPN_MESSAGE, message);

        // Broadcast the status
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(localIntent);
    }

    private void sendStatus(int changedStatus) {
        sendStatus(changedStatus, null);
    }

    private void sendStatus(String message) {
        sendStatus(0, message);
    }

    private void sendStatus() {
        sendStatus(0, null);
    }

    /**
     * Uses the same action as status broadcasts, so one receiver gets both; distinct from the
     * native no-argument sendStatistics().
     */
    private void sendStatistics(
            int tcpPing,
            int tcpJitter,
            int tcpLoss,
            int udpPing,
            int udpJitter,
            int udpLoss) {

        Intent localIntent = new Intent(MSG_VPN_FILTER);
        localIntent.putExtra(Message.VPN_TCP_PING, tcpPing);
        localIntent.putExtra(Message.VPN_TCP_JITTER, tcpJitter);
        localIntent.putExtra(Message.VPN_TCP_LOSS, tcpLoss);
        localIntent.putExtra(Message.VPN_UDP_PING, udpPing);
        localIntent.putExtra(Message.VPN_UDP_JITTER, udpJitter);
        localIntent.putExtra(Message.VPN_UDP_LOSS, udpLoss);

        // Broadcast the statistics
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(localIntent);
    }

    /**
     * Calls startForeground with the fixed id 1 each time, so each call replaces the single
     * notification rather than adding one. Non-null messageText wins over the string resource id,
     * which is why text-only callers pass 0 as the id.
     */
    private void updateForegroundNotification(final int message, String messageText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel has its sound cleared, so the per-second statistic updates are silent.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null,null);
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping the notification brings the existing QtActivity to the front rather than
        // starting another instance.
        Intent intent = new Intent(getApplicationContext(), QtActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Android 12 and later require a mutability flag.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentText((messageText != null) ? messageText : getString(message))
                .setStyle(new NotificationCompat.BigTextStyle().bigText((messageText == null) ? getString(message) : messageText))
                .setContentIntent(pi)
                .build();
        startForeground(1, notification);
    }

    private void updateForegroundNotification(final int message) {
        updateForegroundNotification(message, null);
    }

    // ***************************************************************************
    // JNI methods
    // ***************************************************************************
    public static native int isSoftrouterStarted();

    /**
     * Called only from run() in the code shown here; the last two ints are the debug flags as 0 or
     * 1.
     */
    public native int startClient(
            String dns1,
            String dns2,
            String dns3,
            String dns4,
            int finalServerId,
            String app,
            int pingType,
            String rules,
            String logDir,
            int outputLogging,
            int vnLogging);

    public native void sendStatistics();
    /**
     * Called once a second by the timer, on the main thread through handler.
     */
    public native void sendSimpleStatistics();

    /**
     * Makes the blocking startClient return; stopVpnThread joins the session thread right after.
     */
    public native void stopClient();

    // ***************************************************************************
    // Methods called from JNI
    // ***************************************************************************
    public int getTunFd(String vpnIpStr, String vpnMaskStr, String vpnGwStr, String dnsStr, int proxifyFd) {
        // Called by native code during startClient. Builds the TUN with the given address as a
        // /24, all DNS servers from run(), and a default IPv4 route, limited to mUserPkg on
        // Lollipop and later. Returns the TUN descriptor, or -1 after any failure, having closed
        // any interface already opened.
        Log.i(TAG, "Open TUN");
        int tunFd = -1;
        try {
            // Connect via VPN Service
            final Builder builder = new Builder();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.i(TAG, "User application " + mUserApp);
                Log.i(TAG, "User package     " + mUserPkg);
                builder.addAllowedApplication(mUserPkg);
            }

            builder.addAddress(vpnIpStr, 24);
            for (String dns : mDnsServers) {
                Log.i(TAG, "Add DNS " + dns);
                builder.addDnsServer(dns);
            }
            builder.addRoute("0.0.0.0", 0);
            builder.allowBypass();
            mVpnInterface = builder.establish();
            // The native side's proxy socket is protected so its traffic uses the underlying
            // network instead of looping back into the TUN.
            protect(proxifyFd);
            Log.i(TAG, "VPN started " + mVpnInterface);

            updateForegroundNotification(R.string.vpn_started);

            // mVpnInterface keeps ownership of the descriptor; closeTunFd() is what closes it.
            tunFd = mVpnInterface.getFd();

            sendStatus(Status.VPN_STARTED);
        } catch (final Exception e) {
            closeTunFd();
            Log.e(TAG, "getTunFd() error " + e);
        }

        return tunFd;
    }

    /**
     * A second call does nothing because the field is cleared after closing; close errors are
     * ignored.
     */
    public void closeTunFd() {
        if (mVpnInterface != null) {
            Log.i(TAG, "Close TUN");
            try {
                mVpnInterface.close();
            } catch (final Exception e) {

            }
            mVpnInterface = null;
        }
    }

    public int loginToNorreBex() {
        return 0;
    }

    public void analysisCompletionStatus(String status) {
        Log.i(TAG, "analysisCompletionStatus " + status);
        ActivityUtils.analysisCompletionStatus(status);
    }

    /**
     * Native log text is logged and rebroadcast as a MESSAGE extra with status 0.
     */
    public void clientMessage(String message) {
        Log.i(TAG, message);
        sendStatus(message);
    }

    public void receiveStatistics(
            int TCPCount,
            int TCPMin,
            int TCPMax,
            int TCP,
            int TCPAvg,
            int TCPJitter,
            int UDPCount,
            int UDPMin,
            int UDPMax,
            int UDP,
            int UDPAvg,
            int UDPJitter) {

        // A protocol whose count is -1 is left out. For example TCPCount 5, min 10, max 30, avg
        // 20, current 25, jitter 4 gives the line TCP #5 min/max/avg rtt 10/30/20, current/jitter
        // rtt 25/4. With both counts -1 the notification text is empty.
        String statistic = "";
        if (TCPCount != -1)
            statistic += "TCP #" + TCPCount + " min/max/avg rtt " + TCPMin + '/' + TCPMax + '/' + TCPAvg +  ", current/jitter rtt " + TCP + '/' + TCPJitter + "\n";
        if (UDPCount != -1)
            statistic += "UDP #" + UDPCount + " min/max/avg rtt " + UDPMin + '/' + UDPMax + '/' + UDPAvg +  ", current/jitter rtt " + UDP + '/' + UDPJitter + "\n";
        updateForegroundNotification(0, statistic);

        ActivityUtils.softrouterStatistic(
                TCPCount,
                TCPAvg,
                TCP,
                UDPCount,
                UDPAvg,
                UDP);

        // The broadcast carries averages rather than current values, with both loss fields set to
        // 0.
        sendStatistics(
                TCPAvg,
                TCPJitter,
                0,
                UDPAvg,
                UDPJitter,
                0);
    }

    public void receiveSimpleStatistics(int type, int ping, int jitter, int loss) {
        // Reuse the previous values when ping is 0
        if (ping == 0) {
            ping = mPrevPing;
            jitter = mPrevJitter;
        }

        // Example: after a report of 40 ms and 3 ms, a report with ping 0 shows and forwards 40
        // and 3 again and stores them; the incoming jitter is dropped whenever ping is 0, while
        // loss is forwarded as given.
        updateForegroundNotification(0, "Ping " + ping + "ms\nJitter " + jitter + "ms");
        ActivityUtils.softrouterSimpleStatistic(
                type,
                ping,
                jitter,
                loss);

        mPrevPing = ping;
        mPrevJitter = jitter;
    }

    /**
     * Formats a signed byte count with binary prefixes to one decimal; magnitudes below 1024 print
     * as plain bytes, e.g. -500 gives -500 B.
     */
    public static String humanReadableByteCountBin(long bytes) {
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value is mapped to Long.MAX_VALUE
        // to keep the comparisons below meaningful.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + " B";
        }
        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // Each step drops 10 bits from value and advances one prefix letter; the loop runs at most
        // five times, from K up to E. For 1536 it does not run, and 1536 / 1024.0 prints 1.5 KiB.
        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        // The sign is applied again only after the shifts, which work on the non-negative
        // magnitude.
        value *= Long.signum(bytes);
        return String.format("%.1f %ciB", value / 1024.0, ci.current());
    }
}
