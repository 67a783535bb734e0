/*
 * Drives the launcher activity for a seeded number whose security level starts undefined; each
 * test first waits for the welcome screen. Helpers type into and click the launcher's views,
 * idling after each click, and capture the next started activity as the main activity's intent.
 * Protecting the number runs through the registration fragment: the email is verified with the
 * one-time password read back from the platform, after which a new-user or existing-account form
 * appears depending on the email. Each path is judged by the platform's stored level for the
 * number and by the securityLevel extra handed to the main activity.
 */
package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.AuthenticationActivity;
import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;
import za.co.cyrezo.android.data8ta.fragment.WelcomeFragment;

/** A device whose security level is undefined, from the welcome screen on. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * The refusal test expects platform.level to stay at -1 while this number is unprotected and
     * undefined.
     */
    private static final String NUMBER = "0831112222";
    private PlatformServer platform;
    private AuthenticationActivity activity;

    @Before
    public void startAtWelcome() throws Exception {
        platform = Host.startPlatform(NUMBER, null);
        activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        Host.waitUntil(() -> content() instanceof WelcomeFragment);
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles so the click's fragment changes and toasts are applied before the caller checks
        // them.
        Host.idle();
    }

    private Intent mainStarted() throws Exception {
        final Intent[] next = new Intent[1];
        // Blocks until the launcher starts another activity, failing after waitUntil's time limit.
        Host.waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Takes the confirmation on its own so one test can pass a mismatched password.
     */
    private void fillRegisterForm(String passwordConfirmation) {
        type(R.id.name, "Lerato");
        type(R.id.surname, "Dlamini");
        type(R.id.id_number, "9002025009088");
        type(R.id.password, "pass123");
        type(R.id.password_confirm, passwordConfirmation);
        type(R.id.account_name, "My number");
    }

    private void assertMainStartedProtected() throws Exception {
        Intent main = mainStarted();
        assertEquals(1, platform.level(NUMBER));
        assertEquals(1, main.getIntExtra("securityLevel", -1));
    }

    /** Welcome's protect choice, the email verified with the one-time password the platform mailed. */
    private RegisterUserFragment verifyEmail(String email) throws Exception {
        // Submitting the welcome screen's default choice opens registration, whose button must
        // then read "Verify Email".
        click(R.id.button_submit);
        Host.waitUntil(() -> content() instanceof RegisterUserFragment);
        assertEquals("Verify Email", ((TextView) activity.findViewById(R.id.button_submit)).getText().toString());
        type(R.id.email_address, email);
        click(R.id.button_submit);
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fragmentOtp") != null);
        Dialog otp = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragmentOtp")).getDialog();
        ((TextView) otp.findViewById(R.id.text_otp)).setText(platform.lastOtp(email));
        // The code typed just above is the one the platform recorded as mailed to this address, so
        // verification succeeds.
        otp.findViewById(R.id.button_submit).performClick();
        return (RegisterUserFragment) content();
    }

    @Test
    public void undefinedLevelShowsWelcomeChoices() {
        Spinner choices = (Spinner) activity.findViewById(R.id.security_option);
        assertEquals(2, choices.getCount());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void leavingNumberUnprotectedOpensMainMenu() throws Exception {
        ((Spinner) activity.findViewById(R.id.security_option)).setSelection(1);
        // Choice 1 leaves the number unprotected, giving level 0, securityLevel 0 and a menus
        // extra for the main activity.
        Host.idle();
        click(R.id.button_submit);
        Intent main = mainStarted();
        assertEquals(0, platform.level(NUMBER));
        assertEquals(0, main.getIntExtra("securityLevel", -1));
        assertNotNull(main.getStringExtra("menus"));
    }

    @Test
    public void registrationProtectsNumberAndOpensMainMenu() throws Exception {
        verifyEmail("lerato@example.com");
        // A new email reveals the name row of the new-user form.
        Host.waitUntil(() -> activity.findViewById(R.id.tablerow_name).getVisibility() == View.VISIBLE);
        fillRegisterForm("pass123");
        ((CheckBox) activity.findViewById(R.id.terms)).setChecked(true);
        click(R.id.button_submit);
        assertMainStartedProtected();
    }

    @Test
    public void existingAccountIsAssociatedThroughExistingUserForm() throws Exception {
        verifyEmail("thabo@example.com");
        // An email the platform already knows shows the account-name row and hides the password
        // row, so only the ID number and the account name are filled in.
        Host.waitUntil(() -> activity.findViewById(R.id.tablerow_accountname).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.tablerow_password).getVisibility());
        type(R.id.id_number, "8001015009087");
        type(R.id.account_name, "Lerato's phone");
        click(R.id.button_submit);
        assertMainStartedProtected();
    }

    @Test
    public void registrationFormRefusesMistakes() throws Exception {
        click(R.id.button_submit);
        Host.waitUntil(() -> content() instanceof RegisterUserFragment);
        // With the email empty, the first check fails before anything is sent.
        click(R.id.button_submit);
        assertEquals("Email required", ShadowToast.getTextOfLatestToast());

        type(R.id.email_address, "lerato@example.com");
        click(R.id.button_submit);
        Host.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("fragmentOtp") != null);
        Dialog otp = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragmentOtp")).getDialog();
        // An empty code is refused without a server call. Next, a code sure to differ from the
        // mailed one is sent, "111111" if the mailed code is "000000" and "000000" otherwise, and
        // the platform rejects it.
        otp.findViewById(R.id.button_submit).performClick();
        assertEquals("Enter One Time Password", ShadowToast.getTextOfLatestToast());
        ((TextView) otp.findViewById(R.id.text_otp)).setText("000000".equals(platform.lastOtp("lerato@example.com")) ? "111111" : "000000");
        otp.findViewById(R.id.button_submit).performClick();
        Host.waitUntil(() -> "The One Time Password is not valid".equals(ShadowToast.getTextOfLatestToast()));

        ((TextView) otp.findViewById(R.id.text_otp)).setText(platform.lastOtp("lerato@example.com"));
        otp.findViewById(R.id.button_submit).performClick();
        Host.waitUntil(() -> activity.findViewById(R.id.tablerow_name).getVisibility() == View.VISIBLE);
        // The confirmation differs by one character, so the mismatch is caught first. With it
        // corrected, the unchecked terms box is caught next.
        fillRegisterForm("pass124");
        click(R.id.button_submit);
        assertEquals("Confirm Password does not match Password", ShadowToast.getTextOfLatestToast());
        type(R.id.password_confirm, "pass123");
        click(R.id.button_submit);
        assertEquals("Please accept the Terms and Conditions to Continue", ShadowToast.getTextOfLatestToast());
        // After both refusals nothing was saved, so the level is still -1.
        assertEquals(-1, platform.level(NUMBER));
    }
}
