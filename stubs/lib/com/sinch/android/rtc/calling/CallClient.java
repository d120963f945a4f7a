// Stand-in for the Sinch SDK's CallClient: places calls through the in-process switchboard and
// tells its CallClientListeners about calls that ring this client.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallClient {
    private final SinchClient client;
    final List<CallClientListener> listeners = new CopyOnWriteArrayList<>();
    final List<Call> activeCalls = new CopyOnWriteArrayList<>();

    public CallClient(SinchClient client) {
        this.client = client;
    }

    /**
     * Returns the caller's end at once (INITIATING). On the main looper afterwards: if no started
     * client has this user id the call ends with FAILURE; otherwise it is progressing for the caller
     * and rings the callee's CallClientListeners.
     */
    public Call callUser(String userId) {
        return new Call.Session(this, client.getLocalUserId(), userId).caller;
    }

    public void addCallClientListener(CallClientListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Hangs up every call still going on through this client (SinchClient.terminate). */
    public void hangupAll() {
        for (Call call : activeCalls) {
            call.hangup();
        }
    }
}
