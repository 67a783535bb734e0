package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.AuthenticationActivity;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PlatformServer platform;

    @After
    public void stopPlatform() {
        if (platform != null) {
            platform.stop();
        }
    }

    @Test
    public void splashShowsLoadingWithActionBarHidden() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertFalse(activity.getSupportActionBar().isShowing());
        // The first dialog shown; the start's tasks may already have replaced it.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading. Please wait...", shadowOf(dialog).getMessage());
    }

    @Test
    public void onNetStartOpensMenuInItemOrder() throws Exception {
        platform = Host.startPlatform(null, null);
        Data8ta main = Host.startMain();
        assertEquals("0821234567", main.getOnnetMsisdn());
        assertEquals(0, main.getSecurityLevel());
        ListView list = (ListView) main.findViewById(R.id.selector_list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(list.getAdapter().getItem(i)).append(',');
        }
        assertEquals("Promotions,My Balances,Buy Bundles,Redeem Voucher,Get Airtime,Store Locator,Content Portal,"
                + "Manage Security,Support,News,", titles.toString());
    }

    @Test
    public void offNetStartWarnsAndStillOpensMenu() throws Exception {
        platform = Host.startPlatform(null, false);
        Data8ta main = Host.startMain();
        assertEquals("Unable to authenticate Mobile SIM against Acme network", ShadowToast.getTextOfLatestToast());
        assertNull(main.getOnnetMsisdn());
        assertEquals(1, main.getSecurityLevel());
        assertEquals(10, ((ListView) main.findViewById(R.id.selector_list)).getAdapter().getCount());

        // a protected item opens the login screen, whose register button opens registration
        main.onMenuItemSelected(main.getMenuItem("^ViewBalances"));
        Host.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.register_content).getVisibility());
        main.findViewById(R.id.button_register).performClick();
        Host.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof RegisterUserFragment);
        assertEquals("Verify Email", ((TextView) main.findViewById(R.id.button_submit)).getText().toString());
    }
}
