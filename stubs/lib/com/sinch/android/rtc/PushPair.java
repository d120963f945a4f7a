// Stand-in for the Sinch SDK's PushPair (push payload for offline callees); used only as a type.
package com.sinch.android.rtc;

public interface PushPair {
}
