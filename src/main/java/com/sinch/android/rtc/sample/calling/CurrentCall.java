/*
 * Holds one process-wide static Call reference, null until some code assigns it.
 */
package com.sinch.android.rtc.sample.calling;

import com.sinch.android.rtc.calling.Call;

public class CurrentCall {
    public static Call currentCall;
}
