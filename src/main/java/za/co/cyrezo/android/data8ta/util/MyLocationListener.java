/*
 * Receives location fixes, saves each one's latitude and longitude to the activity's private
 * preferences, and starts a background download of the hotspots near that fix from the store
 * locator URL. The context given to the constructor is used as a FragmentActivity that also
 * implements MapsCallbacks: the constructor checks only the interface, and the casts elsewhere
 * assume the activity type. Once the download finishes, the task's onPostExecute runs on the UI
 * thread. It either hands the JSON to updateMap, which redraws markers and fits the camera to
 * them, or turns the caught exception into a toast or dialog.
 */
package za.co.cyrezo.android.data8ta.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.SessionExpiredDialogFragment;
import za.co.cyrezo.android.data8ta.interfaces.MapsCallbacks;

public class MyLocationListener implements LocationListener {
    
    /**
     * Lets an owner of location updates stop those updates for a given listener.
     */
    public interface OnLocationUpdateListener {
        
        /**
         * Removes the location updates of the given listener.
         * @param listener the listener whose location updates to remove
         * */
        public void removeLocationUpdates(LocationListener listener);
    }
    
    
    /**
     * The owning activity, used for preferences, the fragment manager, resources, strings and
     * dialogs, so it must be a FragmentActivity.
     */
    private Context             mCon;
    private MapsCallbacks       mCallbacks;
    
