/*
 * Robolectric tests that run the main activity against a local platform server and check signing
 * in and out, balances, bundles and the protection switch for each number. Each test calls start()
 * first, which fills the shared platform, controller and main fields, and stopPlatform runs after
 * every test and relies on platform being set. Sign-in goes through logIn, which drives the login
 * screen's WebView by hand. Tests that recreate the activity must re-read main from the
 * controller.
 */
package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.asynctask.GetEligibleBundlesAsyncTask;
import za.co.cyrezo.android.data8ta.fragment.BalancesFragment;
import za.co.cyrezo.android.data8ta.fragment.LoginFragment;
import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;
import za.co.cyrezo.android.data8ta.fragment.SettingsFragment;
import za.co.cyrezo.android.data8ta.vo.MsisdnDetailVO;

/** Balances when signed in, signing in and out, and the security of the account's numbers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Loopback address of the local platform's profile service. logIn expects the login WebView to
     * end on it, and the logout test expects its cookies to be gone.
     */
    private static final String PROFILE_URL = "http://127.0.0.1:18080/platform/protected/getMyProfile";
    private PlatformServer platform;
    private ActivityController<Data8ta> controller;
    private Data8ta main;

    /**
     * Must be the first call in each test, because stopPlatform dereferences platform, which stays
     * null until here.
     */
    private void start() throws Exception {
        platform = Host.startPlatform(null, null);
        controller = Host.startMainController();
        main = controller.get();
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /**
     * Looked up on every call, so after navigation or recreation it returns whichever fragment now
     * fills the content container.
     */
    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Runs create and then prepare on a fresh menu, so item visibility and titles reflect the
     * current sign-in state without showing any UI.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Login, the platform's sign-in page in the login screen, and the page finishing on the profile. */
    private String logIn() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_login);
        Host.waitUntil(() -> content() instanceof LoginFragment);
        // The returned cookie is used later to ask the platform whether that session is still
        // live.
        String cookie = Host.signIn("thabo@example.com", "secret1");
        WebView webView = (WebView) content().getView().findViewById(R.id.webview_login);
        assertEquals(PROFILE_URL, shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself; that call
        // is what lets the app act on the profile page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PROFILE_URL);
        // Waits on both the login flag and a loaded profile, since later steps need the profile as
        // well.
        Host.waitUntil(() -> main.isLoggedIn() && main.getProfile() != null);
        return cookie;
    }

    @Test
    public void loginShowsLogoutAndGreeting() throws Exception {
        start();
        // Before sign-in the greeting shows a first and last name; after sign-in the test expects
        // the first name alone.
        assertEquals("Hi, Thabo Mokoena", optionsMenu().findItem(R.id.action_username).getTitle().toString());
        logIn();
        // Runs pending main-looper work so the screen change after login is committed before
        // content() is read.
        Host.idle();
        assertFalse(content() instanceof LoginFragment);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.action_logout).isVisible());
        assertFalse(menu.findItem(R.id.action_login).isVisible());
        assertEquals("Hi, Thabo", menu.findItem(R.id.action_username).getTitle().toString());
    }

    @Test
    public void logoutEndsPlatformSessionAndClearsCookies() throws Exception {
        start();
        String cookie = logIn();
        // A JSON answer to the profile request with this cookie is the sign that the platform
        // session is live; after logout the answer must no longer be JSON.
        assertTrue(Host.profileType(cookie).startsWith("application/json"));
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // The progress dialog is checked right after the click, before any waiting, and it must
        // not be cancelable while logout runs.
        assertEquals("Please Wait... Logging off...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        Host.waitUntil(() -> !main.isLoggedIn());
        assertFalse(Host.profileType(cookie).startsWith("application/json"));
        assertNull(CookieManager.getInstance().getCookie(PROFILE_URL));
        assertTrue(optionsMenu().findItem(R.id.action_login).isVisible());

        cookie = logIn();
        // Pausing and stopping the activity while signed in must also end the platform session.
        controller.pause().stop();
        // The lambda needs an effectively final variable and cookie has been reassigned, so its
        // value is copied into signedIn.
        String signedIn = cookie;
        Host.waitUntil(() -> !Host.profileType(signedIn).startsWith("application/json"));
    }

    @Test
    public void balancesOfChosenNumberWhenSignedIn() throws Exception {
        start();
        logIn();
        main.onMenuItemSelected(main.getMenuItem("^ViewBalances"));
        Host.idle();
        Spinner numbers = (Spinner) content().getView().findViewById(R.id.list_msisdn);
        assertEquals("My phone - 0821234567", numbers.getItemAtPosition(0).toString());
        assertEquals("Data SIM - 0827654321", numbers.getItemAtPosition(1).toString());
        // Choosing the second number starts a new load. The wait is on the shown number because
        // the balance arrives asynchronously.
        numbers.setSelection(1);
        final TextView number = (TextView) content().getView().findViewById(R.id.balances_number);
        Host.waitUntil(() -> number.getText().toString().equals("0827654321"));
        assertEquals("R 5.00", ((TextView) content().getView().findViewById(R.id.balances_balance)).getText().toString());
        // A number without bundles still shows its balance, together with this toast.
        assertEquals("You have no bundles at the moment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bundlesOfSignedInAccount() throws Exception {
        start();
        logIn();
        main.onMenuItemSelected(main.getMenuItem("^PurchaseBundle"));
        Host.idle();
        final ExpandableListView list = (ExpandableListView) content().getView().findViewById(R.id.bundle_purchase_list);
        Host.waitUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());

        // without a place in the profile's list: the account's first number
        String before = main.getMsisdnDetailsJSON();
        new GetEligibleBundlesAsyncTask().execute(main);
        Host.waitUntil(() -> main.getMsisdnDetailsJSON() != before);
        assertTrue(main.getMsisdnDetailsJSON().contains("\"resultCode\":\"0\""));
    }

    @Test
    public void securityChangeAtLevelZeroLoggedOutOpensRegistration() throws Exception {
        start();
        main.onMenuItemSelected(main.getMenuItem("^ManageSecurity"));
        Host.idle();
        TableLayout table = (TableLayout) content().getView().findViewById(R.id.security_table);
        // Signed out, the table has one row; signed in, a later test expects two.
        assertEquals(1, table.getChildCount());
        assertEquals("false", ((TextView) content().getView().findViewById(R.id.roaming)).getText().toString());
        // The Wi-Fi state depends on the machine running the test, so either value is accepted.
        assertTrue(((TextView) content().getView().findViewById(R.id.wifi_connected)).getText().toString().matches("true|false"));
        Switch protect = (Switch) ((TableRow) table.getChildAt(0)).getChildAt(1);
        assertFalse(protect.isChecked());
        // At security level zero while signed out, switching protection on leads to registration,
        // not to a confirmation.
        protect.setChecked(true);
        Host.idle();
        assertTrue(content() instanceof RegisterUserFragment);

        // the one-time password dialog survives recreation
        ((TextView) main.findViewById(R.id.email_address)).setText("thabo2@example.com");
        main.findViewById(R.id.button_submit).performClick();
        // The dialog fragment is added asynchronously after submit, so the test waits for it
        // before recreating.
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("fragmentOtp") != null);
        controller.recreate();
        // recreate builds a new activity instance, so main must be fetched again or later lookups
        // would reach the destroyed one.
        main = controller.get();
        Host.idle();
        // After recreation, the form's number field still reads the account's first number.
        assertEquals("0821234567", ((TextView) main.findViewById(R.id.msisdn)).getText().toString());
        Dialog otp = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragmentOtp")).getDialog();
        ((TextView) otp.findViewById(R.id.text_otp)).setText(platform.lastOtp("thabo2@example.com"));
        otp.findViewById(R.id.button_submit).performClick();
        Host.waitUntil(() -> main.findViewById(R.id.tablerow_name).getVisibility() == View.VISIBLE);
    }

    /**
     * Looked up afresh each time, so it sees the current row even after the table is refilled or
     * the activity is recreated.
     */
    private Switch firstSwitch() {
        return (Switch) ((TableRow) ((TableLayout) content().getView().findViewById(R.id.security_table)).getChildAt(0)).getChildAt(1);
    }

    @Test
    public void securityChangeWhenSignedInConfirmsAndUpdatesPlatform() throws Exception {
        start();
        logIn();
        main.onMenuItemSelected(main.getMenuItem("^ManageSecurity"));
        Host.idle();
        TableLayout table = (TableLayout) content().getView().findViewById(R.id.security_table);
        // Signed in, both of the account's numbers get a row, and the second is already protected.
        assertEquals(2, table.getChildCount());
        assertEquals("My phone - 0821234567", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
        Switch protect = (Switch) ((TableRow) table.getChildAt(0)).getChildAt(1);
        assertTrue(((Switch) ((TableRow) table.getChildAt(1)).getChildAt(1)).isChecked());

        protect.setChecked(true);
        Host.idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirm")).getDialog();
        assertEquals("Change account status", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(protect.isChecked());

        protect.setChecked(true);
        Host.idle();
        confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirm")).getDialog();
        // Confirming sends the change, and success shows in the toast, on the platform and in the
        // activity's own level.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "Status updated for 0821234567".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, platform.level("0821234567"));
        assertEquals(1, main.getSecurityLevel());

        // the question survives recreation
        Host.waitUntil(() -> ((MsisdnDetailVO) firstSwitch().getTag()).getSecurityLevel() == 1);
        firstSwitch().setChecked(false);
        Host.idle();
        controller.recreate();
        main = controller.get();
        Host.idle();
        confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirm")).getDialog();
        assertEquals("Are you sure you want to unprotect this account?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("confirm"));
    }
}
