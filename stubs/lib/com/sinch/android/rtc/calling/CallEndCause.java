// Stand-in for the Sinch SDK's CallEndCause (toString() is the name, as the app's checks expect).
package com.sinch.android.rtc.calling;

public enum CallEndCause {
    NONE, TIMEOUT, DENIED, FAILURE, HUNG_UP, CANCELED
}