    /**
     * Throws IllegalStateException when the context does not implement MapsCallbacks, so a built
     * instance always has a non-null mCallbacks.
     */
    public MyLocationListener(Context con) {
        mCon = con;
        
        // The activity fed needs to implement specified callbacks
        if (!(mCon instanceof MapsCallbacks))
           throw new IllegalStateException("Activity must implement Callbacks");
        
        mCallbacks = (MapsCallbacks) mCon;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        Log.w("8ta map", "got location again, updating map");
        // The fix is stored as floats, which keep about seven significant digits; for example,
        // latitude -33.9248685 is saved as roughly -33.92487.
        SharedPreferences settings =  ((FragmentActivity) mCon).getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("lat" ,(float)location.getLatitude());
        editor.putFloat("lon", (float)location.getLongitude());
        // commit writes synchronously, so the saved fix is stored before the download for it
        // starts.
        editor.commit();
        
        //update map with new last location, ie location service thinks user has moved
        (new DownloadStoresAndUpdateMap()).execute(location.getLatitude(), location.getLongitude());
        
    }
    /**
     * Provider and status changes need no action here; only a new fix triggers work.
     */
    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    
    /**
     * Runs on the UI thread from onPostExecute. It does nothing when the map fragment or its map
     * is not available yet, so a download that finishes early is dropped rather than failing.
     */
    private void updateMap(String jStores, LocationListener listener)  {
        //to avoid exceptions because map does not yet exist (even when updating from earlier)
        SupportMapFragment mapFrag = ((SupportMapFragment) ((FragmentActivity) mCon).getSupportFragmentManager().findFragmentById(R.id.map));
        if(mapFrag != null)
        {
          GoogleMap map = mapFrag.getMap();
          if(map != null){
            try {
                // Expects
                // {"hotspots":[{"anchor":{"geolocation":{"lat","lon"}},"text":{"title","description"}}]}.
                // A response without "hotspots" throws before clear, so the old markers stay; a
                // bad entry stops the loop, keeping the markers already added.
                JSONObject jStoresObj = new JSONObject(jStores);
                JSONArray jStoresArray = jStoresObj.getJSONArray("hotspots");
                // The stores of the earlier fix make way for those near this one.
                map.clear();
                
                // Collects every store position so far, so the bounds widen to cover all markers
                // added.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng storePosition;
                for (int i = 0; i < jStoresArray.length(); i++) {
                    storePosition = new LatLng(
                                    jStoresArray.getJSONObject(i).getJSONObject("anchor")
                                        .getJSONObject("geolocation").getDouble("lat"),
                                    jStoresArray.getJSONObject(i).getJSONObject("anchor")
                                        .getJSONObject("geolocation").getDouble("lon")
                                    );
                    
                    // Use the place storeName and description in info window
                    JSONObject storeText = jStoresArray.getJSONObject(i).getJSONObject("text");
                    String storeName = storeText.getString("title");
                    String description = storeText.getString("description");
                    map.addMarker(new MarkerOptions().position(storePosition)
                                                    .title(storeName)
                                                    .snippet(description));
                    
                    builder.include(storePosition);
                    
                    // Bounds are rebuilt after each marker, so after the last entry the camera
                    // fits all of them. An empty hotspots array clears the map without moving the
                    // camera.
                    LatLngBounds bounds = builder.build();

                    // getDimension returns pixels for the current density, and the cast truncates;
                    // for example, 16dp at density 1.5 gives 24.0, so 24 pixels.
                    final int mapPadding = (int) mCon.getResources().getDimension(R.dimen.map_padding);
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, mapPadding);
                    map.moveCamera(cu);
                }
            } catch (JSONException e) {
                //malformed response: leave the map as it is
            }           
          }
        }
    }

    /**
     * Must be executed with latitude then longitude. Results are kept in fields because
     * doInBackground returns nothing.
     */
    public class DownloadStoresAndUpdateMap extends AsyncTask<Double, Void, Void> {
        
        /**
         * Holds the failure caught in doInBackground; onPostExecute reads it to choose an error
         * message.
         */
        private Exception except;
        
        String jsonResponse;
        
        /**
         * Clears the result fields on the UI thread before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            jsonResponse = null;
            except = null;
            
            super.onPreExecute();
        }
    
        @Override
        protected Void doInBackground(Double... params) {
            try {
                // Sends lat and lon as the doubles' decimal strings, e.g. "-26.2041", plus a fixed
                // radius of "10000".
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(params[0])));
                nameValuePairs.add(new BasicNameValuePair("lon", String.valueOf(params[1])));
                nameValuePairs.add(new BasicNameValuePair("radius", "10000"));
                
                jsonResponse = AuthenticationHelper.getDetail(
                               mCon,
                               mCon.getString(R.string.platform_url_storeLocator),
                               nameValuePairs);
            } catch (IOException e) {
                except = e;
            } catch (Exceptions.OldContextException e) {
                except = e;
            } catch (Exceptions.BusinessException e) {
                except = e;
            } catch (Exceptions.TechnicalException e) {
                except = e;
            } catch (JSONException e) {
                except = e;
            } catch (Exceptions.LoginRequiredException e) {
                // Only logged: except and jsonResponse both stay null, so onPostExecute neither
                // shows an error nor updates the map.
                Log.d("telkom mobile", "Download Stores: Ignore LoginRequiredException");
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // BusinessException hides the progress dialog and toasts the server's message.
            // OldContextException shows the session-expired dialog. IOException shows
            // DIALOG_ENABLE_3G_TECHNICAL, while TechnicalException and JSONException both show
            // DIALOG_HOUSTON_TECHNICAL.
            if (except != null) {// show error message if it's the case
                if (except instanceof Exceptions.BusinessException) {
                    AuthenticationHelper.hideDialog(mCon);
                    
                    Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG).show();
                }
                else if (except instanceof Exceptions.OldContextException) {
                    SessionExpiredDialogFragment confirm = new SessionExpiredDialogFragment(mCon, except.getMessage());
                    confirm.show(((FragmentActivity) mCon).getSupportFragmentManager(), "confirm");
                }
                else if (except instanceof IOException)
                    AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_ENABLE_3G_TECHNICAL, null);
                else if (except instanceof Exceptions.TechnicalException)
                    AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, null);
                else if (except instanceof JSONException)
                    AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, null);
            } else if (jsonResponse != null) {
                // Reached only when no exception was caught and a response arrived.
                updateMap(jsonResponse, MyLocationListener.this);
            }
        }
    }
}
