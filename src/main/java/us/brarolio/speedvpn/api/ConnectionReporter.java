/*
 * Builds a report request with the user id, the gateway, the status, the error code and the app
 * version, then sends it on a new thread without waiting; the answer is dropped and any failure
 * only prints a stack trace.
 */
package us.brarolio.speedvpn.api;

import android.content.Context;
import android.os.Handler;

import us.brarolio.speedvpn.logic.VpnStateService;
import us.brarolio.speedvpn.model.AppState;
import us.brarolio.speedvpn.util.AppUtils;

/** Reports a connection result to the API server: status 0 connected, 1 failed with a code. */
public class ConnectionReporter {

    public static void report(Context context, Handler handler, AppState config, String gateway,
                              int status, int code) {
        final ApiRequest request = new ApiRequest();
        request.setBaseUrl(config.getBaseUrl());
        request.setPath("/api/report.json");
        request.addParam("username", config.getUsername());
        request.addParam("gateway", gateway);
        request.addParam("status", status);
        request.addParam("code", code);
        request.addParam("version", AppUtils.getVersionCode(context));
        // A plain thread is used rather than NetworkClient.execute, so no callback runs and the
        // caller never blocks while send tries each base URL in turn.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NetworkClient.send(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** The code reported for an error. */
    public static int getErrorCode(VpnStateService.ErrorState error) {
        // The code is the error's position in the ErrorState enum, so reordering its constants
        // changes the codes the server receives.
        return error.ordinal();
    }
}
