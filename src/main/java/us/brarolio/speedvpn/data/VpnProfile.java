/*
 * Mutable holder of the settings for one VPN connection: a name, the gateway, the username and
 * password, the certificate and a level. Fields stay null, or 0 for the level, until their setter
 * is called.
 */
package us.brarolio.speedvpn.data;

/** The VPN profile handed to the engine. */
public class VpnProfile {

    /** The VPN type; its identifier is what the engine is initiated with. */
    public enum VpnType {
        /**
         * The only constant; getIdentifier returns its identifier string.
         */
        IKEV2_EAP("ikev2-eap");

        private final String identifier;

        VpnType(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    private String name;
    private String gateway;
    private String username;
    private String password;
    private String certificate;
    /**
     * 0 until setLevel is called.
     */
    private int level;

    public void setName(String name) {
        this.name = name;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public String getGateway() {
        return gateway;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Always IKEV2_EAP, since nothing in the profile selects a type and the enum has only that
     * constant.
     */
    public VpnType getVpnType() {
        return VpnType.IKEV2_EAP;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getCertificate() {
        return certificate;
    }
}
