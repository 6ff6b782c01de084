/*
 * Immutable pair of VPN username and password, built from an acquire answer or from AppState's
 * stored values.
 */
package us.brarolio.speedvpn.model;

/** The VPN account the server hands out. */
public class UserVo {
    private final String username;
    private final String password;

    public UserVo(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
