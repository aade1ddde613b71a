// Stand-in for the device's connectivity service: Robolectric's ConnectivityManager shadow, which
// also refuses a callback that is already registered, as Android does.
package com.norrebex.client;

import android.net.ConnectivityManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowConnectivityService extends ShadowConnectivityManager {
    @Override
    @Implementation
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
        if (getNetworkCallbacks().contains(callback))
            throw new IllegalArgumentException("NetworkCallback was already registered");
        super.registerDefaultNetworkCallback(callback, handler);
    }
}
