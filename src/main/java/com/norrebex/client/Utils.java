package com.norrebex.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.util.Log;

import java.net.InetAddress;
import java.util.List;

/**
 * Helpers of SoftrouterService; the native ones belong to the client and are served by the
 * router library that the service loads.
 */
public class Utils {
    private static final String TAG = "Softrouter";

    public static void syslogX(String message) {
        Log.i(TAG, message);
    }

    /** Host addresses of the active network's DNS servers, or null where there is none. */
    public static String[] getDnsServers(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
        // With no active network, or one the system does not know, this returns null rather than
        // an empty array.
        if (linkProperties == null)
            return null;

        List<InetAddress> dns = linkProperties.getDnsServers();
        // An active network without DNS servers gives an empty array here, not null.
        String[] servers = new String[dns.size()];
        for (int i = 0; i < servers.length; i++)
            servers[i] = dns.get(i).getHostAddress();
        return servers;
    }

    public static native void addIpToProxifyExcludeList(String ip);

    public static native void norrebexPingRoutes();
}
