/*
 * Callback for NetworkClient.execute, called on the main thread with either a parsed response or a
 * failure.
 */
package us.brarolio.speedvpn.api;

public interface ApiCallback {
    void onResponse(ApiResponse response);

    void onFailure();
}
