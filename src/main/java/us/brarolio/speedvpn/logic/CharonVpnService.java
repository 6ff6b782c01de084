/*
 * Runs a VPN service that fetches candidate gateways from a web API, ranks them by probing, and
 * hands them one at a time as profiles to native IKE/IPsec libraries on a dedicated worker thread.
 * Start commands, revocation and destruction all go through setNextProfile, which stores the next
 * profile under the service's monitor and wakes the worker loop in run; a null profile means
 * disconnect. The worker thread starts only once the bound VpnStateService connects, and every
 * state, error and remediation update goes to that bound service under mServiceLock. Status codes
 * reported back through updateStatus drive fallback to the remaining ranked gateways, then to one
 * relay gateway, before a single error is reported. BuilderAdapter, handed to the native
 * initializer, turns address, route, DNS and MTU requests into a VpnService.Builder and returns
 * the TUN descriptor.
 */
package us.brarolio.speedvpn.logic;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import uc.vpn.pro.R;

import us.brarolio.speedvpn.api.ApiRequest;
import us.brarolio.speedvpn.api.ApiResponse;
import us.brarolio.speedvpn.api.ConnectionReporter;
import us.brarolio.speedvpn.api.NetworkClient;
import us.brarolio.speedvpn.util.AppUtils;
import us.brarolio.speedvpn.util.DebugLog;
import us.brarolio.speedvpn.util.DeviceInfo;
import us.brarolio.speedvpn.util.NetworkUtils;
import us.brarolio.speedvpn.util.PreferenceStore;
import us.brarolio.speedvpn.data.VpnProfile;
import us.brarolio.speedvpn.logic.imc.ImcState;
import us.brarolio.speedvpn.logic.imc.RemediationInstruction;
import us.brarolio.speedvpn.model.GatewayVo;
import us.brarolio.speedvpn.model.UserVo;
import us.brarolio.speedvpn.model.AppState;
import us.brarolio.speedvpn.model.AcquireResponse;
import us.brarolio.speedvpn.ui.MainActivity;

public class CharonVpnService extends VpnService implements Runnable {
    /**
     * Intent extras read by onStartCommand: KEY_START_ONLY makes the command a no-op,
     * KEY_CONNECT_OR_DISCONNECT turns it into a toggle, KEY_LOCATION names the location to
     * acquire, and KEY_RECONNECT restarts with the saved location.
     */
    public static final String KEY_START_ONLY = "KEY_START_ONLY";
    public static final String KEY_CONNECT_OR_DISCONNECT = "KEY_CONNECT_OR_DISCONNECT";
    public static final String KEY_LOCATION = "KEY_LOCATION";
    public static final String KEY_RECONNECT = "KEY_RECONNECT";
    /**
     * When this value is passed as the location, no location parameter is sent to the acquire API.
     */
    public static final String LOCATION_ALL = "all";
    /**
     * Upper bound on how many ranked gateways getFastestGateway keeps as candidates, and also the
     * count of fast gateways after which probing stops.
     */
    private static final int GATEWAY_CONNECT_SIZE = 3;
    public static final String LOG_FILE = "charon.log";
    private static final String TAG = CharonVpnService.class.getSimpleName();
    /**
     * Both handlers are created on the thread that constructs the service, so posted work runs
     * there. reconnectHandler is kept separate so a pending ReconnectJob can be cleared without
     * dropping other posted work.
     */
    private Handler handler = new Handler();
    private Handler reconnectHandler = new Handler();
    /**
     * mProfileUpdated signals a pending profile change to run. mTerminate makes run exit after the
     * next disconnect. mIsDisconnecting is true from stopCurrentConnection until a new profile
     * starts, and it suppresses fallback and error reporting in the meantime.
     */
    private volatile boolean mProfileUpdated;
    private volatile boolean mTerminate;
    private volatile boolean mIsDisconnecting;
    private Thread mConnectionHandler;
    private String mLogFile;
    private VpnProfile mCurrentProfile;
    private VpnProfile mNextProfile;
    /**
     * Certificate text of the current gateway, written by the worker before the connection starts
     * and parsed by the certificate getters.
     */
    private volatile String mCurrentCertificate;
    /**
     * Guards every access to mService, which the binding callbacks set and clear.
     */
    private final Object mServiceLock = new Object();
    private VpnStateService mService;
    /**
     * setError and setErrorDisconnect act only when finishForError is true and errorSend is false,
     * so at most one error reaches the state service per start command. Both flags are reset in
     * onStartCommand.
     */
    private boolean finishForError = false;
    private boolean errorSend = false;
    private AppState config;
    private Context context;
    /**
     * Remaining ranked GatewayVo candidates. obtainOneGatewayToConnect removes them from the
     * front, and tryFallbackGateway drains the list after each failure.
     */
    private List gatewayToConnectList = new ArrayList<>();
    private NetworkManagerReceiver networkManagerReceiver;
    /**
     * useRelay becomes true once the first relay gateway is tried, so a later failure ends in an
     * error instead of trying the relay again. relayGatewayVos comes from the last acquire
     * response.
     */
    private boolean useRelay = false;
    List relayGatewayVos = new ArrayList<>();

