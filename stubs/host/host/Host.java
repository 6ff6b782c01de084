// Android's part that Robolectric leaves out, for the start and the tests: it creates each started
// or bound service of the app with Robolectric.buildService, delivers onStartCommand and the
// binder, opens the app's activities that the app starts, and lets the app's timers and
// background threads run. Other apps' intents (browser, market, chooser, VPN consent) are kept
// in 'outside' for the caller to read or answer.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host {
    private static final Map<String, Service> services = new HashMap<>();
    public static final List<Activity> activities = new ArrayList<>();
    public static final List<Intent> outside = new ArrayList<>();
    private static int startId;

    /** A new device: no service runs, VPN consent not yet given, no TUN failure. */
    public static Application boot() {
        services.clear();
        activities.clear();
        outside.clear();
        ShadowTunBuilder.fail = false;
        ShadowTunBuilder.routes.clear();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher's start of an activity of the app. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        activities.add(activity);
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    private static Service service(ComponentName name) throws ClassNotFoundException {
        return service(Class.forName(name.getClassName()).asSubclass(Service.class));
    }

    static boolean bind(final Intent intent, final ServiceConnection connection) {
        final ComponentName name = intent.getComponent();
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    IBinder binder = service(name).onBind(intent);
                    connection.onServiceConnected(name, binder);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return true;
    }

    /** The user grants the VPN consent that the activity asked for, as the system dialog would. */
    public static void grantVpnConsent(Activity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    /** Delivers started services and activities until nothing is left. */
    public static void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                launch(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
            } else {
                outside.add(intent);
            }
        }
    }

    /** Lets ms of the app's time pass, its timers fire and its background threads work. */
    public static void run(long ms) throws Exception {
        for (long done = 0; done < ms; done += 100) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the condition holds; false when it still fails after timeoutMs. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws Exception {
        for (long waited = 0; waited < timeoutMs; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(100);
        }
        return condition.getAsBoolean();
    }
}
