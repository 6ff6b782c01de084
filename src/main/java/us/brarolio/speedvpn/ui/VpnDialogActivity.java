/*
 * Reads the notification action from the launch intent. It then either requests VPN permission
 * under request code 103 or, when permission is already held, performs the action at once; every
 * path ends in finish(). handleNotifyAction always starts VpnStateService first, then sends
 * CharonVpnService a connect or reconnect request.
 */
package us.brarolio.speedvpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import uc.vpn.pro.R;

import us.brarolio.speedvpn.logic.CharonVpnService;
import us.brarolio.speedvpn.logic.VpnStateService;

/**
 * Asks for the VPN permission if needed, then carries out the notification
 * action this activity was started for.
 */

public class VpnDialogActivity extends Activity
{

	private String notifyAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vpn_dialog);

		Intent intent = this.getIntent();
		if (intent ==  null) {
			finish();
			return;
		}

		try {
			notifyAction = intent.getStringExtra("NOTIFY_ACTION_KEY");
			Intent prepareIntent = VpnService.prepare(this);
			if (prepareIntent != null) {
				startActivityForResult(prepareIntent, 103);
			} else {
				handleNotifyAction();
				finish();
			}
		} catch (Exception e) {
			// Errors from reading the intent or preparing the VPN are only logged before the
			// activity closes.
			e.printStackTrace();
			finish();
		}
	}

	private void handleNotifyAction() {
		startService(new Intent(this, VpnStateService.class));

		// A null or unrecognised action only starts VpnStateService.
		if ("NOTIFY_ACTION_CONNECT_BTN".equals(notifyAction)) {
			Intent intent = new Intent(this, CharonVpnService.class);
			intent.putExtra("KEY_LOCATION", "all");
			intent.putExtra("KEY_CONNECT_OR_DISCONNECT", true);
			startService(intent);
		} else if ("NOTIFY_ACTION_CONNECT_ICON".equals(notifyAction)) {
			Toast.makeText(this, R.string.vpn_reconnect_msg, Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(this, CharonVpnService.class);
			intent.putExtra("KEY_RECONNECT", true);
			startService(intent);
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
			handleNotifyAction();
		}
		// Any other result, including a denied permission, closes the activity without acting.
		finish();
	}
	
}
