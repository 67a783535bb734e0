/*
 * Covers the store locator as its own activity on a phone and as a pane of the main activity on a
 * tablet, plus the tablet menu's row highlight. A fresh platform runs for each test. Location
 * fixes are injected through the LocationManager shadow for both the GPS and network providers,
 * and standing update requests are counted over the same two. This lets tests check that the map
 * registers once, unregisters when stopped and registers again when resumed. Markers are read back
 * from the map fragment as a comma-terminated list of titles in map order.
 */
package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.activity.MapsActivity;
import za.co.cyrezo.android.data8ta.fragment.PromotionFragment;

/** The store locator on a phone, and the tablet's two panes. */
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
        // The default fix used by the tests that expect the three Johannesburg stores.
        fix(context, -26.1460, 28.0410);
    }

    private static void fix(Context context, double lat, double lon) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each provider gets the same fix, so the result does not depend on which one the activity
        // listens to.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** The location update requests that the activity has standing. */
    private static int locationRequests(Context context) {
        // Sums the legacy requests over both providers, so a count of 1 means one listener in
        // total, not one per provider.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(manager).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size()
                + shadowOf(manager).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size();
    }

    private static GoogleMap map(FragmentActivity activity) {
        // R.id.map is looked up in both the phone activity and the tablet's main activity.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String titles(GoogleMap map) {
        StringBuilder sb = new StringBuilder();
        for (MarkerOptions marker : map.getMarkers()) {
            // Every title gets a trailing comma, so a single marker reads "V&A Waterfront," and
            // expected strings end with a comma.
            sb.append(marker.getTitle()).append(',');
        }
        return sb.toString();
    }

    @Test
    public void phoneStoreLocatorMarksStoresNearFix() throws Exception {
        // The caller's number goes in as the "msisdn" extra and is checked in the result after
        // recreation.
        Intent caller = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class).putExtra("msisdn", "0821234567");
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class, caller).setup();
        final MapsActivity maps = controller.get();
        // Before any fix the camera sits at zoom 6, and it has bounds only after markers appear.
        assertEquals(6f, map(maps).getCamera().position.zoom, 0f);
        fix(maps);
        Host.waitUntil(() -> !map(maps).getMarkers().isEmpty());
        assertEquals("Sandton City,Rosebank Mall,Carlton Centre,", titles(map(maps)));
        assertEquals("Shop 45, Rosebank Mall, Rosebank", map(maps).getMarkers().get(1).getSnippet());
        assertNotNull(map(maps).getCamera().bounds);
        // The fix's latitude is kept in the activity's preferences under "lat" as a float, here
        // -26.146.
        assertEquals(-26.146f, maps.getPreferences(Context.MODE_PRIVATE).getFloat("lat", 0), 0.0001f);

        // recreated, it still hands the caller's number back
        controller.recreate();
        // The recreated instance still holds the caller's intent, so back finishes it with
        // RESULT_OK and the same number.
        MapsActivity again = controller.get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("0821234567", shadowOf(again).getResultIntent().getStringExtra("msisdn"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletShowsMenuBesideContentAndMapInPane() throws Exception {
        ActivityController<Data8ta> controller = Host.startMainController();
        final Data8ta main = controller.get();
        assertNotNull(main.findViewById(R.id.selector));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PromotionFragment);
        ListView list = (ListView) main.findViewById(R.id.selector_list);
        // Waits until row 0 shows the highlight colour. Tapping item 3 must then move the
        // highlight to row 3 and give row 0 the other colour.
        Host.waitUntil(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0)).getCurrentTextColor() == 0xFFFFFFFF);
        shadowOf(list).performItemClick(3);
        Host.idle();
        assertEquals("Redeem Voucher", ((TextView) list.getChildAt(3)).getText().toString());
        assertEquals(0xFFFFFFFF, ((TextView) list.getChildAt(3)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) list.getChildAt(0)).getCurrentTextColor());

        // Selected twice in a row. The second pick must not add a second location request, and the
        // content pane is left empty for the map.
        main.onMenuItemSelected(main.getMenuItem("^StoreLocator"));
        Host.idle();
        main.onMenuItemSelected(main.getMenuItem("^StoreLocator"));
        Host.idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content));
        assertEquals(1, locationRequests(main));
        fix(main);
        Host.waitUntil(() -> !map(main).getMarkers().isEmpty());
        assertEquals("Sandton City,Rosebank Mall,Carlton Centre,", titles(map(main)));
        // a fix elsewhere replaces the markers
        fix(main, -33.9036, 18.4210);
        // A fix far from the first one; once its store shows, exactly that one marker must remain.
        Host.waitUntil(() -> titles(map(main)).contains("V&A"));
        assertEquals("V&A Waterfront,", titles(map(main)));

        // The attribution view opens the shared help dialog, which must hold some licence text.
        main.findViewById(R.id.google_maps_attribution).performClick();
        DialogFragment licence = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogHelp");
        assertTrue(((TextView) licence.getDialog().findViewById(R.id.dialog_text)).getText().length() > 0);

        // stopped, the map gets no fixes; resumed, it gets them again
        controller.pause().stop();
        // Stopping removes the requests on both providers. Restart and resume register exactly one
        // again, and a new fix brings the markers back.
        assertEquals(0, locationRequests(main));
        controller.restart().resume();
        Host.idle();
        assertEquals(1, locationRequests(main));
        fix(main);
        Host.waitUntil(() -> !map(main).getMarkers().isEmpty());
    }

    @Test
    @Config(qualifiers = "sw600dp-land", fontScale = 2f)
    public void tabletHighlightsRowWhenOldRowScrolledAway() throws Exception {
        // fontScale 2 makes the rows tall enough that selecting the last one scrolls the list, as
        // the first visible position above zero confirms.
        Data8ta main = Host.startMain();
        ListView list = (ListView) main.findViewById(R.id.selector_list);
        Host.waitUntil(() -> list.getChildCount() > 0 && ((TextView) list.getChildAt(0)).getCurrentTextColor() == 0xFFFFFFFF);
        int last = list.getAdapter().getCount() - 1;
        list.setSelection(last);
        Host.idle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        shadowOf(list).performItemClick(last);
        Host.idle();
        // Child views are indexed from the first visible row, so the last row's view is child
        // (last - firstVisiblePosition). It must carry the highlight even though the earlier
        // highlighted row scrolled away.
        assertEquals(0xFFFFFFFF, ((TextView) list.getChildAt(last - list.getFirstVisiblePosition())).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletWithoutMenuShowsEmptyPane() throws Exception {
        // An unparseable "menus" extra on the launcher's intent must leave the menu adapter empty
        // and no fragment in the content pane.
        Intent intent = Host.launch().putExtra("menus", "not a menu");
        Data8ta main = Robolectric.buildActivity(Data8ta.class, intent).setup().get();
        Host.idle();
        assertEquals(0, main.getMenuAdapter().getCount());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.content));
    }
}
