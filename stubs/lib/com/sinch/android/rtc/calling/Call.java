// Stand-in for the Sinch SDK's Call. Each call is a Session of the in-process switchboard with two
// ends (the caller's Call and the callee's Call); state changes apply at once, and listener callbacks
// are posted to the main looper, so listeners added right after callUser/onIncomingCall miss nothing.
package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.SinchClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Call {
    private final Session session;
    private final boolean outgoing;
    private final List<CallListener> listeners = new CopyOnWriteArrayList<>();
    private CallClient callClient;

    private Call(Session session, boolean outgoing) {
        this.session = session;
        this.outgoing = outgoing;
    }

    public String getRemoteUserId() {
        return outgoing ? session.calleeId : session.callerId;
    }

    public CallDetails getDetails() {
        return session.details;
    }

    public CallState getState() {
        return session.state;
    }

    /** Callee only: connects a ringing call; both ends become ESTABLISHED. */
    public void answer() {
        if (!outgoing) {
            // Answering only changes the state of both ends; no audio is carried, unlike Sinch,
            // which connects the voice stream.
            session.answer();
        }
    }

    /**
     * Ends the call for both ends: HUNG_UP once established; before that CANCELED when the caller
     * hangs up and DENIED when the callee declines.
     */
    public void hangup() {
        session.hangup(outgoing);
    }

    public void addCallListener(CallListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    static final class Session {
        final String callerId;
        final String calleeId;
        final Call caller;
        final Call callee;
        final CallDetails details = new CallDetails(this);
        volatile CallState state = CallState.INITIATING;
        volatile CallEndCause endCause = CallEndCause.NONE;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                end(CallEndCause.TIMEOUT);
            }
        };

        Session(final CallClient from, String callerId, String calleeId) {
            this.callerId = callerId;
            this.calleeId = calleeId;
            caller = new Call(this, true);
            callee = new Call(this, false);
            caller.callClient = from;
            from.activeCalls.add(caller);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ring();
                }
            });
        }

        private void ring() {
            SinchClient target;
            synchronized (this) {
                if (state != CallState.INITIATING) {
                    return;
                }
                target = SinchClient.findStarted(calleeId);
                if (target == null || !target.isStarted()) {
                    // A callee with no started client ends the call at once with FAILURE. In this
                    // stub, no listener is ever sent onShouldSendPushNotification, which Sinch can
                    // use to ask the app to push to an offline callee.
                    end(CallEndCause.FAILURE);
                    return;
                }
                state = CallState.PROGRESSING;
                callee.callClient = target.getCallClient();
                callee.callClient.activeCalls.add(callee);
                handler.postDelayed(timeout, Long.getLong("sinch.timeout.ms", 30000));
            }
            for (CallListener l : caller.listeners) {
                l.onCallProgressing(caller);
            }
            CallClient calleeClient = callee.callClient;
            for (CallClientListener l : calleeClient.listeners) {
                l.onIncomingCall(calleeClient, callee);
            }
        }

        synchronized void answer() {
            if (state != CallState.PROGRESSING) {
                return;
            }
            state = CallState.ESTABLISHED;
            handler.removeCallbacks(timeout);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (Call end : new Call[] {caller, callee}) {
                        for (CallListener l : end.listeners) {
                            l.onCallEstablished(end);
                        }
                    }
                }
            });
        }

        synchronized void hangup(boolean byCaller) {
            if (state == CallState.ESTABLISHED) {
                end(CallEndCause.HUNG_UP);
            } else {
                end(byCaller ? CallEndCause.CANCELED : CallEndCause.DENIED);
            }
        }

        synchronized void end(CallEndCause cause) {
            if (state == CallState.ENDED) {
                return;
            }
            // The callee's end only takes part once the call has rung it.
            final boolean calleeRang = callee.callClient != null;
            state = CallState.ENDED;
            endCause = cause;
            handler.removeCallbacks(timeout);
            caller.callClient.activeCalls.remove(caller);
            if (calleeRang) {
                callee.callClient.activeCalls.remove(callee);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (CallListener l : caller.listeners) {
                        l.onCallEnded(caller);
                    }
                    if (calleeRang) {
                        for (CallListener l : callee.listeners) {
                            l.onCallEnded(callee);
                        }
                    }
                }
            });
        }
    }
}
