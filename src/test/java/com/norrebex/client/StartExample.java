/*
 * Runs SoftrouterService once under Robolectric, printing rather than asserting: it installs a
 * package, gives VPN consent and one DNS server, starts the service with settings read from system
 * properties, lets it run for some seconds and stops it. Log lines go to standard output, the
 * receiver prints each local broadcast, and show prints each new notification text.
 */
package com.norrebex.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The start: SoftrouterService as Android starts it, on a device with the game installed, VPN
 * consent given and a DNS server on the active network, started and stopped as the Qt front end
 * does. Prints the log, every local broadcast and every notification. See README for its
 * properties.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Index of the next notification to print, so each is printed once across both show calls.
     */
    private int shown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same name is installed and passed to the service, so the tunnel's allowed
        // application exists.
        String pkg = System.getProperty("pkg", "com.example.game");
        PackageInfo game = new PackageInfo();
        game.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(game);
        ShadowVpnService.setPrepareResult(null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties network = new LinkProperties();
        network.addDnsServer(InetAddress.getByName("127.0.0.53"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), network);

        // Prints each log line to standard output as it is written.
        ShadowLog.stream = System.out;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getExtras());
            }
        }, new IntentFilter(SoftrouterService.MSG_VPN_FILTER));

        // Each setting comes from a system property of its own, with the shown default when unset.
        SoftrouterService.startSoftrouterService(app, Integer.getInteger("server", 1),
                System.getProperty("rules", ""), Integer.getInteger("pingType", 0), System.getProperty("app", "Game"),
                pkg, System.getProperty("logDir", System.getProperty("java.io.tmpdir")),
                Integer.getInteger("debug", 0), Integer.getInteger("detailedDebug", 0));
        // The start intent queued by startSoftrouterService is handed to a newly created service
        // by hand.
        ServiceController<SoftrouterService> service = Robolectric.buildService(SoftrouterService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        show(Integer.getInteger("seconds", 5) * 1000L);

        SoftrouterService.stopSoftrouterService(app);
        // The stop returns once the client thread has ended; what it sent is shown below.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The do-while runs once even for 0 ms, so what the stop sent is still printed.
        show(0);
    }

    private void show(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Sleeps 50 ms and idles the main looper each round, so queued broadcasts and
            // notifications appear before the deadline check.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (; shown < ShadowNotificationShade.posted.size(); shown++)
                System.out.println("notification: "
                        + ShadowNotificationShade.posted.get(shown).extras.getCharSequence(Notification.EXTRA_TEXT));
        } while (System.currentTimeMillis() < end);
    }
}
