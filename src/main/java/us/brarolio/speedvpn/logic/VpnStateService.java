/*
 * Keeps the VPN connection state, passes changes to a bound listener and mirrors them in a status
 * notification. Changes arrive through startConnection, setState, setError and setImcState, each
 * posted as a Callable to one Handler, so they apply in posting order. Only a change that returns
 * true notifies listeners and redraws the notification. The notification buttons send a
 * package-local broadcast, which the receiver from onCreate routes to notifyIconClick or
 * notifyBtnClick. These start CharonVpnService directly, or through VpnDialogActivity while VPN
 * permission is still needed.
 */
package us.brarolio.speedvpn.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import uc.vpn.pro.R;

import us.brarolio.speedvpn.data.VpnProfile;
import us.brarolio.speedvpn.logic.imc.ImcState;
import us.brarolio.speedvpn.logic.imc.RemediationInstruction;
import us.brarolio.speedvpn.model.AppState;
import us.brarolio.speedvpn.ui.MainActivity;
import us.brarolio.speedvpn.ui.VpnDialogActivity;

public class VpnStateService extends Service {

	/**
	 * Two IDs let the connected notification be non-dismissable while the others stay clearable;
	 * showNotification cancels the other ID each time, so only one is shown.
	 */
	private static final int NOTIFICATION_ID_NO_CLEAR = 3051;
	private static final int NOTIFICATION_ID_CAN_CLEAR = 3052;

	/**
	 * Holds at most one listener, because registerListener clears it first; it is iterated on the
	 * handler's thread when a change is applied.
	 */
	private final List mListeners = new ArrayList();
    /**
     * Created in onCreate, which runs on the main thread, so every posted change and instruction
     * runs there in posting order.
     */
    private Handler mHandler;
    private final IBinder mBinder = new LocalBinder();
	private AppState config;

    /**
     * Increased by one on each startConnection and never reset while the service lives.
     */
    private long mConnectionID = 0;

    private VpnProfile mProfile;

    public static final String NOTIFY_ACTION_CONNECT_ICON = "NOTIFY_ACTION_CONNECT_ICON";
    public static final String NOTIFY_ACTION_CONNECT_BTN = "NOTIFY_ACTION_CONNECT_BTN";
    public static final String NOTIFY_ACTION_KEY = "NOTIFY_ACTION_KEY";
    /**
     * Built from the package name in onCreate; the receiver filter and getActionIntent both need
     * it, so no notification should be built before onCreate.
     */
    private static String NOTIFY_BROADCAST;

    public static String INIT_SHOW_NOTIFY = "INIT_SHOW_NOTIFY";
    
