package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.fragment.BalancesFragment;
import za.co.cyrezo.android.data8ta.fragment.LoginFragment;
import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;
import za.co.cyrezo.android.data8ta.fragment.SettingsFragment;

/** J8 (signed in), J11 to J13: signing in and out, and the security of the account's numbers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String PROFILE_URL = "http://127.0.0.1:18080/platform/protected/getMyProfile";
    private PlatformServer platform;
    private ActivityController<Data8ta> controller;
    private Data8ta main;

    private void start() throws Exception {
        platform = Host.startPlatform(null, null);
        controller = Robolectric.buildActivity(Data8ta.class, Host.launch()).setup();
        main = controller.get();
        Host.idle();
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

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
        String cookie = Host.signIn("thabo@example.com", "secret1");
        WebView webView = (WebView) content().getView().findViewById(R.id.webview_login);
        assertEquals(PROFILE_URL, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PROFILE_URL);
        Host.waitUntil(() -> main.isLoggedIn() && main.getProfile() != null);
        return cookie;
    }

    @Test
    public void loginShowsLogoutAndGreeting() throws Exception {
        start();
        assertEquals("Hi, Thabo Mokoena", optionsMenu().findItem(R.id.action_username).getTitle().toString());
        logIn();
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
        assertEquals("application/json", Host.profileType(cookie));
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertEquals("Please Wait... Logging off...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Host.waitUntil(() -> !main.isLoggedIn());
        assertNotEquals("application/json", Host.profileType(cookie));
        assertNull(CookieManager.getInstance().getCookie(PROFILE_URL));
        assertTrue(optionsMenu().findItem(R.id.action_login).isVisible());

        cookie = logIn();
        controller.pause().stop();
        String signedIn = cookie;
        Host.waitUntil(() -> !"application/json".equals(Host.profileType(signedIn)));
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
        numbers.setSelection(1);
        final TextView number = (TextView) content().getView().findViewById(R.id.balances_number);
        Host.waitUntil(() -> number.getText().toString().equals("0827654321"));
        assertEquals("R 5.00", ((TextView) content().getView().findViewById(R.id.balances_balance)).getText().toString());
        assertEquals("You have no bundles at the moment", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void securityChangeAtLevelZeroLoggedOutOpensRegistration() throws Exception {
        start();
        main.onMenuItemSelected(main.getMenuItem("^ManageSecurity"));
        Host.idle();
        TableLayout table = (TableLayout) content().getView().findViewById(R.id.security_table);
        assertEquals(1, table.getChildCount());
        assertEquals("false", ((TextView) content().getView().findViewById(R.id.roaming)).getText().toString());
        assertTrue(((TextView) content().getView().findViewById(R.id.wifi_connected)).getText().toString().matches("true|false"));
        Switch protect = (Switch) ((TableRow) table.getChildAt(0)).getChildAt(1);
        assertFalse(protect.isChecked());
        protect.setChecked(true);
        Host.idle();
        assertTrue(content() instanceof RegisterUserFragment);
    }

    @Test
    public void securityChangeWhenSignedInConfirmsAndUpdatesPlatform() throws Exception {
        start();
        logIn();
        main.onMenuItemSelected(main.getMenuItem("^ManageSecurity"));
        Host.idle();
        TableLayout table = (TableLayout) content().getView().findViewById(R.id.security_table);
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
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil(() -> "Status updated for 0821234567".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, platform.level("0821234567"));
        assertEquals(1, main.getSecurityLevel());
    }
}
