/*
 * Robolectric test that calls AuthenticationHelper.getDetail against a local platform server and
 * checks how each result code surfaces: as a returned body, a BusinessException, a
 * LoginRequiredException or a TechnicalException. The server is started before and stopped after
 * the test.
 */
package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

/** getDetail's mapping of the platform's result codes. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationHelperTest {
    private PlatformServer platform;
    private Context context;

    @Before
    public void setUp() throws Exception {
        platform = Host.startPlatform("0827654321", null);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    /**
     * Builds name-value pairs from alternating keys and values. An odd count reads past the end:
     * three arguments reach kv[3] and throw ArrayIndexOutOfBoundsException.
     */
    private static List<NameValuePair> pairs(String... kv) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < kv.length; i += 2) {
            list.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        }
        return list;
    }

    @Test
    public void getDetailMapsResultCodes() throws Exception {
        // 0: the body
        String menus = AuthenticationHelper.getDetail(context, context.getString(R.string.platform_url_dynamicMenus), pairs("os", "android"));
        // The menus body must parse into ten entries, which shows that the raw body was returned
        // for result 0.
        assertEquals(10, AuthenticationHelper.generateMenus(menus).size());
        // 1: BusinessException with the platform's message
        try {
            AuthenticationHelper.getDetail(context, context.getString(R.string.platform_url_redeemVoucher),
                    pairs("msisdn", "0827654321", "voucher", "0000000000000000"));
            // fail() is reached only if getDetail returned normally. It throws AssertionError,
            // which the catch for BusinessException does not swallow.
            fail();
        } catch (Exceptions.BusinessException e) {
            assertEquals("Invalid voucher number", e.getMessage());
        }
        // 1 with PM1: the number is protected, sign-in is required
        AuthenticationHelper.bootstrap(context);
        try {
            AuthenticationHelper.getDetail(context, context.getString(R.string.platform_url_getBalance), pairs("msisdn", "0827654321"));
            fail();
        } catch (Exceptions.LoginRequiredException e) {
            assertEquals("This number is protected. Please log in", e.getMessage());
        }
        // -1: TechnicalException with the message
        try {
            // A path the platform does not know drives the -1 branch.
            AuthenticationHelper.getDetail(context, "http://127.0.0.1:18080/platform/public/noSuchService", pairs());
            fail();
        } catch (Exceptions.TechnicalException e) {
            assertEquals("Unknown service noSuchService", e.getMessage());
        }
    }
}
