package za.co.cyrezo.android.data8ta.interfaces;

import android.location.LocationListener;

/**
 * A callback interface that all activities containing shared fragments
 * must implement.
 */
public interface MapsCallbacks {

    /**
     * Remove location update request from location listener.
     */
    public void removeLocationUpdates(LocationListener locationListener);

}
