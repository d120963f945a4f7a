package com.talbeVel;

public final class Manifest {
    public static final class permission {
        /**
         * Permission for receiving this app's GCM messages.
         */
        public static final String C2D_MESSAGE="com.talbeVel.permission.C2D_MESSAGE";
    }
}
