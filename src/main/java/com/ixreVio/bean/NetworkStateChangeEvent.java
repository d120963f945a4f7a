package com.ixreVio.bean;

/**
 * EventBus event telling whether the network is available.
 */
public class NetworkStateChangeEvent {

    private final boolean networkAvailable;

    public NetworkStateChangeEvent(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }
}
