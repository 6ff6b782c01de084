/*
 * Immutable result of one API call as NetworkClient parses it: the success flag, the message and
 * the data, which is an InitResponse, an AcquireResponse, a raw JSONObject or null.
 */
package us.brarolio.speedvpn.api;

public class ApiResponse {
    private final boolean success;
    private final String message;
    private final Object data;

    public ApiResponse(boolean success, String message, Object data) {
        this.success = success;
        // A null message is stored as "", so getMessage never returns null.
        this.message = message == null ? "" : message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    /** The server's message, "" when it sent none. */
    public String getMessage() {
        return message;
    }
}