    /**
     * Handles a start request and never asks to be restarted. With KEY_CONNECT_OR_DISCONNECT set
     * and the state CONNECTED, the call only disconnects. Otherwise it cancels any pending
     * ReconnectJob and resets per-attempt error and relay state. The request then reconnects,
     * disconnects for an empty location, or acquires gateways for the given location. For example,
     * an intent with location "all" and no other extras resets this state and calls
     * acquireVpnAndConnect("all").
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !intent.getBooleanExtra(KEY_START_ONLY, false)) {
            if (intent.getBooleanExtra(CharonVpnService.KEY_CONNECT_OR_DISCONNECT, false)) {
                if (mService != null && mService.getState() == VpnStateService.State.CONNECTED) {
                    Toast.makeText(this, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                    setNextProfile(null);
                    return START_NOT_STICKY;
                } else {
                    Toast.makeText(this, R.string.vpn_connect_msg, Toast.LENGTH_SHORT).show();
                }
            }

            // Drops any ReconnectJob still polling, so it cannot start a second acquire after this
            // request.
            reconnectHandler.removeCallbacksAndMessages(null);
            String location = intent.getStringExtra(KEY_LOCATION);
            boolean isReconnect = intent.getBooleanExtra(KEY_RECONNECT, false);
            // Reset before a new attempt so the error gates in setError and setErrorDisconnect
            // open again and relay fallback starts fresh.
            finishForError = false;
            errorSend = false;
            useRelay = false;
            relayGatewayVos = new ArrayList<>();

            if (isReconnect) {
                reconnect();
            } else {
                if (location == null || location.length() == 0) {
                    setNextProfile(null);
                } else {
                    acquireVpnAndConnect(location);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Reconnects to the location stored in AppState and does nothing when none is stored. If
     * nothing is running it acquires at once. Otherwise it requests a disconnect and posts a
     * ReconnectJob that waits for the DISABLED state before acquiring, so the old tunnel is torn
     * down first.
     */
    private void reconnect() {
        String location = config.getLocation();
        if (location == null || location.length() == 0) {
            return;
        }
        if (mService == null || mService.getState() == VpnStateService.State.DISABLED) {
            acquireVpnAndConnect(location);
        } else {
            setNextProfile(null);
            reconnectHandler.removeCallbacksAndMessages(null);
            reconnectHandler.post(new ReconnectJob(location));
        }
    }

    /**
     * Polls the state service every 300 ms and acquires gateways once the state reads DISABLED. It
     * reschedules itself at most 20 times, so after about 6 seconds (20 × 300 ms) without DISABLED
     * it stops without connecting.
     */
    private class ReconnectJob implements Runnable {

        private String location;

        private int count;

        public ReconnectJob(String location) {
            this.location = location;
            this.count = 0;
        }

        @Override
        public void run() {
            if (mService.getState() == VpnStateService.State.DISABLED) {
                acquireVpnAndConnect(location);
            } else {
                if (count < 20) {
                    reconnectHandler.postDelayed(this, 300);
                    ++count;
                }
            }
        }
    }

