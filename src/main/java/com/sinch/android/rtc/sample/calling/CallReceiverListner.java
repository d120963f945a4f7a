/*
 * Callback contract for setting a boolean call state and asking for it.
 */
package com.sinch.android.rtc.sample.calling;

public interface CallReceiverListner {
    public void setCallState(boolean state);
    public void getCallState();
}
