/*
 * Each test starts the platform replacement as a given device and runs the launcher through to the
 * main activity. It keeps the controller so the activity can be recreated mid-test. Helpers tap
 * menu rows by title, read text views from the fragment in the content pane, and read the help
 * dialog's text, while background loads are awaited with Host.waitUntil. The tests cover menu
 * routing, the login gate, balances, a bundle purchase that survives recreation, and voucher
 * checks and redemption, comparing the platform's stored airtime after each step.
 */
package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.activity.MapsActivity;
import za.co.cyrezo.android.data8ta.fragment.AirtimeFragment;
import za.co.cyrezo.android.data8ta.fragment.BalancesFragment;
import za.co.cyrezo.android.data8ta.fragment.BundlesFragment;
import za.co.cyrezo.android.data8ta.fragment.ContentPortalFragment;
import za.co.cyrezo.android.data8ta.fragment.LoginFragment;
import za.co.cyrezo.android.data8ta.fragment.PromotionFragment;
import za.co.cyrezo.android.data8ta.fragment.SettingsFragment;
import za.co.cyrezo.android.data8ta.fragment.SupportFragment;
import za.co.cyrezo.android.data8ta.fragment.VouchersFragment;
import za.co.cyrezo.android.data8ta.fragment.WebFragment;

/** The main activity's menu and its account screens, on an unprotected on-net number. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private PlatformServer platform;
    /**
     * Kept so a test can recreate the activity. The old instance is destroyed by that, so main
     * must then be read from the controller again.
     */
    private ActivityController<Data8ta> controller;
    private Data8ta main;

    @After
    public void stopPlatform() {
        platform.stop();
    }

    private void start(String device) throws Exception {
        // With a null device, every test below expects the number 0821234567 on screen and on the
        // platform.
        platform = Host.startPlatform(device, null);
        controller = Host.startMainController();
        main = controller.get();
    }

    /**
     * The fragment currently in the content pane, which changes with each menu tap and each back
     * press.
     */
    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Taps the menu row with this title. */
    private void select(String title) {
        ListView list = (ListView) main.findViewById(R.id.selector_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // Matches the adapter item's toString exactly. It idles after the click so the
                // fragment transaction has committed before the caller inspects content().
                shadowOf(list).performItemClick(i);
                Host.idle();
                return;
            }
        }
        // Fails rather than returning quietly, so a renamed menu title shows up as a missing item
        // instead of a wrong screen.
        throw new AssertionError("no menu item " + title);
    }

    private String text(int id) {
        // Throws if the content fragment has no view or lacks that id, so inside waitUntil it is
        // only usable once the right screen is showing.
        return ((TextView) content().getView().findViewById(id)).getText().toString();
    }

    private String dialogText() {
        // Success and error messages from the screens below both land in the dialog tagged
        // "dialogHelp".
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogHelp");
        return ((TextView) dialog.getDialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        start(null);
        Object[][] routes = {{"Promotions", PromotionFragment.class}, {"My Balances", BalancesFragment.class},
                {"Buy Bundles", BundlesFragment.class}, {"Redeem Voucher", VouchersFragment.class},
                {"Get Airtime", AirtimeFragment.class}, {"Content Portal", ContentPortalFragment.class},
                {"Manage Security", SettingsFragment.class}, {"Support", SupportFragment.class}, {"News", WebFragment.class}};
        // After each screen, back returns to the menu so the next title can be tapped from a known
        // state.
        for (Object[] route : routes) {
            select((String) route[0]);
            assertEquals(route[0].toString(), route[1], content().getClass());
            if (route[1] == WebFragment.class) {
                // Only the news row is checked for its URL argument, which points at the loopback
                // platform.
                assertEquals("http://127.0.0.1:18080/platform/web/news", content().getArguments().getString("url"));
            }
            main.onBackPressed();
            Host.idle();
        }
        select("Store Locator");
        // Store Locator starts MapsActivity instead of swapping a fragment into the content pane.
        assertEquals(MapsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void protectedItemAtLevelOneNeedsLogin() throws Exception {
        // Started as this seeded device instead of the default, My Balances shows the login screen
        // rather than the balances.
        start("0827654321");
        select("My Balances");
        assertTrue(content() instanceof LoginFragment);
    }

    @Test
    public void balancesOfOnNetNumberWithoutLogin() throws Exception {
        start(null);
        select("My Balances");
        // Balances load in the background. The name field filling up marks the load as done, so
        // the other fields are read without waiting.
        Host.waitUntil(() -> text(R.id.balances_name).length() > 0);
        assertEquals("Thabo Mokoena", text(R.id.balances_name));
        assertEquals("0821234567", text(R.id.balances_number));
        assertEquals("Smart 100", text(R.id.balances_rate_plan));
        assertEquals("Airtime", text(R.id.balances_wallet1_label));
        assertEquals("R50.00", text(R.id.balances_wallet1_value));
        assertTrue(text(R.id.balances_wallet1_info).startsWith("Expires on "));
        assertEquals("R7.50", text(R.id.balances_wallet2_value));
        assertEquals(2, ((ListView) content().getView().findViewById(R.id.bundle_balances_list)).getAdapter().getCount());
    }

    @Test
    public void bundlePurchaseTakesAirtimeAndAddsResource() throws Exception {
        start(null);
        select("Buy Bundles");
        final ExpandableListView list = (ExpandableListView) content().getView().findViewById(R.id.bundle_purchase_list);
        Host.waitUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
        // Group 1 is expanded so its first child has a position in the flat list to click. That
        // child is the R15 "100 SMS" bundle named in the confirmation.
        list.expandGroup(1);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Host.idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirm")).getDialog();
        assertTrue(shadowOf(confirm).getMessage().toString()
                .endsWith("Confirm Purchasing bundle \"100 SMS\" for R15 for the number 0821234567?"));
        // recreated, the screen and its question stay
        controller.recreate();
        // The confirm dialog fragment is restored with its message on the new instance, so both
        // main and the dialog are fetched again.
        main = controller.get();
        Host.idle();
        assertTrue(content() instanceof BundlesFragment);
        confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirm")).getDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("for the number 0821234567?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A third free resource on the platform signals that the purchase went through. Airtime
        // then reads R50 - R15 = R35.
        Host.waitUntil(() -> platform.freeResourceCount("0821234567") == 3);
        assertEquals(35.0, platform.airtime("0821234567"), 0.001);

        // The list view is looked up again and its adapter awaited before the second purchase.
        final ExpandableListView again = (ExpandableListView) content().getView().findViewById(R.id.bundle_purchase_list);
        Host.waitUntil(() -> again.getExpandableListAdapter() != null);
        again.expandGroup(0);
        // Group 0, child 1 is the R99 1GB bundle, which costs more than the R35 left, so the
        // platform refuses it and airtime stays at 35.
        again.performItemClick(null, again.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        Host.idle();
        confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirm")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for both the dialog fragment and its text view, since the fragment can exist
        // before its dialog content is inflated.
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialogHelp") != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogHelp")).getDialog().findViewById(R.id.dialog_text) != null);
        assertEquals("Insufficient airtime to buy 1GB Data (R99)", dialogText());
        assertEquals(35.0, platform.airtime("0821234567"), 0.001);
    }

    @Test
    public void voucherRedeemedOnceAfterChecks() throws Exception {
        start(null);
        select("Redeem Voucher");
        assertEquals("0821234567", text(R.id.mobile_number));
        TextView number = (TextView) content().getView().findViewById(R.id.mobile_number);
        TextView voucher = (TextView) content().getView().findViewById(R.id.name);
        View redeem = content().getView().findViewById(R.id.redeem_voucher_button);
        number.setText("821234567");
        // Nine digits with no leading zero fails the first check, and eight digits fails the
        // length rule of 10 or 14. A 15-digit voucher then fails the 16-digit rule. These toasts
        // appear without a server call, so no wait is needed.
        redeem.performClick();
        assertEquals("Mobile Number start with a zero (0)", ShadowToast.getTextOfLatestToast());
        number.setText("08212345");
        redeem.performClick();
        assertEquals("Mobile Number must be 10 or 14 digits", ShadowToast.getTextOfLatestToast());
        number.setText("0821234567");
        voucher.setText("123456789012345");
        redeem.performClick();
        assertEquals("Voucher Number must be 16 digits", ShadowToast.getTextOfLatestToast());

        voucher.setText("1234567890123456");
        redeem.performClick();
        // A cleared voucher field marks success, after which the platform holds 60 in airtime.
        Host.waitUntil(() -> voucher.getText().length() == 0);
        assertEquals(main.getString(R.string.voucher_success), dialogText());
        assertEquals(60.0, platform.airtime("0821234567"), 0.001);

        voucher.setText("1234567890123456");
        // The same voucher again is refused by the platform, and airtime stays at 60.
        redeem.performClick();
        Host.waitUntil(() -> dialogText().equals("This voucher has already been redeemed"));
        assertEquals(60.0, platform.airtime("0821234567"), 0.001);
    }
}