    /**
     * VPN state.
     */
    public static enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public static enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR,
        ACQUIRE_FAIL,
    }
    
    public static interface VpnStateListener {
        public void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private State mState = State.DISABLED;

    private ErrorState mError = ErrorState.NO_ERROR;

    private ImcState mImcState = ImcState.UNKNOWN;

    /**
     * Filled by addRemediationInstruction and cleared by startConnection or setImcState(UNKNOWN),
     * all on the handler's thread.
     */
    private final LinkedList mRemediationInstructions = new LinkedList();


	@Override
	public void onCreate() {
        // Must be set before the receiver below is registered, since it is that filter's only
        // action.
        NOTIFY_BROADCAST = getPackageName() + ".notify_me";
		
		mHandler = new Handler();
		config = AppState.getInstance(this);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any other value, including a missing extra, is handled as the connect/disconnect
				// button.
				if (NOTIFY_ACTION_CONNECT_ICON.equals(intent.getStringExtra(NOTIFY_ACTION_KEY))) {
					notifyIconClick();
				} else {
					notifyBtnClick();
				}
			}
		}, new IntentFilter(NOTIFY_BROADCAST));
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null && intent.getBooleanExtra(INIT_SHOW_NOTIFY, false)){
            showNotification();
        }

        // The system will not recreate this service by itself after killing it.
        return START_NOT_STICKY;
    }

    private void notifyIconClick() {
        // VpnService.prepare returns null once VPN permission is granted; otherwise it returns a
        // consent intent, and the start request goes through VpnDialogActivity instead.
        Intent vpnPrepareIntent = VpnService.prepare(this);
        Context context = getApplicationContext();
        // Prepare the intent with the appropriate flags
        Intent intent = new Intent(context, CharonVpnService.class);
        intent.putExtra("KEY_RECONNECT", true);

        // Either start the service directly or ask for VPN permission first.
        if (vpnPrepareIntent == null) {
            context.startService(intent);
        } else {
            startVpnDialog(context, intent, NOTIFY_ACTION_CONNECT_ICON);
        }
    }

    private void notifyBtnClick() {
        // Acts as a toggle: CONNECTED disconnects, while every other state, including CONNECTING
        // and DISCONNECTING, starts a connection to the saved location.
        if(mState == State.CONNECTED) {
            disconnect();
        }else{
            Intent vpnPrepareIntent = VpnService.prepare(this);
            Context context = getApplicationContext();
            // Prepare the intent with the appropriate flags
            Intent intent = new Intent(context, CharonVpnService.class);
            intent.putExtra("KEY_LOCATION", config.getLocation());

            // Either start the service directly or ask for VPN permission first.
            if (vpnPrepareIntent == null) {
                context.startService(intent);
            } else {
                startVpnDialog(context, intent, NOTIFY_ACTION_CONNECT_BTN);
            }
        }
    }

    private void startVpnDialog(Context context,Intent vpnIntent, String action) {
        final Intent intent = new Intent(context,VpnDialogActivity.class);
        intent.putExtra("vpn_intent",vpnIntent);
        intent.putExtra(NOTIFY_ACTION_KEY, action);
        // Required because the activity is started from a service, which has no task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        // Clearing first means a second registration replaces the first listener.
        mListeners.clear();
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public long getConnectionID() {
        return mConnectionID;
    }

    public State getState() {
        return mState;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public ImcState getImcState() {
        return mImcState;
    }

    public List getRemediationInstructions() {
        // Read-only view of the live list, not a copy, so it changes as later posted updates run.
        return Collections.unmodifiableList(mRemediationInstructions);
    }

    public void disconnect() {
        Context context = getApplicationContext();
        // Starts the service with neither KEY_LOCATION nor KEY_RECONNECT, unlike the two connect
        // paths.
        Intent intent = new Intent(context, CharonVpnService.class);
        context.startService(intent);
    }

    /**
     * Runs the Callable atomically on this services handler and notifies all
     * listeners if true was returned.
     */
    private void notifyListeners(final Callable change) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A false result, meaning nothing changed, skips both the listeners and the
                    // notification redraw. An exception from the Callable or a listener is
                    // printed, and the remaining listeners and the redraw for that change are
                    // skipped.
                    if ((Boolean) change.call()) {
                        Iterator iterator = mListeners.iterator();
                        while (iterator.hasNext()) {
                            VpnStateListener listener = (VpnStateListener)iterator.next();
                            listener.stateChanged();
                        }
                        showNotification();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
             }
        });
    }

    public void startConnection(final VpnProfile profile) {
        notifyListeners(new Callable() {
            @Override
            public Boolean call() {
                // Always returns true, so listeners hear of a new attempt even when the state was
                // already CONNECTING.
                mConnectionID++;
                mProfile = profile;
                mState = State.CONNECTING;
                mError = ErrorState.NO_ERROR;
                mImcState = ImcState.UNKNOWN;
                mRemediationInstructions.clear();
                return true;
            }
        });
    }

    public void setState(final State state) {
        notifyListeners(new Callable() {
            @Override
            public Boolean call() {
                // A CONNECTING update clears the error in turn with the other changes, so an error
                // posted before it cannot win, and a cleared error alone notifies too.
                boolean errorCleared = state == State.CONNECTING && mError != ErrorState.NO_ERROR;
                if (errorCleared) {
                    mError = ErrorState.NO_ERROR;
                }
                if (mState != state || errorCleared) {
                    mState = state;
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void setError(final ErrorState error) {
        notifyListeners(new Callable() {
            @Override
            public Boolean call() {
                // Leaves mState untouched; the notification shows error text for any non-NO_ERROR
                // value whatever the state.
                if (mError != error) {
                    mError = error;
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void setImcState(final ImcState state) {
        notifyListeners(new Callable() {
            @Override
            public Boolean call() {
                // UNKNOWN empties the instructions even when mImcState is already UNKNOWN, in
                // which case no notification follows.
                if (state == ImcState.UNKNOWN) {
                    mRemediationInstructions.clear();
                }
                if (mImcState != state) {
                    mImcState = state;
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void addRemediationInstruction(final RemediationInstruction instruction) {
        // Posted on the same handler, so it runs after any startConnection posted earlier and is
        // not wiped by its clear; it notifies no listener.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRemediationInstructions.add(instruction);
            }
        });
    }

    public void showNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setLargeIcon(getLargeIcon())
				.setColor(getResources().getColor(R.color.color_small_icon))
				.setSmallIcon(getSmallIcon())
				.setContentTitle(getNotificationTitle())
				.setContentText(getNotificationMsg());

        Intent intent = new Intent(this, MainActivity.class);
        // Clears activities above an existing MainActivity instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // The reconnect button sends the ICON action, so the receiver routes it to
        // notifyIconClick.
        builder.addAction(0, getString(R.string.btn_reconnect), getActionIntent(NOTIFY_ACTION_CONNECT_ICON));
        builder.addAction(0, getString(mState == State.CONNECTED ? R.string.btn_disconnect : R.string.btn_connect),
                getActionIntent(NOTIFY_ACTION_CONNECT_BTN));
		
		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if(mState == State.CONNECTED){
            notificationManager.cancel(NOTIFICATION_ID_CAN_CLEAR);
            // FLAG_NO_CLEAR keeps the connected notification from being removed by clear-all.
            notification.flags |=Notification.FLAG_NO_CLEAR;
            notificationManager.notify(NOTIFICATION_ID_NO_CLEAR, notification);
        }else{
            notificationManager.cancel(NOTIFICATION_ID_NO_CLEAR);
            notificationManager.notify(NOTIFICATION_ID_CAN_CLEAR, notification);
        }

	}

    private PendingIntent getActionIntent(String action) {
        Intent intent = new Intent(NOTIFY_BROADCAST).setPackage(getPackageName());
        intent.putExtra(NOTIFY_ACTION_KEY, action);
        // The action's hash is the request code, so the two buttons get separate PendingIntents.
        // With one shared code, FLAG_UPDATE_CURRENT would make both carry whichever action was set
        // last.
        return PendingIntent.getBroadcast(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private String getNotificationTitle(){
        String location = config.getLocationName();
        // Without a location name, the title is the app name alone; otherwise it is the app name,
        // a dash and the location.
        if(location == null){
            return getResources().getString(R.string.app_name);
        }
        return getResources().getString(R.string.app_name) + " - " + location;
    }

    private String getNotificationMsg(){
        Resources res = getResources();
        // An error takes precedence over the state, so CONNECTING with AUTH_FAILED still shows the
        // error text.
        if(mError != ErrorState.NO_ERROR){
            return res.getString(R.string.vpn_error);
        }else if(mState == State.CONNECTED){
            return res.getString(R.string.notify_connected);
        }else if(mState == State.CONNECTING){
            return res.getString(R.string.vpn_connecting);
        }else if(mState == State.DISCONNECTING){
            return res.getString(R.string.vpn_disconnecting);
        }else{
            return res.getString(R.string.notify_disconnected);
        }
    }

    private Bitmap getLargeIcon(){
        if(mState == State.CONNECTED) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.icon_app);
        }else if(mState == State.CONNECTING || mState == State.DISCONNECTING){
            return BitmapFactory.decodeResource(getResources(), R.drawable.icon_connecting);
        }else{
            return BitmapFactory.decodeResource(getResources(), R.drawable.icon_disconnected);
        }
    }

    private int getSmallIcon(){
        // API 21 and newer use the silhouette drawables; older releases reuse the same three icons
        // as the large icon.
        if (Build.VERSION.SDK_INT >= 21) {
            if(mState == State.CONNECTED) {
                return R.drawable.silhouette_connected;
            }else if(mState == State.CONNECTING || mState == State.DISCONNECTING){
                return R.drawable.silhouette_connecting;
            }else{
                return R.drawable.silhouette_disconnected;
            }
        }else{
            if(mState == State.CONNECTED) {
                return R.drawable.icon_app;
            }else if(mState == State.CONNECTING || mState == State.DISCONNECTING){
                return R.drawable.icon_connecting;
            }else{
                return R.drawable.icon_disconnected;
            }
        }
    }

}
