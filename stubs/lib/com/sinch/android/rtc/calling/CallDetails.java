// Stand-in for the Sinch SDK's CallDetails: end cause and duration of a call (shared by both ends).
package com.sinch.android.rtc.calling;

public class CallDetails {
    private final Call.Session session;

    CallDetails(Call.Session session) {
        this.session = session;
    }

    public CallEndCause getEndCause() {
        return session.endCause;
    }

    /** Seconds from establishment to the end (or to now while established); 0 if never established. */
    public int getDuration() {
        return session.durationSeconds();
    }
}
