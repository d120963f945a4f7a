// Stand-in for the Sinch SDK's CallDetails: the end cause of a call (shared by both ends).
package com.sinch.android.rtc.calling;

public class CallDetails {
    private final Call.Session session;

    CallDetails(Call.Session session) {
        this.session = session;
    }

    public CallEndCause getEndCause() {
        return session.endCause;
    }
}
