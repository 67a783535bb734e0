package za.co.cyrezo.android.data8ta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import platform.PlatformServer;
import za.co.cyrezo.android.data8ta.activity.AuthenticationActivity;
import za.co.cyrezo.android.data8ta.activity.Data8ta;

/**
 * Runs the app the way the host does: the platform replacement on loopback, the launcher activity,
 * the background tasks on their threads and their results on the main looper.
 */
public final class Host {

    public static PlatformServer startPlatform(String device, Boolean onnet) throws Exception {
        return PlatformServer.start(PlatformServer.DEFAULT_PORT, PlatformServer.DEFAULT_SEED, device, onnet);
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the launcher activity and waits until it hands over to another activity. */
    public static Intent launch() throws Exception {
        final AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app and returns the main activity's controller once its menu shows. */
    public static ActivityController<Data8ta> startMainController() throws Exception {
        ActivityController<Data8ta> controller = Robolectric.buildActivity(Data8ta.class, launch()).setup();
        idle();
        return controller;
    }

    /** Starts the app and returns the main activity once its menu shows. */
    public static Data8ta startMain() throws Exception {
        return startMainController().get();
    }

    /**
     * Signs in on the platform's sign-in page as the login screen's WebView would, and keeps the
     * cookie that the page sets in the WebView's CookieManager.
     */
    public static String signIn(String username, String password) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:18080/platform/login/public/login").openConnection();
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write(("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + password).getBytes("UTF-8"));
        String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
        CookieManager.getInstance().setCookie("http://127.0.0.1:18080/platform/", cookie);
        return cookie;
    }

    /** The Content-Type of the protected profile URL for this cookie: JSON only while signed in. */
    public static String profileType(String cookie) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:18080/platform/protected/getMyProfile").openConnection();
        page.setRequestProperty("Cookie", cookie);
        return page.getContentType();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that the view shows, one a line, adapter rows included. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ListView) {
            // every row, also those scrolled out of sight
            for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++) {
                sb.append(((ListView) view).getAdapter().getItem(i)).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    private Host() {
    }
}
