package za.co.cyrezo.android.data8ta;

import android.app.Application;
import android.widget.ProgressBar;

/**
 * The host's application (robolectric.properties). AppCompat 23's TintResources makes Resources
 * whose class loader is the JVM's, and under Robolectric that loader holds a second, unusable copy
 * of the framework, so framework drawables named by class (the progress spinner) fail to inflate
 * through it. Inflating the spinner once through the application's own Resources caches the
 * sandbox's class for every later inflation, as on a device.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new ProgressBar(this);
    }
}
