/*
 * Shows a store-finder map and keeps the account strings handed in by the caller, so they can be
 * returned when the user goes back. onCreate checks Play services, swaps the content container for
 * the map layout, moves the camera to a known or fallback point and registers a location listener.
 * An inner task of that listener loads stores for the last known position. Location updates are
 * registered in onCreate, removed in onPause and registered again with a fresh listener in
 * onResume; alreadyAttached stops a second registration right after onCreate. The account strings
 * survive recreation through the saved instance state and go back to the caller in the result
 * intent.
 */
package za.co.cyrezo.android.data8ta.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.interfaces.MapsCallbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.MyLocationListener;

public class MapsActivity extends ActionBarActivity implements MapsCallbacks {
	
	/**
	 * Set when the activity is stopped
	 */
	private boolean mWasInBackground = false;
	
	/**
	 * Carried through saved instance state only; it is not placed in the result intent.
	 */
	private String mFragmentLocation;
	
	protected static final String KEY_LOCATION = "location";
	
	/**
	 * Already attached listener
	 */
	private boolean alreadyAttached = false;
	/**
	 * Stays null when onCreate returns early, and that null keeps onResume from registering
	 * location updates.
	 */
	private GoogleMap mGoogleMap;
	/**
	 * Receives location updates and owns the inner task that loads stores onto the map; a new
	 * instance replaces it on each resume after a pause.
	 */
	private MyLocationListener myLocationListener;
	private LocationManager mLocationManager;
	
