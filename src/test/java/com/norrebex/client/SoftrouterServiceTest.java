/*
 * Drives SoftrouterService under Robolectric through its static start and stop calls and its
 * callback methods, and checks what it puts out: status broadcasts on the local broadcast manager,
 * notification texts kept by ShadowNotificationShade, the tunnel settings ShadowVpnServiceBuilder
 * records, and log lines under the tags router, front end and Softrouter service. setUp installs
 * the game, gives the active network three DNS servers, registers the receiver and grants VPN
 * consent, and tearDown stops the service. A start or stop only queues an intent, so deliver must
 * follow it, and work finished off the main thread is awaited with waitFor.
 */
package com.norrebex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrebex.client.SoftrouterService.Message;
import com.norrebex.client.SoftrouterService.Status;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SoftrouterServiceTest {
    /**
     * Installed in setUp and passed as the app to tunnel; a name that is not installed makes
     * addAllowedApplication throw in ShadowVpnServiceBuilder.
     */
    private static final String GAME = "com.example.game";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Every intent received on MSG_VPN_FILTER, in arrival order; a test clears it to look at a
     * later start on its own.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Set by deliver on the first start intent, or directly by a test, and reused for later
     * intents so that repeated starts and the stop reach one service instance.
     */
    private ServiceController<SoftrouterService> controller;

    @Before
    public void setUp() throws Exception {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(app.getPackageManager()).installPackage(game);
        // One IPv6 server sits between two IPv4 ones, so tests can see which consumer keeps which
        // kind of address.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), linkProperties("wlan0", "127.0.0.53", "::1", "127.0.0.54"));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(SoftrouterService.MSG_VPN_FILTER));
        // The prepare result is set through a static setter and two tests withdraw consent, so it
        // is reset before every test.
        grantConsent();
        // The list is static and outlives each test, so it is emptied before the service can post.
        ShadowNotificationShade.posted.clear();
    }

    @After
    public void tearDown() {
        // The stop is queued like a start, so deliver hands it to the running service before the
        // receiver is removed.
        SoftrouterService.stopSoftrouterService(app);
        deliver();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void prepareIntentAsksForConsentUntilGiven() {
        QtActivity activity = Robolectric.buildActivity(QtActivity.class).get();
        Intent consent = new Intent("consent");
        ShadowVpnService.setPrepareResult(consent);
        // A non-null prepare intent is handed back unchanged; once consent is given prepare yields
        // null and so does the method, meaning no prompt is needed.
        assertSame(consent, SoftrouterService.getVpnPrepareIntent(activity));
        grantConsent();
        assertNull(SoftrouterService.getVpnPrepareIntent(activity));
    }

    @Test
    public void startHandsSettingsAndFirstFourIpv4DnsServersToClient() throws Exception {
        // One IPv6 and five IPv4 servers: the expected client line keeps .53, .54, .55 and .56,
        // dropping ::1 as not IPv4 and .57 as the fifth IPv4 one.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), linkProperties("wlan0",
                "127.0.0.53", "::1", "127.0.0.54", "127.0.0.55", "127.0.0.56", "127.0.0.57"));
        startSession();
        assertEquals(Status.VPN_STARTING, (int) statuses().get(0));
        assertEquals("Connecting", shown().get(0));
        // The line joins the start arguments in order: server 7, app Game, ping type 2, rules, log
        // directory /tmp/log, then the logging flags 1 and 0.
        assertTrue(logged("router", "startClient dns 127.0.0.53 127.0.0.54 127.0.0.55 127.0.0.56 server 7 app Game"
                + " ping type 2 rules rules log /tmp/log logging 1 0"));
    }

    @Test
    public void tunAllowsOnlyTheGameAndShowsVpnStarted() throws Exception {
        startSession();
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        assertEquals(Arrays.asList(GAME), tun.allowedApplications);
        assertEquals(Arrays.asList("10.111.0.2/24"), tun.addresses);
        // Unlike the client's list, the tunnel's DNS list keeps the IPv6 server, written
        // uncompressed as Inet6Address.getHostAddress gives ::1.
        assertEquals(Arrays.asList("127.0.0.53", "0:0:0:0:0:0:0:1", "127.0.0.54"), tun.dnsServers);
        assertEquals(Arrays.asList("0.0.0.0/0"), tun.routes);
        assertTrue(tun.bypass);
        // The failure test counts this same line, so its absence shows the descriptor was
        // obtained.
        assertFalse(logged("router", "getTunFd returned -1"));
        assertEquals("VPN started", lastShown());
        PendingIntent tap = ShadowNotificationShade.posted.get(ShadowNotificationShade.posted.size() - 1).contentIntent;
        // The tap intent must be immutable and must open QtActivity.
        assertTrue((shadowOf(tap).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        assertEquals(QtActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tunFailsForAnAppNotInstalledOrWithoutConsent() throws Exception {
        // The uninstalled package makes the tunnel fail, and the status goes straight from
        // VPN_STARTING to VPN_STOPPED with nothing between.
        start("com.example.missing");
        waitFor(() -> statuses().contains(Status.VPN_STOPPED));
        assertEquals(Arrays.asList(Status.VPN_STARTING, Status.VPN_STOPPED), statuses());

        broadcasts.clear();
        // With consent withdrawn, establish in ShadowVpnServiceBuilder returns null instead of
        // throwing, a second way for the tunnel to fail.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        start(GAME);
        waitFor(() -> statuses().contains(Status.VPN_STOPPED));
        assertEquals(Arrays.asList(Status.VPN_STARTING, Status.VPN_STOPPED), statuses());
        // Both failures log this line, one per attempt, giving 2.
        assertEquals(2, count("router", "getTunFd returned -1"));
        assertEquals("Connecting", shown().get(0));
    }

    @Test
    public void stopEndsTheSessionAndLeavesTheForeground() throws Exception {
        startSession();
        // The stop must leave status VPN_STOPPED, the text Disconnecting, isSoftrouterStarted at 0
        // and no network callback registered.
        SoftrouterService.stopSoftrouterService(app);
        deliver();
        assertEquals(Status.VPN_STOPPED, (int) statuses().get(statuses().size() - 1));
        assertEquals("Disconnecting", lastShown());
        assertEquals(0, SoftrouterService.isSoftrouterStarted());
        // An empty callback list matters because ShadowConnectivityService throws if the same
        // callback is registered twice.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertStaysOutOfForeground();
    }

    @Test
    public void repeatedConnectLeavesOneCallbackAndOneTimer() throws Exception {
        start(GAME);
        // A second start on the running service must not register its network callback again, or
        // ShadowConnectivityService would throw here.
        start(GAME);
        SoftrouterService.stopSoftrouterService(app);
        deliver();
        assertStaysOutOfForeground();
    }

    @Test
    public void timerShowsPingAndZeroRepeatsThePrevious() throws Exception {
        start(GAME);
        // The notification turns ping 21 and jitter 21 for ping type 2 into Ping 21ms and Jitter
        // 21ms.
        waitFor(() -> logged("front end", "ping type 2 ping 21 jitter 21 loss 0"));
        assertEquals("Ping 21ms\nJitter 21ms", lastShown());
        // Ping 0 makes the whole report ignored, jitter 9 included: the text stays 21/21 and the
        // front end is told 21/21/0 a second time, hence the count of 2.
        controller.get().receiveSimpleStatistics(2, 0, 9, 0);
        assertEquals("Ping 21ms\nJitter 21ms", lastShown());
        assertEquals(2, count("front end", "ping type 2 ping 21 jitter 21 loss 0"));
    }

    @Test
    public void detailedStatisticsLeaveOutAProtocolWithoutData() {
        SoftrouterService service = Robolectric.buildService(SoftrouterService.class).create().get();
        // Arguments run count, min, max, current, avg, jitter for TCP, then the same six for UDP;
        // a count of -1 drops that protocol from the text, so 5, 10, 30, 22, 20, 3 become TCP #5
        // with 10/30/20 and 22/3.
        service.receiveStatistics(5, 10, 30, 22, 20, 3, -1, 0, 0, 0, 0, 0);
        assertEquals("TCP #5 min/max/avg rtt 10/30/20, current/jitter rtt 22/3\n", lastShown());
        // The front end still gets both protocols, UDP with count -1 and zeros.
        assertTrue(logged("front end", "statistic TCP #5 avg 20 current 22, UDP #-1 avg 0 current 0"));
        service.receiveStatistics(-1, 0, 0, 0, 0, 0, 4, 40, 60, 55, 50, 6);
        assertEquals("UDP #4 min/max/avg rtt 40/60/50, current/jitter rtt 55/6\n", lastShown());
        // Local broadcasts are dispatched on the main looper, so it is idled before reading them.
        idle();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // 9 is only the default for a missing extra; TCP without data reads 0, while UDP sends avg
        // 50 as ping, jitter 6 and loss 0.
        assertEquals(Arrays.asList(0, 0, 0, 50, 6, 0), Arrays.asList(last.getIntExtra(Message.VPN_TCP_PING, 9),
                last.getIntExtra(Message.VPN_TCP_JITTER, 9), last.getIntExtra(Message.VPN_TCP_LOSS, 9),
                last.getIntExtra(Message.VPN_UDP_PING, 9), last.getIntExtra(Message.VPN_UDP_JITTER, 9),
                last.getIntExtra(Message.VPN_UDP_LOSS, 9)));
    }

    @Test
    public void clientMessageIsBroadcastWithStatusZero() {
        Robolectric.buildService(SoftrouterService.class).create().get().clientMessage("hello");
        idle();
        // A text from the client is broadcast under VPN_MESSAGE together with status 0.
        assertEquals(0, broadcasts.get(0).getIntExtra(SoftrouterService.MSG_VPN_STATUS, -1));
        assertEquals("hello", broadcasts.get(0).getStringExtra(Message.VPN_MESSAGE));
    }

    @Test
    public void analysisStatusGoesToTheFrontEnd() {
        Robolectric.buildService(SoftrouterService.class).create().get().analysisCompletionStatus("done");
        assertTrue(logged("front end", "analysis done"));
    }

    @Test
    public void linkChangeExcludesItsDnsAndPingsRoutesOnlyOffTunWhileTunIsOpen() throws Exception {
        startSession();
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // A change on tun0 has its DNS excluded from the proxy but pings no routes; a change on
        // wlan0 does both.
        callback.onLinkPropertiesChanged(cm.getActiveNetwork(), linkProperties("tun0", "127.0.0.55"));
        assertTrue(logged("router", "exclude from proxy 127.0.0.55"));
        assertFalse(logged("router", "ping routes"));
        callback.onLinkPropertiesChanged(cm.getActiveNetwork(), linkProperties("wlan0", "127.0.0.56"));
        assertTrue(logged("router", "exclude from proxy 127.0.0.56"));
        assertTrue(logged("router", "ping routes"));

        // Clearing the log keeps the earlier ping routes line from satisfying the last check,
        // which must see only what follows closeTunFd.
        ShadowLog.clear();
        controller.get().closeTunFd();
        callback.onLinkPropertiesChanged(cm.getActiveNetwork(), linkProperties("wlan0", "127.0.0.57"));
        assertFalse(logged("router", "ping routes"));
    }

    @Test
    public void closeTunFdClosesTheTunOnce() throws Exception {
        startSession();
        ParcelFileDescriptor tun = ShadowVpnServiceBuilder.last.tun;
        controller.get().closeTunFd();
        // The second call finds nothing to close: the descriptor is already invalid and Close TUN
        // is logged once.
        controller.get().closeTunFd();
        assertFalse(tun.getFileDescriptor().valid());
        assertEquals(1, count("Softrouter service", "Close TUN"));
    }

    @Test
    public void byteCountsInBinaryUnits() {
        // Below 1024 stays in bytes, 1536 gives 1.5 KiB with one decimal, negatives keep their
        // sign, and Long.MIN_VALUE, whose absolute value does not fit in a long, still gives -8.0
        // EiB.
        assertEquals("1023 B", SoftrouterService.humanReadableByteCountBin(1023));
        assertEquals("1.5 KiB", SoftrouterService.humanReadableByteCountBin(1536));
        assertEquals("-2.0 KiB", SoftrouterService.humanReadableByteCountBin(-2048));
        assertEquals("-8.0 EiB", SoftrouterService.humanReadableByteCountBin(Long.MIN_VALUE));
    }

    @Test
    public void systemRestartStartsASessionWithTheStoredSettings() throws Exception {
        SoftrouterService.startSoftrouterService(app, 7, "rules", 2, "Game", GAME, "/tmp/log", 1, 0);
        // Dropping the queued intent leaves the service to start with a null intent, so the
        // session must come from the settings the first start stored.
        shadowOf(app).clearStartedServices();
        controller = Robolectric.buildService(SoftrouterService.class).create();
        // START_STICKY asks Android to restart the service after it is killed, which is when the
        // null intent arrives.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        waitFor(() -> statuses().contains(Status.VPN_STARTED));
        assertTrue(logged("router", "server 7 app Game ping type 2 rules rules log /tmp/log"));
    }

    /**
     * The addresses are literals, so InetAddress.getByName does no lookup.
     */
    private static LinkProperties linkProperties(String iface, String... dnsServers) throws Exception {
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setInterfaceName(iface);
        for (String dns : dnsServers)
            linkProperties.addDnsServer(InetAddress.getByName(dns));
        return linkProperties;
    }

    private static void grantConsent() {
        ShadowVpnService.setPrepareResult(null);
    }

    private void start(String pkg) {
        // Fixed settings for every start: server 7, rules, ping type 2, app Game, log /tmp/log,
        // logging 1 and 0.
        SoftrouterService.startSoftrouterService(app, 7, "rules", 2, "Game", pkg, "/tmp/log", 1, 0);
        deliver();
    }

    private void startSession() throws InterruptedException {
        start(GAME);
        waitFor(() -> statuses().contains(Status.VPN_STARTED));
    }

    /** Hands the intents sent with startService to the service, as Android does. */
    private void deliver() {
        // The first intent builds and creates the service; each queued intent, that one included,
        // then goes through startCommand on the same controller until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (controller == null)
                controller = Robolectric.buildService(SoftrouterService.class, intent).create();
            controller.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times 20 ms, about 5 s, idling the main looper each time so broadcasts
        // from other threads arrive; the final assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void assertStaysOutOfForeground() throws InterruptedException {
        // Waits 1.5 s and drains the main looper so that work still scheduled after the stop has
        // run before the foreground state is checked.
        Thread.sleep(1500);
        idle();
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    private List<Integer> statuses() {
        // Keeps the status of each broadcast that has one, in arrival order.
        return broadcasts.stream().filter(i -> i.hasExtra(SoftrouterService.MSG_VPN_STATUS))
                .map(i -> i.getIntExtra(SoftrouterService.MSG_VPN_STATUS, -1)).collect(Collectors.toList());
    }

    private static long count(String tag, String text) {
        // Matches by substring, so a longer log line containing the text counts.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    private static boolean logged(String tag, String text) {
        return count(tag, text) > 0;
    }

    private static List<String> shown() {
        // Text of every notification posted since setUp, including ones replaced at once.
        return ShadowNotificationShade.posted.stream()
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).collect(Collectors.toList());
    }

    private static String lastShown() {
        return shown().get(shown().size() - 1);
    }
}
