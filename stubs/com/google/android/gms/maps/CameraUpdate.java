/*
 * Stand-in for Google Play services maps (not the real library): the app compiles and runs
 * against it here, where the maps renderer cannot run. See README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** Either a camera position or bounds to fit, with padding in pixels. */
public final class CameraUpdate {
    public final CameraPosition position;
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
