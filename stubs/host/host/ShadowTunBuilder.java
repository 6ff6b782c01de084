// Stand-in for the TUN device: under Robolectric VpnService.Builder.establish() gives no fd. This
// shadow hands out a real one (a file under the temp folder), or null while fail is set, as a
// device that can't build the interface would. Its routes are kept; addresses and DNS servers are
// taken unchecked (Android's parser of numeric addresses is not in Robolectric).
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    public static boolean fail;
    public static final List<String> routes = new ArrayList<>();
    // Held for good: the engine owns and closes the detached fds.
    private static final List<ParcelFileDescriptor> tunnels = new ArrayList<>();
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (fail) {
            return null;
        }
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        tunnels.add(fd);
        return fd;
    }
}
