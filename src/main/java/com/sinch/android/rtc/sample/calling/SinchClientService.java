/*
 * Keeps a single calling client for the app and answers incoming calls on its own. start builds a
 * client for the given user id, terminating any earlier one first, and attaches
 * IncomingCallListener before starting it. That listener declines a call while
 * CurrentCall.currentCall holds one that has not ended; otherwise it stores the new call, attaches
 * IncomingCallEndListener and answers. When that call ends, the end listener clears the shared
 * field if it still points at that call and reports a false call state to the application's
 * CallReceiverListner.
 */
package com.sinch.android.rtc.sample.calling;

import android.content.Context;

import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;
import com.talbeVel.IUVApplication;

import java.util.List;

/**
 * Holds the calling client (a plain helper, not an Android service). It answers incoming calls,
 * keeps CurrentCall.currentCall, and tells the registered CallReceiverListner when an incoming
 * call ends.
 */
public class SinchClientService {

    private SinchClient mSinchClient;

    /**
     * True only after start has built a client and that client reports itself started; false
     * before the first start.
     */
    public boolean isStarted() {
        return mSinchClient != null && mSinchClient.isStarted();
    }

    public void start(Context context, String userName) {
        // The application context is handed to the builder so the client never keeps the passed
        // context, which may be a short-lived activity.
        Context appCtx = context.getApplicationContext();
        // A repeated start replaces the client; a failure while terminating the old one is only
        // logged, so the new client is still built.
        if (mSinchClient != null) {
            try {
                mSinchClient.terminate();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        mSinchClient = Sinch.getSinchClientBuilder().context(appCtx).userId(userName).build();
        // Calling support is switched on and the listener attached before start() is called.
        mSinchClient.setSupportCalling(true);
        mSinchClient.getCallClient().addCallClientListener(new IncomingCallListener());
        mSinchClient.start();
    }

    /**
     * Null until start has run once.
     */
    public SinchClient getSinchClient() {
        return mSinchClient;
    }

    private class IncomingCallListener implements CallClientListener {
        @Override
        public void onIncomingCall(CallClient callClient, Call call) {
            // Only one call is kept: a stored call in any state but ENDED makes the new one be
            // hung up, while no stored call or an ENDED one lets it through.
            Call current = CurrentCall.currentCall;
            if (current != null && current.getState() != CallState.ENDED) {
                // Already in a call: decline.
                call.hangup();
                return;
            }
            CurrentCall.currentCall = call;
            // The end listener is attached before answer(), so an end that follows the answer is
            // still seen.
            call.addCallListener(new IncomingCallEndListener());
            call.answer();
        }
    }

    private class IncomingCallEndListener implements CallListener {
        @Override
        public void onCallProgressing(Call call) {
        }

        @Override
        public void onCallEstablished(Call call) {
        }

        @Override
        public void onCallEnded(Call call) {
            // The identity check keeps a newer call in place if the shared field was replaced in
            // the meantime.
            if (CurrentCall.currentCall == call)
                CurrentCall.currentCall = null;
            // The application instance or its listener may be null; either one skips the notice.
            IUVApplication app = IUVApplication.getInstance();
            CallReceiverListner listener = app == null ? null : app.getCallReceiverListner();
            if (listener != null)
                listener.setCallState(false);
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }
    }
}
