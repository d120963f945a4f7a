// Stand-in for the Sinch SDK entry point (com.sinch.android.rtc.Sinch): hands out client builders
// for the in-process switchboard (see SinchClient).
package com.sinch.android.rtc;

public final class Sinch {
    private Sinch() {
    }

    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
