// Android's part in binding services, which Robolectric only records: a bind creates the app's
// service through Host and hands its binder to the connection on the main thread.
package host;

import android.content.ServiceConnection;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContext extends ShadowContextImpl {
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return Host.bind(intent, connection);
    }
}