    /**
     * Creates the worker thread without starting it. onServiceConnected starts it once mService is
     * available, so the loop never runs before the state service is bound. The receiver watches
     * connectivity changes until onDestroy unregisters it.
     */
    @Override
    public void onCreate() {
        context = this;
        config = AppState.getInstance(this);
        mLogFile = getLogFile(this);
        tsUtil = PreferenceStore.getInstance(this);
        mConnectionHandler = new Thread(this);
        Intent intent = new Intent(this, VpnStateService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        networkManagerReceiver = new NetworkManagerReceiver();
        registerReceiver(networkManagerReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Called when the system revokes VPN permission. A null profile makes the worker tear down the
     * native connection and set DISABLED.
     */
    @Override
    public void onRevoke() {
        setNextProfile(null);
    }

    /**
     * mTerminate must be set before the null profile wakes the worker, so the loop breaks after
     * disconnecting and join can return. If the thread was never started, join returns at once.
     */
    @Override
    public void onDestroy() {
        mTerminate = true;
        setNextProfile(null);
        try {
            mConnectionHandler.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (networkManagerReceiver != null) {
            unregisterReceiver(networkManagerReceiver);
        }
        unbindService(mServiceConnection);
    }

    /**
     * Builds a profile from the gateway's host, certificate and level plus the stored user
     * credentials, and queues it for the worker. A null gateway or a missing user yields a null
     * profile, which the worker treats as a disconnect.
     */
    private void prepareProfileAndConnect(GatewayVo gatewayVo) {
        VpnProfile profile = null;
        UserVo userVo = config.getUser();
        if (gatewayVo != null && userVo != null) {
            profile = new VpnProfile();
            profile.setName(getString(R.string.vpn_name));
            profile.setGateway(gatewayVo.getHost());
            profile.setUsername(userVo.getUsername());
            profile.setPassword(userVo.getPassword());
            profile.setCertificate(gatewayVo.getCertificate());
            profile.setLevel(gatewayVo.getLevel().intValue());
        }
        setNextProfile(profile);
    }

    /**
     * Publishes CONNECTING on the handler, then calls the acquire API on a new background thread.
     * On success it stores geo, user and gateway hosts, ranks the gateways and connects to the
     * fastest, keeping the rest for fallback; an empty gateway list reports ACQUIRE_FAIL. On an
     * unsuccessful response or any exception it reports ACQUIRE_FAIL and asks the fetch server
     * over TCP for replacement hosts. Toasts and error reports are posted to handler so they run
     * on the service's thread.
     */
    private void acquireVpnAndConnect(final String location) {
        // Remembered for BuilderAdapter.addRoute, which bypasses smart routes for locations
        // starting with "cn".
        currentLocation = location;
        gatewayToConnectList = new ArrayList<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(VpnStateService.State.CONNECTING);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ApiRequest request = new ApiRequest();
                    request.setBaseUrl(config.getBaseUrl());
                    request.setPath("/api/acquire.json");
                    request.addParam("username", config.getUsername());
                    request.addParam("platform", "android");
                    request.addParam("deviceId", DeviceInfo.getDeviceId(context));
                    request.addParam("imsi", DeviceInfo.getImsi(context));
                    request.addParam("deviceName", DeviceInfo.getDeviceName());
                    request.addParam("secret", "YOUR_API_SECRET");
                    request.addParam("longitude", config.getLongitude());
                    request.addParam("latitude", config.getLatitude());
                    request.addParam("channel", getString(R.string.channel));
                    request.addParam("version", String.valueOf(AppUtils.getVersionCode(context)));
                    if (!LOCATION_ALL.equals(location)) {
                        request.addParam("location", location);
                    }
                    final ApiResponse result = NetworkClient.send(request);
                    if (result.isSuccess()) {
                        saveGeo(((AcquireResponse) result.getData()).getGeo());
                        config.setUser(((AcquireResponse) result.getData()).getUser());
                        // A non-empty server message is shown even on success.
                        if (result.getMessage().length() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        List<GatewayVo> gatewayVos = ((AcquireResponse) result.getData()).getGateways();
                        relayGatewayVos = ((AcquireResponse) result.getData()).getRelayGateways();
                        if (gatewayVos.size() == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.try_another, Toast.LENGTH_SHORT).show();
                                    finishForError = true;
                                    setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL);
                                }
                            });
                        } else {
                            // Ranking pings each gateway on this background thread, taking up to 4
                            // seconds per unreachable host. The first ranked gateway is connected
                            // now, and the rest stay in gatewayToConnectList for
                            // tryFallbackGateway.
                            gatewayToConnectList = getFastestGateway(gatewayVos);
                            GatewayVo gatewayVo = obtainOneGatewayToConnect();
                            prepareProfileAndConnect(gatewayVo);

                            // Stores the acquired hosts and the request's failed URLs on the
                            // handler's thread.
                            saveApiGateway(gatewayVos, request.getFailedUrls());
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (result.getMessage() != null) {
                                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                // Cleared so setErrorDisconnect is not blocked by a disconnect
                                // flag left over from an earlier connection.
                                mIsDisconnecting = false;
                                finishForError = true;
                                setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL);
                            }
                        });
                        fetchGatewayViaTcp();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mIsDisconnecting = false;
                            finishForError = true;
                            setErrorDisconnect(VpnStateService.ErrorState.ACQUIRE_FAIL);
                        }
                    });

                    fetchGatewayViaTcp();
                }
            }
        }).start();
    }

    /**
     * Starts one FetchThread per fetch server; the list holds just the configured server.
     */
    private void fetchGatewayViaTcp() {
        String[] serverList = new String[]{config.getFetchServer()};
        for (String server : serverList) {
            FetchThread fetchThread = new FetchThread(handler, server, config);
            fetchThread.start();
        }
    }

    /**
     * Connects a Kryonet client to the fetch server, sends one string and stores any string reply
     * as gateway hosts. The connect waits at most 5000 ms, using TCP port 54771 and UDP port
     * 54772. The client is stopped 6000 ms later through the handler, or at once on failure.
     */
    private static class FetchThread extends Thread {
        private Handler handler;
        private String udpServer;
        private AppState config;

        public FetchThread(Handler handler, String server, AppState config) {
            this.handler = handler;
            this.udpServer = server;
            this.config = config;
        }

        @Override
        public void run() {
            final com.esotericsoftware.kryonet.Client client = new com.esotericsoftware.kryonet.Client();
            try {
                // String must be registered with Kryo before strings can be sent or received.
                client.getKryo().register(String.class);
                client.start();
                client.connect(5000, udpServer, 54771, 54772);
                client.addListener(new com.esotericsoftware.kryonet.Listener() {
                    @Override
                    public void received(com.esotericsoftware.kryonet.Connection connection, final Object object) {
                        if (object instanceof String) {
                            // Replies are handled on the handler's thread, so setGatewayHosts runs
                            // there and not on the Kryonet thread.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    handleFetchedGateway((String) object);
                                }
                            });

                        }
                    }
                });
                client.sendTCP("YOUR_API_SECRET");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        client.stop();
                    }
                }, 6000);
            } catch (Exception e) {
                e.printStackTrace();
                client.stop();
            }
        }

        /**
         * Splits a comma-separated reply and drops empty items, so "a,,b," stores [a, b]. An empty
         * reply leaves the stored hosts unchanged.
         */
        private void handleFetchedGateway(String object) {
            DebugLog.log("fetch gateway: " + object);
            if (object.length() > 0) {
                List<String> gateways = new ArrayList<>();
                String[] items = object.split(",");
                for (String item : items) {
                    if (item.length() > 0) {
                        gateways.add(item);
                    }
                }

                config.setGatewayHosts(gateways);
            }
        }

    }

    private String currentLocation = null;

    /**
     * Runs on the handler's thread. When the geo differs from the stored value, it stores the new
     * geo and resets the last init time to 0.
     */
    private void saveGeo(final String geo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!config.getGeo().equals(geo)) {
                    config.setLastInitTime(0L);
                    config.setGeo(geo);
                }
            }
        });
    }

    /**
     * Stores the hosts of all acquired gateways, not only the ranked ones. Failed URLs are written
     * only when there are some, so an empty list keeps the previously stored ones.
     */
    private void saveApiGateway(final List gatewayVos, final List errorGateways) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> gateways = new ArrayList<>();
                for (GatewayVo vo : (List<GatewayVo>) gatewayVos) {
                    gateways.add(vo.getHost());
                }

                config.setGatewayHosts(gateways);
                if (errorGateways.size() > 0) {
                    config.setFailedUrls(errorGateways);
                }
            }
        });
    }

    /**
     * Pings gateways in order and stops probing once GATEWAY_CONNECT_SIZE gateways score above
     * 512000 (500 × 1024). It then sorts the probed gateways fastest first and returns at most
     * three GatewayVo. Unreachable gateways score 0 and sort last but can still be returned. For
     * example, speeds [0, 1280, 512] give the order second, third, first.
     */
    private List getFastestGateway(List gateways) {
        List connList = new ArrayList<>();
        int connected = 0;
        for (GatewayVo vo : (List<GatewayVo>) gateways) {
            long speed = getGatewaySpeedByPing(vo.getHost());
            GatewaySpeed gs = new GatewaySpeed();
            gs.gatewayVo = vo;
            gs.speed = speed;
            connList.add(gs);
            if (speed > 500 * 1024) {
                ++connected;
                if (connected >= GATEWAY_CONNECT_SIZE) {
                    break;
                }
            }
        }
        Collections.sort(connList);
        List fastest = new ArrayList<>();
        for (Object item : connList) {
            if (fastest.size() < GATEWAY_CONNECT_SIZE) {
                fastest.add(((GatewaySpeed) item).gatewayVo);
            }
        }
        return fastest;
    }

    /**
     * Removes and returns the first remaining candidate, or null when none remain. It locks the
     * service instance, the same monitor the worker loop and setNextProfile use.
     */
    private synchronized GatewayVo obtainOneGatewayToConnect() {
        GatewayVo res = null;
        if (gatewayToConnectList.size() > 0) {
            res = (GatewayVo) gatewayToConnectList.remove(0);
        }
        return res;
    }

    /**
     * Scores a host as 51200 (50 × 1024) divided by the milliseconds spent on two reachability
     * checks of up to 2000 ms each; both checks must succeed. For example, 40 ms gives 51200 / 40
     * = 1280. Zero elapsed time scores 100, and a failed check or lookup error scores 0. The name
     * is resolved before timing starts, so lookup time is not counted.
     */
    private long getGatewaySpeedByPing(String ip) {
        long res = 0;
        try {
            InetAddress address = InetAddress.getByName(ip);
            long startTime = Calendar.getInstance().getTimeInMillis();
            boolean firstSuccess = address.isReachable(2000);
            boolean success = address.isReachable(2000);
            long endTime = Calendar.getInstance().getTimeInMillis();
            if (firstSuccess && success) {
                if (endTime - startTime > 0) {
                    res = 50 * 1024 / (endTime - startTime);
                } else {
                    res = 100;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Reads the stream to its end and returns bits per second as 8 × bytes × 1000 / elapsed ms.
     * For example, 250000 bytes in 500 ms gives 4000000. Returns 0 when no time elapsed or reading
     * fails.
     */
    private long getGatewaySpeed(InputStream input) {
        long speed = 0;
        try {
            long startTime = Calendar.getInstance().getTimeInMillis();
            byte[] buf = new byte[2048];
            int readed = 0;
            long total = 0;
            while ((readed = input.read(buf)) != -1) {
                total += readed;
            }
            input.close();
            long endTime = Calendar.getInstance().getTimeInMillis();
            long dur = (endTime - startTime);
            if (dur == 0) {
                return speed;
            } else {
                speed = (long) (8.0 * total * 1000 / dur);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return speed;
    }

    /**
     * Pairs a gateway with its probe score so getFastestGateway can sort. Ties compare equal, and
     * Collections.sort keeps tied gateways in probe order.
     */
    private class GatewaySpeed implements Comparable<GatewaySpeed> {
        GatewayVo gatewayVo;
        long speed;

        /* faster gateways sort first */
        @Override
        public int compareTo(GatewaySpeed o) {
            if (this.speed > o.speed) {
                return -1;
            } else if (this.speed < o.speed) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    static {
        // Loads the native libraries behind the native methods below once, when the class loads. A
        // missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("strongswan");
        System.loadLibrary("hydra");
        System.loadLibrary("charon");
        System.loadLibrary("ipsec");
        System.loadLibrary("androidbridge");
    }

    /**
     * Initializes the native side with the builder adapter and log path; run passes false for byod
     * and treats a false result as a failed start.
     */
    public native boolean initializeCharon(BuilderAdapter builder, String logfile, boolean byod);

    public native void initiate(String config, String host, String identity, String certificate, int level);

    /**
     * Tears down the native side. stopCurrentConnection calls it only while a profile is active.
     */
    public native void deinitializeCharon();

    /**
     * Log path inside the app's private files directory, passed to initializeCharon.
     */
    public static String getLogFile(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + LOG_FILE;
    }

    /**
     * Hands a profile to the worker loop and wakes it; null means disconnect. Only the latest
     * value counts: two calls before the worker wakes leave just the second profile.
     */
    private void setNextProfile(VpnProfile next) {
        synchronized (this) {
            mNextProfile = next;
            mProfileUpdated = true;
            notifyAll();
        }
    }

    /**
     * Worker loop that waits under the service monitor for a profile change. Each time, it stops
     * the current connection first, then either starts the new profile or sets DISABLED. It exits
     * only when a null profile arrives after mTerminate is set. An interrupt stops the connection
     * and sets DISABLED, then the loop keeps waiting.
     */
    public void run() {
        for (; ; ) {
            synchronized (this) {
                try {
                    while (mProfileUpdated == false) {
                        wait();
                    }
                    mProfileUpdated = false;
                    stopCurrentConnection();
                    if (mNextProfile != null) {
                        mCurrentProfile = mNextProfile;
                        mNextProfile = null;

                        // Set before the native side starts, so the certificate getters parse this
                        // profile's certificate.
                        mCurrentCertificate = mCurrentProfile.getCertificate();
                        startConnection(mCurrentProfile);

                        // stopCurrentConnection may have set this flag. Clearing it lets status
                        // codes from the new connection trigger fallback and errors again.
                        mIsDisconnecting = false;
                        if (!initializeCharon(new BuilderAdapter(mCurrentProfile.getName()), mLogFile, false)) {
                            Log.e(TAG, "failed to start charon");
                            // finishForError opens the setError gate so this failure is reported
                            // once.
                            finishForError = true;
                            setError(VpnStateService.ErrorState.GENERIC_ERROR);
                            setState(VpnStateService.State.DISABLED);
                            mCurrentProfile = null;
                        } else {
                            Log.i(TAG, "charon started");
                            initiate(mCurrentProfile.getVpnType().getIdentifier(), mCurrentProfile.getGateway(),
                                    mCurrentProfile.getUsername(), mCurrentProfile.getPassword(),
                                    mCurrentProfile.getLevel());
                        }
                    } else {
                        setState(VpnStateService.State.DISABLED);
                        if (mTerminate) {
                            break;
                        }
                    }
                } catch (InterruptedException ex) {
                    stopCurrentConnection();
                    setState(VpnStateService.State.DISABLED);
                }
            }
        }
    }

    /**
     * Does nothing without an active profile. mIsDisconnecting is set before deinitializing, so
     * the SA-down and error statuses that follow neither queue another disconnect nor report
     * errors.
     */
    private void stopCurrentConnection() {
        synchronized (this) {
            if (mCurrentProfile != null) {
                setState(VpnStateService.State.DISCONNECTING);
                mIsDisconnecting = true;
                deinitializeCharon();
                Log.i(TAG, "charon stopped");
                mCurrentProfile = null;
            }
        }
    }

    /**
     * Stores the bound state service and starts the worker loop, which had no service to report to
     * until now.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                mService = ((VpnStateService.LocalBinder) service).getService();
            }
            mConnectionHandler.start();
        }

        public void onServiceDisconnected(ComponentName name) {

            synchronized (mServiceLock) {
                mService = null;
            }
        }
    };

    /**
     * Tells the state service which profile is starting; the call is skipped while unbound.
     */
    private void startConnection(VpnProfile profile) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.startConnection(profile);
            }
        }
    }

    /**
     * Forwards the state. A CONNECTED state also reports success (status 0, code 0) for the
     * current gateway.
     */
    private void setState(VpnStateService.State state) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.setState(state);
                if (state == VpnStateService.State.CONNECTED) {
                    ConnectionReporter.report(this, handler, AppState.getInstance(this), getCurrentGateway(), 0, 0);
                }
            }
        }
    }

    /**
     * Returns an empty string when no profile is active, as happens after stopCurrentConnection.
     */
    private String getCurrentGateway() {
        if (mCurrentProfile != null) {
            return mCurrentProfile.getGateway();
        }
        return "";
    }

    /**
     * Reports the error to the state service and to the reporter with status 1. It acts only when
     * finishForError is set, no error has been sent yet in this attempt, and the service is bound.
     */
    private void setError(VpnStateService.ErrorState error) {
        if (!finishForError) {
            return;
        }
        if (errorSend) {
            return;
        }
        synchronized (mServiceLock) {
            if (mService != null) {
                errorSend = true;
                mService.setError(error);
                ConnectionReporter.report(this, handler, AppState.getInstance(this), getCurrentGateway(), 1,
                        ConnectionReporter.getErrorCode(error));
            }
        }
    }

    private void setImcState(ImcState state) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.setImcState(state);
            }
        }
    }

    /**
     * Uses the same gate as setError, and also stays silent while mIsDisconnecting is true, so
     * errors raised during a teardown are not reported.
     */
    private void setErrorDisconnect(VpnStateService.ErrorState error) {
        if (!finishForError) {
            return;
        }
        if (errorSend) {
            return;
        }
        synchronized (mServiceLock) {
            if (mService != null && !mIsDisconnecting) {
                mService.setError(error);
                errorSend = true;
                ConnectionReporter.report(this, handler, AppState.getInstance(this), getCurrentGateway(), 1,
                        ConnectionReporter.getErrorCode(error));
            }
        }
    }

    /**
     * Maps STATE_ codes to actions. SA up marks CONNECTED, and SA down disconnects unless a
     * teardown is already running. Every error code tries the next gateway before reporting. For
     * example, code 6 tries the next candidate and keeps UNREACHABLE as the error if none remain.
     */
    public void updateStatus(int status) {
        switch (status) {
            case STATE_CHILD_SA_DOWN:
                if (!mIsDisconnecting) {
                    setNextProfile(null);
                }
                break;
            case STATE_CHILD_SA_UP:
                setState(VpnStateService.State.CONNECTED);
                break;
            case STATE_AUTH_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.AUTH_FAILED);
                break;
            case STATE_PEER_AUTH_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.PEER_AUTH_FAILED);
                break;
            case STATE_LOOKUP_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.LOOKUP_FAILED);
                break;
            case STATE_UNREACHABLE_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.UNREACHABLE);
                break;
            case STATE_GENERIC_ERROR:
                tryFallbackGateway(VpnStateService.ErrorState.GENERIC_ERROR);
                break;
            default:
                Log.e(TAG, "Unknown status code received");
                break;
        }
    }

    /**
     * Falls back in this order: next ranked candidate, then the first relay gateway once, then an
     * error report; the call is ignored during a teardown. For example, with two ranked gateways
     * and one relay, successive failures move to gateway two, then the relay, and finally report
     * the error.
     */
    private void tryFallbackGateway(VpnStateService.ErrorState error) {
        if (mIsDisconnecting) {
            return;
        }
        GatewayVo gatewayVo = obtainOneGatewayToConnect();
        if (gatewayVo != null) {
            DebugLog.log("try more gateway.....");
            prepareProfileAndConnect(gatewayVo);
        } else if (useRelay) {
            finishForError = true;
            setErrorDisconnect(error);
        } else if (relayGatewayVos.size() > 0) {
            DebugLog.log("use relay.....");
            useRelay = true;
            gatewayVo = (GatewayVo) relayGatewayVos.get(0);
            prepareProfileAndConnect(gatewayVo);
        } else {
            finishForError = true;
            setErrorDisconnect(error);
        }
    }

    /**
     * Values that ImcState.fromValue maps to null are ignored.
     */
    public void updateImcState(int state) {
        ImcState newState = ImcState.fromValue(state);
        if (newState != null) {
            setImcState(newState);
        }
    }

    /**
     * Parses the XML into instructions and forwards each one while bound, taking mServiceLock
     * separately for each.
     */
    public void addRemediationInstruction(String xml) {
        List<RemediationInstruction> instructions = RemediationInstruction.fromXml(xml);
        for (RemediationInstruction instruction : instructions) {
            synchronized (mServiceLock) {
                if (mService != null) {
                    mService.addRemediationInstruction(instruction);
                }
            }
        }
    }

    /**
     * Parses the current gateway's certificate text as X.509 and returns its encoding as the only
     * trusted entry. Returns null if parsing fails or no certificate is set.
     */
    private byte[][] getTrustedCertificates() {
        ArrayList<byte[]> trusted = new ArrayList<>();
        byte[][] encodings = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(mCurrentCertificate.getBytes());
            Certificate cert = factory.generateCertificate(in);
            in.close();
            trusted.add(cert.getEncoded());
            encodings = trusted.toArray(new byte[trusted.size()][]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encodings;
    }

    /**
     * Returns the same single certificate as the user chain, or null on any failure.
     */
    private byte[][] getUserCertificate() {
        ArrayList<byte[]> chain = new ArrayList<>();
        byte[][] encodings = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(mCurrentCertificate.getBytes());
            Certificate cert = factory.generateCertificate(in);
            in.close();
            chain.add(cert.getEncoded());
            encodings = chain.toArray(new byte[chain.size()][]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return encodings;
    }

    /**
     * Asks KeyChain for a private key with a null alias. KeyChain key lookups block, so this must
     * not run on the main thread.
     */
    private PrivateKey getUserKey() throws KeyChainException, InterruptedException {
        return KeyChain.getPrivateKey(getApplicationContext(), null);
    }

    /**
     * Status codes understood by updateStatus; any other value is only logged.
     */
    static final int STATE_CHILD_SA_UP = 1;
    static final int STATE_CHILD_SA_DOWN = 2;
    static final int STATE_AUTH_ERROR = 3;
    static final int STATE_PEER_AUTH_ERROR = 4;
    static final int STATE_LOOKUP_ERROR = 5;
    static final int STATE_UNREACHABLE_ERROR = 6;
    static final int STATE_GENERIC_ERROR = 7;

    /**
     * Remembers the previous network type, starting as mobile. It shows a toast when the active
     * network changes from mobile to Wi-Fi while the VPN is CONNECTED. With no active network, the
     * remembered type stays unchanged.
     */
    private class NetworkManagerReceiver extends BroadcastReceiver {
        private int preType = ConnectivityManager.TYPE_MOBILE;

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context);
            if (info != null) {
                int type = info.getType();
                if (preType == ConnectivityManager.TYPE_MOBILE
                        && type == ConnectivityManager.TYPE_WIFI) {
                    if (mService != null && mService.getState() == VpnStateService.State.CONNECTED) {
                        Toast.makeText(context, R.string.network_switch, Toast.LENGTH_LONG).show();
                    }
                }
                preType = info.getType();
            }
        }
    }

    /**
     * Read by BuilderAdapter.addRoute for the smart-route settings; set in onCreate.
     */
    private PreferenceStore tsUtil = null;

    /**
     * Records the addresses, routes and MTU the builder accepted so they can be replayed onto a
     * fresh Builder. DNS servers and search domains are not recorded.
     */
    public class BuilderCache {
        private class PrefixedAddress {
            public String mAddress;
            public int mPrefix;

            public PrefixedAddress(String address, int prefix) {
                mAddress = address;
                mPrefix = prefix;
            }
        }

        private final List mAddresses = new ArrayList();
        private final List mRoutes = new ArrayList();
        private int mMtu;

        public void addAddress(String address, int prefix) {
            mAddresses.add(new PrefixedAddress(address, prefix));
        }

        public void addRoute(String address, int prefix) {
            mRoutes.add(new PrefixedAddress(address, prefix));
        }

        public void setMtu(int mtu) {
            mMtu = mtu;
        }

        /**
         * Replays addresses first, then routes, then the stored MTU value.
         */
        public void applyData(Builder builder) {
            for (Object o : mAddresses) {
                PrefixedAddress pa = (PrefixedAddress) o;
                builder.addAddress(pa.mAddress, pa.mPrefix);
            }
            for (Object o : mRoutes) {
                PrefixedAddress pa = (PrefixedAddress) o;
                builder.addRoute(pa.mAddress, pa.mPrefix);
            }
            builder.setMtu(mMtu);
        }
    }

    /**
     * Wraps a VpnService.Builder for the native side. Each add or set method returns false instead
     * of throwing when the builder rejects a value, and only accepted values go into the cache.
     * All methods are synchronized on the adapter.
     */
    @SuppressWarnings("unused")
    public class BuilderAdapter {
        private final String mName;
        private Builder mBuilder;
        private BuilderCache mCache;
        private BuilderCache mEstablishedCache;
        private boolean routeInited = false;

        public BuilderAdapter(String name) {
            mName = name;
            mBuilder = createBuilder(mName);
            routeInited = false;
            mCache = new BuilderCache();
        }

        /**
         * Names the session and sets the configure intent, so the system VPN dialog can open
         * MainActivity.
         */
        private Builder createBuilder(String name) {
            Builder builder = new Builder();
            builder.setSession(mName);
            Context context = getApplicationContext();
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pending = PendingIntent.getActivity(context, /* request code */
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setConfigureIntent(pending);
            return builder;
        }

        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                mBuilder.addAddress(address, prefixLength);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            mCache.addAddress(address, prefixLength);
            return true;
        }

        public synchronized boolean addDnsServer(String address) {
            try {
                mBuilder.addDnsServer(address);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            // With smart routing enabled and active and a location not starting with "cn", the
            // requested route is ignored. Instead the stored route list is added once per builder,
            // and the method always returns true; stored routes the builder rejects are skipped.
            // Otherwise the requested route is added as given.
            if (tsUtil != null && tsUtil.isSmartRouteEnabled() && currentLocation != null && !currentLocation.startsWith("cn") && tsUtil.isSmartRouteActive()) {
                if (!routeInited) {
                    List<PreferenceStore.Route> routeList = tsUtil.getRoutes();
                    for (PreferenceStore.Route item : routeList) {
                        try {
                            mBuilder.addRoute(item.address, item.prefixLength);
                            mCache.addRoute(item.address, item.prefixLength);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                    routeInited = true;
                }
            } else {
                try {
                    mBuilder.addRoute(address, prefixLength);
                } catch (IllegalArgumentException ex) {
                    return false;
                }
                mCache.addRoute(address, prefixLength);
                return true;
            }

            return true;
        }

        public synchronized boolean addSearchDomain(String domain) {
            try {
                mBuilder.addSearchDomain(domain);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }

        public synchronized boolean setMtu(int mtu) {
            try {
                mBuilder.setMtu(mtu);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            mCache.setMtu(mtu);
            return true;
        }

        /**
         * Creates the TUN interface and returns its file descriptor number, detached so the caller
         * owns it, or -1 on failure. The builder and cache are then replaced so later calls start
         * clean, and the settings just used are kept in mEstablishedCache for establishNoDns.
         */
        public synchronized int establish() {
            ParcelFileDescriptor fd = null;
            try {
                fd = mBuilder.establish();
                if (fd == null) {
                    return -1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
            /* now that the TUN device is created we don't need to recreate the
             * builder, but we replace it so it can be used for other VPN
             * connections.
             */
            mBuilder = createBuilder(mName);
            // Reset so smart routes are added again to the fresh builder.
            routeInited = false;

            mEstablishedCache = mCache;
            mCache = new BuilderCache();
            return fd.detachFd();
        }

        /**
         * Rebuilds the interface on a new builder from the last established addresses, routes and
         * MTU, without DNS servers or search domains. Returns -1 if nothing was established yet or
         * if establishing fails.
         */
        public synchronized int establishNoDns() {
            if (mEstablishedCache != null) {
                ParcelFileDescriptor fd = null;

                try {
                    Builder builder = createBuilder(mName);
                    mEstablishedCache.applyData(builder);
                    fd = builder.establish();
                    if (fd == null) {
                        return -1;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return -1;
                }
                return fd.detachFd();
            }

            return -1;
        }
    }
}
