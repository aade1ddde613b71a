// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder, which
// Robolectric lacks and the framework cannot run on a JVM. It records what the service asks for,
// refuses an application that is not installed, and establish() gives a descriptor of /dev/null,
// or null while VPN consent is not given.
package com.norrebex.client;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder made last. */
    public static ShadowVpnServiceBuilder last;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public boolean bypass;
    public ParcelFileDescriptor tun;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected void __constructor__(VpnService service) {
        last = this;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder allowBypass() {
        bypass = true;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
            return null;
        // Unlike Android, which gives the descriptor of a TUN interface, this opens /dev/null, so
        // a read gets end of file at once.
        tun = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        return tun;
    }
}