	//State handed back to the calling activity as the result
	private String mMsisdn;
	private String mSubscriptionDetails;
	private String mBalance;
	private String mFreeResources;
	private String mEligibleBundles;
	private String mContentPortal;
	
	
	/**
	 * These keys are shared by the incoming extras, the saved state and the result intent, so the
	 * calling activity must use the same names to read the result.
	 */
	protected static final String KEY_MSISDN = "msisdn";
	protected static final String KEY_SUBSCRIPTION = "subscriptions";
	protected static final String KEY_BALANCE = "balance";
	protected static final String KEY_FREERESOURCES = "free_resources";
	protected static final String KEY_BUNDLES = "bundles";
	protected static final String KEY_CONTENT_PORTAL = "content_portal";

	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content);
		// The held account state comes from the saved state when recreated, else from the caller.
		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		// On a first start without extras every account field stays null and is passed back as
		// null.
		if (state != null) {
			mMsisdn = state.getString(KEY_MSISDN);
			mSubscriptionDetails = state.getString(KEY_SUBSCRIPTION);
			mBalance = state.getString(KEY_BALANCE);
			mFreeResources = state.getString(KEY_FREERESOURCES);
			mEligibleBundles = state.getString(KEY_BUNDLES);
			mFragmentLocation = state.getString(KEY_LOCATION);
			mContentPortal = state.getString(KEY_CONTENT_PORTAL);
		}
		
		if(getResources().getBoolean(R.bool.twoPane)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_splash);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Obtained before the Play services check so it exists even when setup stops early.
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Without Play services the map can't be shown, so the error dialog is offered with
		// request code 1122 and setup stops, leaving the map and listener null.
		try {
		  int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		  if (check != ConnectionResult.SUCCESS ) {
		    GooglePlayServicesUtil.getErrorDialog(check, this, 1122).show();
		    return;
		  }
		} catch (Exception e) {
			// Any failure of the check itself is treated like unavailability: it is logged and map
			// setup is skipped.
			Log.d("telkom mobile","Error checking GooglePlayServices - "+e.getMessage());
			return;
		}
		Toast.makeText(this, "Waiting for Location...", Toast.LENGTH_LONG).show();

        // Always null here, since onCreate runs once for each new instance.
        if (myLocationListener == null){
        myLocationListener = new MyLocationListener(this);

        }

        LatLng userLatLng = null;
        // The passive provider returns the last fix any app obtained without starting a new
        // request; it gives null when no fix exists.
        Location lastLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
       
        try {
          // Maps must be initialised before CameraUpdateFactory is used; a failure is rethrown
          // unchecked and ends the activity.
          MapsInitializer.initialize(this);
        } catch (GooglePlayServicesNotAvailableException e) {
          Log.e("8ta map"," "+e.getMessage());
          throw new RuntimeException(e);
        }
        
        // Preferences private to this activity; here they are only read for the fallback camera
        // position.
        SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
        // Any fragment in the container is removed and its views are cleared so the store finder
        // layout becomes the whole content.
        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.content);
        if (currentFrag != null) {
            getSupportFragmentManager().beginTransaction().remove(currentFrag).commit();
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup container = (ViewGroup)findViewById(R.id.content);
        container.removeAllViews();
        // Inflating with attach set to true adds the layout to the container, which also creates
        // the map fragment looked up next.
        View mapView = inflater.inflate(R.layout.store_finder, container, true);

        mapView.findViewById(R.id.google_maps_attribution).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The attribution link opens a dialog with the Play services licence text.
				AuthenticationHelper.displayDialog(MapsActivity.this, DialogHelperFragment.DIALOG_MAPS_ATTRIBUTION, GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(MapsActivity.this));
			}
		});
        SupportMapFragment mapFrag = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);

    	mGoogleMap = mapFrag.getMap();

        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true); 
        if(lastLocation!=null){
        	userLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // DownloadStoresAndUpdateMap is an inner class of the listener, so it is created
            // through that instance and receives latitude then longitude.
            myLocationListener.new DownloadStoresAndUpdateMap().execute(userLatLng.latitude, userLatLng.longitude);
        } 
        if (userLatLng == null) {
            // Fall back to the last saved position, or a default centre, when no location is known yet
            userLatLng = new LatLng(settings.getFloat("lat", -28.958204F),settings.getFloat("lon", 24.797878F));
            // Zoom 6.0 shows a wide area around the chosen point, and moveCamera jumps there
            // without animation.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(
                    userLatLng).zoom(6.0F).build();
            CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mGoogleMap.moveCamera(cu);
        }
        // Marks updates as registered so the onResume that follows onCreate doesn't add a second
        // listener.
        alreadyAttached = true;
        // Updates are requested with a minimum interval of 20000 ms and a minimum distance of 1500
        // m; GPS is used when enabled, otherwise the network provider with a hint to enable GPS.
        if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000L, 1500.0F, myLocationListener);
        } else {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20000L, 1500.0F, myLocationListener);
            Toast.makeText(this, "Enable GPS and restart store locator to improve accuracy", Toast.LENGTH_SHORT).show();
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
			// Stores all seven held strings, including location and content portal, for onCreate
			// to restore.
			outState.putString(KEY_MSISDN, mMsisdn);
			outState.putString(KEY_SUBSCRIPTION, mSubscriptionDetails);
			outState.putString(KEY_BALANCE, mBalance);
			outState.putString(KEY_FREERESOURCES, mFreeResources);
			outState.putString(KEY_BUNDLES, mEligibleBundles);
			outState.putString(KEY_LOCATION, mFragmentLocation);
			outState.putString(KEY_CONTENT_PORTAL, mContentPortal);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		Log.d("telkom mobile","MapsActivity - onSupportNavigateUp");
		// Up goes through onBackPressed so the result intent is set before the activity finishes.
		onBackPressed();
		return super.onSupportNavigateUp();
	}
	
	@Override
	protected void onStop() {
		mWasInBackground = true;
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
			Intent data = new Intent();
			data.putExtra(KEY_MSISDN, mMsisdn);
			data.putExtra(KEY_SUBSCRIPTION, mSubscriptionDetails);
			data.putExtra(KEY_BALANCE, mBalance);
			data.putExtra(KEY_FREERESOURCES, mFreeResources);
			data.putExtra(KEY_BUNDLES, mEligibleBundles);
	
			// setResult has to come before super.onBackPressed, which finishes the activity and
			// delivers whatever result is set at that moment.
			setResult(RESULT_OK, data);
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Orientation is applied again on every resume with the same twoPane rule as onCreate.
		if(getResources().getBoolean(R.bool.twoPane)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if(mWasInBackground) {
			mWasInBackground = false;
			
		}
		
        // Runs only after a pause has cleared alreadyAttached and only when the map was set up;
        // the new listener replaces the old one, which onPause already unregistered.
        if (mGoogleMap != null && !alreadyAttached) {
            try {
                myLocationListener = new MyLocationListener(this);
                
                alreadyAttached = true;
                if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 20000L, 1500.0F, myLocationListener);
                } else {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 20000L, 1500.0F, myLocationListener);
                    Toast.makeText(this, "Enable GPS and restart store locator to improve accuracy", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                // On failure the flag stays true, so no new registration is attempted until the
                // next pause clears it.
                Log.e (this.getClass().getSimpleName(), "Could not reattach listener to map activity");
            }
        }
	}
	@Override
	protected void onPause() {
		super.onPause();
        removeLocationUpdates(myLocationListener);
        // Clearing the flag after removal is what allows the next onResume to register again.
        alreadyAttached = false;

	}
	@Override
	public void removeLocationUpdates(LocationListener listener) {
	  // No listener exists when onCreate returned early (e.g. Play Services unavailable)
	  if (listener != null) {
	    mLocationManager.removeUpdates(listener);
	  }

	}
	
}
