/*
 * Robolectric tests that open screens of the main activity against a local platform server, which
 * is started and stopped around every test. They cover promotions, the content portal and its
 * previews, web pages and app links, icon caching, airtime and the options menu. Screens are
 * opened by location through open. Outgoing browser and app launches are read one at a time from
 * Robolectric's queue of started activities.
 */
package za.co.cyrezo.android.data8ta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.util.Data8taAsyncTaskManager;

/** Promotions, content portal, web pages, airtime, support and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    private PlatformServer platform;
    private Data8ta main;

    @Before
    public void start() throws Exception {
        platform = Host.startPlatform(null, null);
        main = Host.startMain();
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /**
     * Goes through the activity's menu handling with a location key, then idles so the fragment
     * transaction is committed before the content fragment is looked up.
     */
    private Fragment open(String location) {
        main.onMenuItemSelected(main.getMenuItem(location));
        Host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String nextViewedUrl() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive launches; with none queued it returns null and this line throws.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void promotionsPageThroughDownloadedImages() {
        // Deletes the stored image of the third promotion first, asserting that it existed, so one
        // page has no image.
        assertTrue(main.getFileStreamPath("promo3.png").delete());
        View view = open("^PromotionsView").getView();
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // On the first page only the right swipe button shows.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.swipe_button_left).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.swipe_button_right).getVisibility());
        view.findViewById(R.id.swipe_button_right).performClick();
        Host.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, view.findViewById(R.id.swipe_button_left).getVisibility());
        // the page whose image is missing adds no empty button
        assertEquals(2, pager.getChildCount());
        // instantiateItem on page 1 returns its ImageView, which must already hold a bitmap.
        ImageView image = (ImageView) pager.getAdapter().instantiateItem(pager, 1);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        image.performClick();
        assertEquals("http://127.0.0.1:18080/platform/web/airtime-bonus", nextViewedUrl());
    }

    @Test
    public void contentPortalListsItemsAndPlaysPreview() throws Exception {
        View view = open("^ContentPortal").getView();
        ExpandableListView list = (ExpandableListView) view.findViewById(R.id.content_portal_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // Group order is not assumed: music is the index of the Music group and 1 - music is the
        // other, so Music at index 1 gives the other group index 0.
        int music = ((TextView) adapter.getGroupView(0, false, null, list).findViewById(R.id.bundle_group_name)).getText().equals("Music") ? 0 : 1;
        View item = adapter.getChildView(music, 0, false, null, list);
        assertEquals("Summer Hits", ((TextView) item.findViewById(R.id.content_title)).getText().toString());
        assertEquals("R19.99", ((TextView) item.findViewById(R.id.content_price)).getText().toString());
        // The rating must be exactly 4, with zero tolerance.
        assertEquals(4f, ((RatingBar) item.findViewById(R.id.content_rating)).getRating(), 0f);
        item.findViewById(R.id.content_more).performClick();
        assertEquals("http://127.0.0.1:18080/platform/content/item/1", nextViewedUrl());

        item.findViewById(R.id.preview_image).performClick();
        // A working preview adds a dialog fragment tagged videoFrag once the video answer has come
        // back.
        Host.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("videoFrag") != null);

        // The second item of the other group has a preview that cannot play, and it ends in a
        // toast instead.
        View broken = adapter.getChildView(1 - music, 1, false, null, list);
        assertEquals("Word Hunt", ((TextView) broken.findViewById(R.id.content_title)).getText().toString());
        broken.findViewById(R.id.preview_image).performClick();
        Host.waitUntil(() -> "Could not play video".equals(ShadowToast.getTextOfLatestToast()));

        // a preview asked for just before the screen is left shows nothing
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("videoFrag")).dismiss();
        item.findViewById(R.id.preview_image).performClick();
        main.onMenuItemSelected(main.getMenuItem("^GetAirtime"));
        for (int i = 0; i < 50; i++) { // the answer arrives meanwhile
            Host.idle();
            Thread.sleep(20);
        }
        // About a second of idling and sleeping has passed, so a late answer would have had time
        // to add the fragment to the new screen.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("videoFrag"));
    }

    @Test
    public void webItemsLoadAndAppLinksLaunch() {
        // A web location opens a screen whose view is the WebView itself.
        WebView web = (WebView) open("http://127.0.0.1:18080/platform/web/news").getView();
        assertEquals("http://127.0.0.1:18080/platform/web/news", shadowOf(web).getLastLoadedUrl());
        // a redirect before the first page finished leaves no loading dialog up
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:18080/platform/web/news", null);
        // The dialog from the first start is kept so the test can check that it, too, is hidden
        // after only the later page finishes.
        Dialog first = ShadowDialog.getLatestDialog();
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:18080/platform/web/news2", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:18080/platform/web/news2");
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A market link is not loaded in the page but sent out as an ACTION_VIEW intent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.app");
        assertEquals("market://details?id=com.example.app", nextViewedUrl());

        // From here on, Robolectric throws ActivityNotFoundException for intents that nothing can
        // handle, so the same link must end in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.app");
        assertEquals("Could not open Android Market Place", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkLaunchesNamedApp() {
        ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        // Registers a launcher activity for the package so that the app link can resolve to it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
        WebView web = (WebView) open("http://127.0.0.1:18080/platform/web/news").getView();
        // The link names the package, and the started intent must point at that package's
        // activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "telkom://open?app=com.example.app");
        assertEquals("com.example.app", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void iconsComeFromMemoryThenDiskThenDownload() throws Exception {
        String url = "http://127.0.0.1:18080/platform/content/icon/1.png";
        // The first manager fills its memory cache and the disk. A second manager built later
        // starts with an empty memory cache, so it has to read from the disk.
        Data8taAsyncTaskManager manager = new Data8taAsyncTaskManager(main);
        final ImageView first = new ImageView(main);
        manager.loadBitmapIntoImageView(main, url, first);
        Host.waitUntil(() -> first.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) first.getDrawable()).getBitmap() != null);
        Bitmap downloaded = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // The downloaded icon is 96 pixels wide; seeing the same width from disk later shows the
        // bitmap survived the round trip.
        assertEquals(96, downloaded.getWidth());

        // With the server down, later loads of this URL cannot come from the network.
        platform.stop();
        ImageView fromMemory = new ImageView(main);
        manager.loadBitmapIntoImageView(main, url, fromMemory);
        // A memory hit is set at once, with no waiting, and it is the very same Bitmap instance.
        assertSame(downloaded, ((BitmapDrawable) fromMemory.getDrawable()).getBitmap());

        Data8taAsyncTaskManager restarted = new Data8taAsyncTaskManager(main);
        final ImageView fromDisk = new ImageView(main);
        restarted.loadBitmapIntoImageView(main, url, fromDisk);
        // the disk is read off the main thread
        assertNull(((BitmapDrawable) fromDisk.getDrawable()).getBitmap());
        Host.waitUntil(() -> ((BitmapDrawable) fromDisk.getDrawable()).getBitmap() != null);
        assertEquals(96, ((BitmapDrawable) fromDisk.getDrawable()).getBitmap().getWidth());

        final ImageView failed = new ImageView(main);
        // An icon never loaded before cannot be fetched with the server down, yet the view still
        // ends with a 64-pixel-wide bitmap.
        restarted.loadBitmapIntoImageView(main, "http://127.0.0.1:18080/platform/content/icon/4.png", failed);
        Host.waitUntil(() -> failed.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) failed.getDrawable()).getBitmap() != null);
        assertEquals(64, ((BitmapDrawable) failed.getDrawable()).getBitmap().getWidth());
        // Restarts the server so that stopPlatform after the test has a running one to stop.
        platform = Host.startPlatform(null, null);
    }

    @Test
    public void airtimeButtonOpensBrowser() {
        open("^GetAirtime").getView().findViewById(R.id.airtime_button_creditcards).performClick();
        // The button opens the URL from the string resource in a browser.
        assertEquals(main.getString(R.string.airtime_creditcards_url), nextViewedUrl());
    }

    @Test
    public void optionsMenuResetsPasswordAndHidesUnlock() {
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        // Only onCreateOptionsMenu has run here, and the unlock item is already hidden.
        assertFalse(menu.findItem(R.id.action_unlock_account).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_reset_password);
        assertEquals(main.getString(R.string.platform_url_reset_password), nextViewedUrl());
        // With no browser able to take the intent, the same click shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_reset_password);
        assertEquals("No browser available on device", ShadowToast.getTextOfLatestToast());
    }
}
