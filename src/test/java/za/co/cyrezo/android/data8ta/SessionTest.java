package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.AuthenticationActivity;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.fragment.BalancesFragment;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

/** Session expiry, recreation, and a platform that cannot be reached or fails. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private PlatformServer platform;

    @After
    public void stopPlatform() {
        if (platform != null) {
            platform.stop();
        }
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void expiredSessionRenewsOrAsksToAuthenticateAgain() throws Exception {
        platform = Host.startPlatform(null, null);
        ActivityController<Data8ta> controller = Host.startMainController();
        final Data8ta main = controller.get();
        platform.expireSessions();
        main.onMenuItemSelected(main.getMenuItem("^ViewBalances"));
        Host.idle();
        final Fragment balances = main.getSupportFragmentManager().findFragmentById(R.id.content);
        Host.waitUntil(() -> text(balances, R.id.balances_number).equals("0821234567"));

        platform.expireSessions();
        platform.setDevice("0831112222", true);
        main.onBackPressed();
        main.onMenuItemSelected(main.getMenuItem("^ViewBalances"));
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("confirm") != null);
        // recreated, the question stays
        controller.recreate();
        final Data8ta again = controller.get();
        Host.idle();
        AlertDialog expired = (AlertDialog) ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("confirm")).getDialog();
        assertEquals("Session Expired", shadowOf(expired).getTitle().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "0831112222".equals(again.getOnnetMsisdn()));
        assertEquals(-1, again.getSecurityLevel());
    }

    @Test
    public void getDetailRenewsExpiredSession() throws Exception {
        platform = Host.startPlatform(null, null);
        Data8ta main = Host.startMain();
        List<NameValuePair> balance = new ArrayList<NameValuePair>();
        balance.add(new BasicNameValuePair("msisdn", "0821234567"));
        // same identity: a new session, and the call repeated once
        String before = main.getSessionToken();
        platform.expireSessions();
        assertTrue(AuthenticationHelper.getDetail(main, main.getString(R.string.platform_url_getBalance), balance).contains("\"balance\":\"50.00\""));
        assertNotEquals(before, main.getSessionToken());

        // reg-ru-004: the repeated call carries the new session's sid
        List<NameValuePair> email = new ArrayList<NameValuePair>();
        email.add(new BasicNameValuePair("username", "thabo@example.com"));
        AuthenticationHelper.getDetail(main, main.getString(R.string.platform_url_sendRegistrationOTP), email);
        email.add(new BasicNameValuePair("otp", platform.lastOtp("thabo@example.com")));
        AuthenticationHelper.getDetail(main, main.getString(R.string.platform_url_verifyRegistrationOTP), email);
        email.add(new BasicNameValuePair("tc", "true"));
        email.add(new BasicNameValuePair("idType", "RSA ID"));
        email.add(new BasicNameValuePair("idNumber", "8001015009087"));
        String sid = main.getSessionToken();
        email.add(new BasicNameValuePair("sid", sid));
        platform.expireSessions();
        AuthenticationHelper.getDetail(main, main.getString(R.string.platform_url_registerUserAndAssociate), email);
        assertNotEquals(sid, email.get(email.size() - 1).getValue());
        assertEquals(main.getSessionToken(), email.get(email.size() - 1).getValue());

        // another identity: OldContextException
        platform.expireSessions();
        platform.setDevice("0831112222", true);
        try {
            AuthenticationHelper.getDetail(main, main.getString(R.string.platform_url_getBalance), balance);
            fail();
        } catch (Exceptions.OldContextException e) {
            assertTrue(e.getMessage().contains("You are currently connected on 0831112222"));
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void recreationKeepsStateAndScreen() throws Exception {
        platform = Host.startPlatform(null, null);
        ActivityController<Data8ta> controller = Host.startMainController();
        controller.get().onMenuItemSelected(controller.get().getMenuItem("^ViewBalances"));
        Host.waitUntil(() -> text(controller.get().getSupportFragmentManager().findFragmentById(R.id.content), R.id.balances_number).length() > 0);
        String details = controller.get().getMsisdnDetailsJSON();
        controller.recreate();
        Host.idle();
        Data8ta again = controller.get();
        assertEquals("0821234567", again.getOnnetMsisdn());
        assertEquals(0, again.getSecurityLevel());
        assertEquals(details, again.getMsisdnDetailsJSON());
        assertEquals(10, again.getMenuAdapter().getCount());
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.content) instanceof BalancesFragment);
    }

    @Test
    public void unreachablePlatformShowsCannotConnect() throws Exception {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogHelp") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogHelp")).getDialog().findViewById(R.id.dialog_text) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogHelp");
        assertTrue(((TextView) dialog.getDialog().findViewById(R.id.dialog_text)).getText().toString().startsWith("Cannot connect to the server."));
        dialog.getDialog().findViewById(R.id.generic_button_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failingPlatformShowsTechnicalErrorImage() throws Exception {
        platform = Host.startPlatform(null, null);
        platform.setMaintenance(true);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogHelp") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogHelp")).getDialog().findViewById(R.id.generic_image) != null);
    }
}
