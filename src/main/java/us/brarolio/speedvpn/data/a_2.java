package us.brarolio.speedvpn.data;

/** The VPN profile handed to the engine. */
public class a_2 {

    /** The VPN type; a() is the identifier the engine is initiated with. */
    public enum VpnType {
        IKEV2_EAP("ikev2-eap");

        private final String identifier;

        VpnType(String identifier) {
            this.identifier = identifier;
        }

        public String a() {
            return identifier;
        }
    }

    private String name;
    private String gateway;
    private String username;
    private String password;
    private String certificate;
    private int level;

    public void a(String name) {
        this.name = name;
    }

    public void b(String gateway) {
        this.gateway = gateway;
    }

    public void c(String username) {
        this.username = username;
    }

    public void d(String password) {
        this.password = password;
    }

    public void e(String certificate) {
        this.certificate = certificate;
    }

    public void a(int level) {
        this.level = level;
    }

    public String a() {
        return name;
    }

    public String b() {
        return gateway;
    }

    public int c() {
        return level;
    }

    public VpnType d() {
        return VpnType.IKEV2_EAP;
    }

    public String e() {
        return username;
    }

    public String f() {
        return password;
    }

    public String g() {
        return certificate;
    }
}
