// Stand-in for the Sinch SDK's SinchClient. Instead of the Sinch cloud, started clients join an
// in-process switchboard (a process-wide map by user id) through which CallClient.callUser rings them.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SinchClient {
    private static final Map<String, SinchClient> STARTED = new ConcurrentHashMap<>();

    private final String userId;
    private final CallClient callClient = new CallClient(this);
    private volatile boolean started;

    SinchClient(String userId) {
        this.userId = userId;
    }

    /** The started client registered under this user id, or null (used by CallClient). */
    public static SinchClient findStarted(String userId) {
        return userId == null ? null : STARTED.get(userId);
    }

    public void setSupportCalling(boolean supportCalling) {
    }

    public void start() {
        started = true;
        if (userId != null) {
            STARTED.put(userId, this);
        }
    }

    /** Leaves the switchboard; calls still going on through this client are hung up. */
    public void terminate() {
        started = false;
        if (userId != null) {
            STARTED.remove(userId, this);
        }
        callClient.hangupAll();
    }

    public boolean isStarted() {
        return started;
    }

    public CallClient getCallClient() {
        return callClient;
    }

    public String getLocalUserId() {
        return userId;
    }
}
