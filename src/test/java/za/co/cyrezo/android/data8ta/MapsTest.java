package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.activity.MapsActivity;
import za.co.cyrezo.android.data8ta.fragment.PromotionFragment;

/** J20 and J21: the store locator on a phone, and the tablet's two panes. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private PlatformServer platform;

    @Before
    public void startPlatform() throws Exception {
        platform = Host.startPlatform(null, null);
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** A fix in Rosebank, Johannesburg, from every provider. */
    private static void fix(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(-26.1460);
            location.setLongitude(28.0410);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    private static GoogleMap map(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String titles(GoogleMap map) {
        StringBuilder sb = new StringBuilder();
        for (MarkerOptions marker : map.getMarkers()) {
            sb.append(marker.getTitle()).append(',');
        }
        return sb.toString();
    }

    @Test
    public void phoneStoreLocatorMarksStoresNearFix() throws Exception {
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        final MapsActivity maps = controller.get();
        assertEquals(6f, map(maps).getCamera().position.zoom, 0f);
        fix(maps);
        Host.waitUntil(() -> !map(maps).getMarkers().isEmpty());
        assertEquals("Sandton City,Rosebank Mall,Carlton Centre,", titles(map(maps)));
        assertEquals("Shop 45, Rosebank Mall, Rosebank", map(maps).getMarkers().get(1).getSnippet());
        assertNotNull(map(maps).getCamera().bounds);
        assertEquals(-26.146f, maps.getPreferences(Context.MODE_PRIVATE).getFloat("lat", 0), 0.0001f);
        maps.onBackPressed();
        assertTrue(maps.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsMenuBesideContentAndMapInPane() throws Exception {
        final Data8ta main = Host.startMain();
        assertNotNull(main.findViewById(R.id.selector));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PromotionFragment);
        ListView list = (ListView) main.findViewById(R.id.selector_list);
        Host.waitUntil(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0)).getCurrentTextColor() == 0xFFFFFFFF);
        shadowOf(list).performItemClick(3);
        Host.idle();
        assertEquals("Redeem Voucher", ((TextView) list.getChildAt(3)).getText().toString());
        assertEquals(0xFFFFFFFF, ((TextView) list.getChildAt(3)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) list.getChildAt(0)).getCurrentTextColor());

        main.onMenuItemSelected(main.getMenuItem("^StoreLocator"));
        Host.idle();
        fix(main);
        Host.waitUntil(() -> !map(main).getMarkers().isEmpty());
        assertEquals("Sandton City,Rosebank Mall,Carlton Centre,", titles(map(main)));

        main.findViewById(R.id.google_maps_attribution).performClick();
        DialogFragment licence = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogHelp");
        assertTrue(((TextView) licence.getDialog().findViewById(R.id.dialog_text)).getText().length() > 0);
    }
}
