package com.norrebex.client;

/** Bridge into the Qt front end; the front end's C++ implements these. */
public class ActivityUtils {
    /**
     * These are native, so calling one throws UnsatisfiedLinkError until the front end's library
     * is loaded.
     */
    public static native void analysisCompletionStatus(String status);

    public static native void softrouterStatistic(int tcpCount, int tcpAvg, int tcp, int udpCount, int udpAvg, int udp);

    public static native void softrouterSimpleStatistic(int type, int ping, int jitter, int loss);
}
