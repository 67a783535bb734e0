package za.co.cyrezo.android.data8ta;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
