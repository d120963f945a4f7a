// Stand-in for the Sinch SDK's CallClientListener: told about calls ringing this client.
package com.sinch.android.rtc.calling;

public interface CallClientListener {
    void onIncomingCall(CallClient callClient, Call call);
}
