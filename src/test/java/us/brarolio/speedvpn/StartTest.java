/*
 * A single test follows the start screen through loading, Continue and the main view. Loading
 * shows at launch, and Continue is still hidden at 5800 ms. By 6100 ms Continue is visible and
 * loading is gone, and tapping Continue shows the idle main view.
 */
package us.brarolio.speedvpn;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import host.Host;
import uc.vpn.pro.R;
import us.brarolio.speedvpn.ui.MainActivity;

public class StartTest extends AppTestBase {

    @Test
    public void loadingGivesWayToContinueThenMainView() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Host.launch(MainActivity.class, launcher);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        // At 5800 ms the Continue button has not appeared yet.
        Host.run(5800);
        assertEquals(View.GONE, activity.findViewById(R.id.continueWrapper).getVisibility());
        // After 300 ms more, 6100 ms in total, the loading view has given way to Continue.
        Host.run(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continueWrapper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        activity.findViewById(R.id.btnContinue).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainViewWrapper).getVisibility());
        assertEquals("Not connected", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals("Connect", ((TextView) activity.findViewById(R.id.btn_connect)).getText().toString());
    }
}
