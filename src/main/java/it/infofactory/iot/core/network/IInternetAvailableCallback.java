/*
 * Receives the result of an asynchronous internet reachability check.
 */
package it.infofactory.iot.core.network;

public interface IInternetAvailableCallback {
    void onInternetAvailableResponse(boolean opened);
}
