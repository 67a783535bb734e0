/*
 * Holds the custom maps-receive permission name as a string constant.
 */
package za.co.cyrezo.android.data8ta;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "za.co.cyrezo.android.data8ta.permission.MAPS_RECEIVE";
    }
}
