package za.co.cyrezo.android.data8ta.fragment;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;
import za.co.cyrezo.android.data8ta.vo.MsisdnDetailVO;

/** The rules that the screens rest on: which numbers a user may pick, the menu, amounts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String PROFILE = "{\"resultCode\":\"0\",\"myProfile\":{\"username\":\"a@b.c\",\"firstname\":\"A\",\"mySubscriptions\":["
            + "{\"friendlyName\":\"\",\"msisdn\":\"0820000001\",\"product\":\"Smart\",\"securityLevel\":\"1\"},"
            + "{\"friendlyName\":\"0820000002\",\"msisdn\":\"0820000002\",\"product\":\"Data SIM\",\"securityLevel\":\"0\"},"
            + "{\"friendlyName\":\"Home\",\"msisdn\":\"0820000003\",\"product\":\"Fibre\",\"securityLevel\":\"1\"}]}}";

    private static Data8ta main(int level, boolean loggedIn, String profile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Data8ta.class);
        intent.putExtra("onnetMsisdn", "0821234567");
        intent.putExtra("securityLevel", level);
        intent.putExtra("isLoggedIn", loggedIn);
        intent.putExtra("profile", profile);
        return Robolectric.buildActivity(Data8ta.class, intent).setup().get();
    }

    private static String names(ArrayAdapter<?> adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            sb.append(item instanceof MsisdnDetailVO ? ((MsisdnDetailVO) item).getMsisdn() + ":" + ((MsisdnDetailVO) item).getSecurityLevel() : item).append(',');
        }
        return sb.toString();
    }

    @Test
    public void numbersOfferedFollowLoginAndSecurityLevel() throws Exception {
        Data8ta unprotected = main(0, false, null);
        assertEquals("0821234567,", names(AuthenticationHelper.getMsisdnStringList(unprotected)));
        assertEquals("0821234567:0,", names(AuthenticationHelper.getMsisdnObjList(unprotected)));

        Data8ta undefined = main(-1, false, null);
        assertEquals(0, AuthenticationHelper.getMsisdnStringList(undefined).getCount());
        assertEquals(0, AuthenticationHelper.getMsisdnObjList(undefined).getCount());

        Data8ta protectedNoLogin = main(1, false, null);
        try {
            AuthenticationHelper.getMsisdnStringList(protectedNoLogin);
            fail();
        } catch (Exceptions.LoginRequiredException expected) {
        }
        try {
            AuthenticationHelper.getMsisdnObjList(protectedNoLogin);
            fail();
        } catch (Exceptions.LoginRequiredException expected) {
        }

        Data8ta signedIn = main(0, true, PROFILE);
        assertEquals("Smart - 0820000001,Data SIM - 0820000002,Home - 0820000003,", names(AuthenticationHelper.getMsisdnStringList(signedIn)));
        assertEquals("0820000001:1,0820000002:0,0820000003:1,", names(AuthenticationHelper.getMsisdnObjList(signedIn)));
    }

    @Test
    public void menusAreFilteredSortedAndPlaced() throws Exception {
        ArrayList<MenuItemWrapper> menus = AuthenticationHelper.generateMenus("{\"errorCode\":\"0\",\"menuItems\":["
                + "{\"title\":\"C\",\"value\":\"http://x/c\",\"itemOrder\":3,\"protectionState\":0},"
                + "{\"title\":\"Hidden\",\"value\":\"^Unknown\",\"itemOrder\":1,\"protectionState\":0},"
                + "{\"title\":\"A\",\"value\":\"^ViewBalancesController\",\"itemOrder\":1,\"protectionState\":1}]}");
        assertEquals(2, menus.size());
        assertEquals("A", menus.get(0).getTitle());
        assertTrue(menus.get(0).isProtected());
        assertEquals(0, menus.get(0).getPosition());
        assertEquals("C", menus.get(1).getTitle());
        assertEquals(1, menus.get(1).getPosition());
        try {
            AuthenticationHelper.generateMenus("{\"errorCode\":\"1\"}");
            fail();
        } catch (Exceptions.TechnicalException expected) {
        }
    }

    @Test
    public void balancesShowRandsWithTwoDecimals() {
        assertEquals("R12.50", BalancesFragment.formatBalance("12.5"));
        assertEquals("R0.00", BalancesFragment.formatBalance("0"));
        assertEquals("R1234.57", BalancesFragment.formatBalance("1234.567"));
    }
}
