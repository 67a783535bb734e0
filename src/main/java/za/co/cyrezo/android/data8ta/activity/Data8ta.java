/*
 * Runs the app's main screen: it loads the session state from saved instance state or the
 * launching intent, builds the menu adapter, and swaps content screens as menu items are chosen.
 * The same activity is the listener for every async task it starts. Each completion callback
 * stores the task's results in fields, refreshes the options menu and usually calls
 * onMenuItemSelected again with the remembered mMenuItem, so the content matches the new login or
 * security state. Fragments and tasks read that state back through the Callbacks getters. On
 * tablets the selector is part of the layout and the content pane is replaced without a back
 * stack; on phones screens are stacked for Up navigation.
 */
package za.co.cyrezo.android.data8ta.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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

import java.util.ArrayList;

import org.json.JSONException;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.asynctask.ChangeMsisdnSecurityLevelAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.GetEligibleBundlesAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.GetMsisdnDetailAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.LoginAuthenticationAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.LogoffAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.NetworkAuthenticationAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.RedeemVoucherAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.RegisterUserAndAssociateAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.SendRegistrationOtpAsyncTask;
import za.co.cyrezo.android.data8ta.asynctask.VerifyRegistrationOtpAsyncTask;
import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;
import za.co.cyrezo.android.data8ta.fragment.AirtimeFragment;
import za.co.cyrezo.android.data8ta.fragment.BalancesFragment;
import za.co.cyrezo.android.data8ta.fragment.BundlesFragment;
import za.co.cyrezo.android.data8ta.fragment.ContentPortalFragment;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.LoginFragment;
import za.co.cyrezo.android.data8ta.fragment.PromotionFragment;
import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;
import za.co.cyrezo.android.data8ta.fragment.SelectorFragment;
import za.co.cyrezo.android.data8ta.fragment.SettingsFragment;
import za.co.cyrezo.android.data8ta.fragment.SupportFragment;
import za.co.cyrezo.android.data8ta.fragment.VouchersFragment;
import za.co.cyrezo.android.data8ta.fragment.WebFragment;
import za.co.cyrezo.android.data8ta.fragment.WelcomeFragment;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.interfaces.MapsCallbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;
import za.co.cyrezo.android.data8ta.util.MyLocationListener;
import za.co.cyrezo.android.data8ta.vo.RegisterUserDetailsVO;

public class Data8ta extends ActionBarActivity 
	implements Callbacks, 
		LoginFragment.OnLoginWindowListener,
		RegisterUserFragment.OnRegisterWindowListener,
		LogoffAsyncTask.OnLogOffListener,
		MyLocationListener.OnLocationUpdateListener,
		ChangeMsisdnSecurityLevelAsyncTask.OnChangeMsisdnSecurityLevelListener,
		NetworkAuthenticationAsyncTask.OnNetworkAuthenticationListener,
		LoginAuthenticationAsyncTask.OnLoginAuthenticationListener,
		RedeemVoucherAsyncTask.OnRedeemVoucherListener,
		SendRegistrationOtpAsyncTask.OnSendRegistrationOtpListener,
		VerifyRegistrationOtpAsyncTask.OnVerifyRegistrationOtpListener,
		RegisterUserAndAssociateAsyncTask.OnRegisterUserAndAssociateListener,
		WelcomeFragment.OnWelcomeWindowListener,
		GetMsisdnDetailAsyncTask.OnGetMsisdnDetailListener,
		GetEligibleBundlesAsyncTask.OnGetEligibleBundlesListener,
		MapsCallbacks
{
		
	/**
	 * Menu definition JSON. It is parsed once in onCreate into mMenuAdapter and is kept so it can
	 * be saved and restored with the rest of the state.
	 */
	private String mDynamicMenusJson;
	protected String mOnnetMsisdn;
	protected String mProfile;
	/**
	 * Compared with AuthenticationHelper.MSISDN_SECURITY_PROTECTED to decide whether protected
	 * items need a login and whether an anonymous greeting may be shown.
	 */
	protected int mSecurityLevel;
	/**
	 * Details JSON that the detail and bundle tasks overwrite. Fragments read it through
	 * getMsisdnDetailsJSON, and onPrepareOptionsMenu reads it for the greeting name.
	 */
	protected String mMsisdnDetails;
	private String mUsername;
	private String mSessionToken;
	/**
	 * Drives the login and logout menu entries, the protected-item check and the logoff that
	 * onStop starts.
	 */
	private boolean mIsLoggedIn;
	/**
	 * True from onStop until the next onResume. onLogOffComplete checks it so the logoff started
	 * by onStop does not rebuild the content while the activity is hidden.
	 */
	private boolean mAppInBackground = false;
	private LocationManager mLocationManager;
	private ArrayAdapter<MenuItemWrapper> mMenuAdapter;
	/**
	 * Last item that passed AuthenticationHelper.canDisplayItem. Completion callbacks pass it back
	 * to onMenuItemSelected, which does nothing while it is still null.
	 */
	private MenuItemWrapper mMenuItem;
	protected String mContentPortal;
	/**
	 * Location of the last selected item. It is read only from saved state, never from the intent,
	 * so it is null after a fresh launch.
	 */
	private String mFragmentLocation;
	/** Feeds the tablet's store-locator map; removed on stop, and registered again on resume. */
	private MyLocationListener mLocationListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mDynamicMenusJson = savedInstanceState.getString("menus");
			mOnnetMsisdn = savedInstanceState.getString("onnetMsisdn");
			mProfile = savedInstanceState.getString("profile");
			mSecurityLevel = savedInstanceState.getInt("securityLevel");
			mMsisdnDetails = savedInstanceState.getString("msisdnDetails");
			mUsername = savedInstanceState.getString("username");
			mSessionToken = savedInstanceState.getString("sessionToken");
			mIsLoggedIn = savedInstanceState.getBoolean("isLoggedIn");
			mFragmentLocation = savedInstanceState.getString("fragmentLocation");
			mContentPortal = savedInstanceState.getString("contentPortal");
		} else {
			// When there is no saved state the launching intent must carry these extras; getExtras
			// returns null otherwise and the reads below would throw.
			Bundle extras = getIntent().getExtras();
			mDynamicMenusJson = extras.getString("menus");
			mOnnetMsisdn = extras.getString("onnetMsisdn");
			mProfile = extras.getString("profile");
			mSecurityLevel = extras.getInt("securityLevel");
			mMsisdnDetails = extras.getString("msisdnDetails");
			mUsername = extras.getString("username");
			mSessionToken = extras.getString("sessionToken");
			mIsLoggedIn = extras.getBoolean("isLoggedIn");
			mContentPortal = extras.getString("contentPortal");
		}		
		// Built after both branches so a recreated activity parses the same menu JSON it saved.
		mMenuAdapter = generateMenuAdapter(mDynamicMenusJson);
			
		// Orientation based on whether a device is tablet or mobile.
		if (getResources().getBoolean(R.bool.twoPane)) {
			// R.bool.twoPane is the resource flag that separates the tablet layout from the phone
			// layout throughout this class.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
				
        setContentView(R.layout.main);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_splash);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setTitle("");
        // After each back stack change the title is blanked and the Up arrow is set. The selector
        // never shows it. On tablets only the welcome and registration screens show it. On phones
        // every other screen shows it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                Log.d("telkom mobile", "onBackStackChanged");
                FragmentManager manager = getSupportFragmentManager();
                if (manager != null) {
                    Fragment currentFrag = manager.findFragmentById(R.id.content);
                    getSupportActionBar().setTitle("");
                    if (currentFrag != null) {
                    	if (currentFrag instanceof SelectorFragment) {
                        	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    	} else {
                    		if (getResources().getBoolean(R.bool.twoPane)) {
                    			if (currentFrag instanceof WelcomeFragment || currentFrag instanceof RegisterUserFragment) {
                            		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            	} else {
                            		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            	}
                    		} else {
                    			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    		}
                    	}
                    }
                }
                else
                {
                	// Without a fragment manager there is nothing to navigate, so the activity
                	// closes.
                	finish();
                }
            }
        });
        
        // On tablets the selector is part of the layout. On phones it is placed into the content
        // pane and other screens replace it; a recreated activity gets its screens back instead.
        if (getResources().getBoolean(R.bool.twoPane)) {
        	((SelectorFragment) getSupportFragmentManager().findFragmentById(R.id.selector)).setActivateOnItemClick(true);
        } else if (savedInstanceState == null) {
        	Fragment selector = new SelectorFragment();
        	getSupportFragmentManager().beginTransaction().replace(R.id.content, selector).commit();
        }// end if selector
        
        // Geo Locations
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read in onCreate, or the restored activity loses that
		// value.
		outState.putString("menus", mDynamicMenusJson);
		outState.putString("onnetMsisdn", mOnnetMsisdn);
		outState.putString("profile", mProfile);
		outState.putInt("securityLevel", mSecurityLevel);
		outState.putString("msisdnDetails", mMsisdnDetails);
		outState.putString("username", mUsername);
		outState.putString("sessionToken", mSessionToken);
		outState.putBoolean("isLoggedIn", mIsLoggedIn);
		outState.putString("fragmentLocation", mFragmentLocation);
		outState.putString("contentPortal", mContentPortal);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Orientation is locked again on each resume, matching onCreate.
		if (getResources().getBoolean(R.bool.twoPane)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Clearing the flag here lets later logoff completions redraw the content again.
		if (mAppInBackground) {
			mAppInBackground = false;
		}
		
		Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.content);
		// On tablets every resume reselects a menu item, which rebuilds the content pane. The
		// registration screen is skipped so the details typed so far survive. After a fresh launch
		// mFragmentLocation is null, so the first menu item is shown; an empty menu selects nothing.
		if (!(currentFrag instanceof RegisterUserFragment)) { // leave the registration screen as it is
			if (getResources().getBoolean(R.bool.twoPane)) {
				if (mFragmentLocation == null)	{
					onMenuItemSelected(mMenuAdapter.isEmpty() ? null : mMenuAdapter.getItem(0));
				}
				else {
					onMenuItemSelected(getMenuItem(mFragmentLocation));
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		// The flag is set before the logoff task starts so that onLogOffComplete, when it arrives,
		// skips redrawing the content.
		mAppInBackground = true;
		// Location updates stop while the activity is not visible. The field is nulled so a later
		// store locator selection does not remove the same listener a second time.
		if (mLocationListener != null) {
			removeLocationUpdates(mLocationListener);
			mLocationListener = null;
		}
		// A logged-in user is logged off every time the activity stops, so returning to the app
		// starts logged out once the task completes.
		if (isLoggedIn()) {
			new LogoffAsyncTask().execute(this);
		}
		super.onStop();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		Log.d("telkom mobile", "Data8ta - onSupportNavigateUp");
		// Up is treated as Back, which pops the phone back stack that onMenuItemSelected builds.
		this.onBackPressed();
		return super.onSupportNavigateUp();
	}
	
	/**
	 * Shows the screen for a menu item. It records the location; if
	 * AuthenticationHelper.canDisplayItem allows it, it remembers the item, highlights it in the
	 * selector and empties the back stack. A protected item then leads to the login screen, and
	 * any other item gets a fragment chosen from its location string. A location starting with "^"
	 * names a native screen, matched by substring; anything else is loaded as a web page URL. The
	 * store locator is handled apart: it opens another activity on phones and an inflated map on
	 * tablets.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onMenuItemSelected(MenuItemWrapper menuItem) {
		if (menuItem != null) {
			// Recorded even when canDisplayItem rejects the item, so onResume on a tablet will
			// reselect it.
			mFragmentLocation = menuItem.getLocation();
			boolean isWebpage;
			
			String fragmentName = menuItem.getLocation();
			if (AuthenticationHelper.canDisplayItem(fragmentName)) {
				mMenuItem = menuItem;
				SelectorFragment selectorFrag = ((SelectorFragment) getSupportFragmentManager().findFragmentById(R.id.selector));
				if (selectorFrag != null) {
					selectorFrag.updateSelectedMenuItem(menuItem.getPosition());
				}
				Log.d("telkom mobile", "Data8ta - clear fragment stack");
				try {
			        FragmentManager fm = this.getSupportFragmentManager();
			        // Entries are popped one at a time and pending transactions run after each,
			        // until the stack is empty. A failure is only logged and the selection
			        // continues.
			        while (fm.getBackStackEntryCount() != 0) {
		            	fm.popBackStackImmediate((String) null, 0);
		            	fm.executePendingTransactions();
			        }
				} catch (Exception exc) {
					Log.d("telkom mobile","Data8ta - clear fragment stack (" + mMenuItem.getTitle() + ") Error - " + exc.getMessage());
				}
			}
			AuthenticationHelper.hideDialog(this);
			
			// Check if item is accessible (menu flag vs user security level)
			if (menuItem.isProtected() && !isLoggedIn() && mSecurityLevel == AuthenticationHelper.MSISDN_SECURITY_PROTECTED) {
				AuthenticationHelper.displayLoginFragment(this);
			} else {
									
				// For example, "^ManageSecurity" is a native screen and maps to SettingsFragment
				// below. A location without the caret is passed to WebFragment as its URL.
				if (fragmentName.startsWith("^")) {
					isWebpage = false;
				} else {
					isWebpage = true;
				}
				
				Fragment frag;
				// A map from an earlier tablet store locator selection was inflated into the
				// content pane rather than placed by a replace, so it has to be removed explicitly
				// before a new screen goes in.
				Fragment oldMapFrag = getSupportFragmentManager().findFragmentById(R.id.map);
				
				if (oldMapFrag != null) {
					getSupportFragmentManager().beginTransaction().remove(oldMapFrag).commit();
					// At once, so that a map inflated again below is a new one and stays.
					getSupportFragmentManager().executePendingTransactions();
					
					// Clear the views left behind by the previous map
					ViewGroup container = (ViewGroup) findViewById(R.id.content);
					if (container != null) {
						container.removeAllViews();
					}
				}
				
				if (isWebpage) {
					Bundle arguments = new Bundle();
					arguments.putString(WebFragment.ARGUMENT_URL, fragmentName);
					frag = new WebFragment();
					frag.setArguments(arguments);
				} else if (fragmentName.contains("ViewBalances")) {
					frag = new BalancesFragment();
				} else if (fragmentName.contains("RedeemVoucher")) {
					frag = new VouchersFragment();
				} else if (fragmentName.contains("PurchaseBundle")) {
					frag = new BundlesFragment();
				} else if (fragmentName.contains("PromotionsView")) {
					frag = new PromotionFragment();
				} else if (fragmentName.contains("StoreLocator")) {
					// Mobile
					if (!getResources().getBoolean(R.bool.twoPane)) {
						// Phones show the map in a separate activity. The return skips the content
						// transaction, so the current screen stays.
						Intent i = new Intent(this, MapsActivity.class);
						startActivityForResult(i, 0);
						return;
					}
					// Tablet load maps in fragment
					// Check Google Play services is available
			        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			        // If Play services are not usable the map cannot be shown, so the method stops
			        // after the dialog.
			        if (checkGooglePlayServices != ConnectionResult.SUCCESS ) {
			            // Google Play services missing or unusable: show the error dialog for the status code
			            GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices, this, 1122).show();
			            return;
			        }
					Toast.makeText(this, "Waiting for Location...", Toast.LENGTH_LONG).show();
					// One listener at a time: the one of an earlier selection is removed first.
					if (mLocationListener != null) {
						removeLocationUpdates(mLocationListener);
					}
					mLocationListener = new MyLocationListener(this);
						
					// The arguments are provider, minimum time in ms and minimum distance in
					// metres. GPS reports after moves of 500 m. The network provider reports with
					// no limits, and the user is asked to turn on GPS.
					if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 500, mLocationListener);
					} else {
						mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
						Toast.makeText(this, "Enable GPS Before Starting to Improve Accuracy", Toast.LENGTH_LONG).show();
					}
		    	    // load map
			        try {
			        	// If the maps library cannot start, the error is rethrown unchecked and
			        	// ends the activity.
			        	MapsInitializer.initialize(this);
			        } catch (GooglePlayServicesNotAvailableException e) {
			        	Log.e("8ta map", " " + e.getMessage());
			        	throw new RuntimeException(e);
			        }
			        // The last position is read from this activity's preferences under "lat" and
			        // "lon", with fixed fallback coordinates. Zoom is 12 once a saved latitude
			        // exists, otherwise 6 for a wider first view.
			        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(
			    			new CameraPosition.Builder()
			    			.target(new LatLng(settings.getFloat("lat", -28.709862f), settings.getFloat("lon", 26.015625f)))
			    			.zoom((settings.contains("lat") ? 12 : 6))
			    			.build());

			        Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.content);
			        if (currentFrag != null) {
			        	// The current content fragment is removed so the inflated map layout is
			        	// the only thing in the pane.
			        	getSupportFragmentManager().beginTransaction().remove(currentFrag).commit();
			        }
					LayoutInflater inflater = LayoutInflater.from(this);

					View mapView;
					ViewGroup container = (ViewGroup) findViewById(R.id.content);
					container.removeAllViews();

					try {
				        // Inflating with attach true puts store_finder inside the content pane.
				        // Its map fragment is then registered under R.id.map, which the next
				        // selection finds and removes.
				        mapView = inflater.inflate(R.layout.store_finder, container, true);
					    View tv = mapView.findViewById(R.id.google_maps_attribution);
					    tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the attribution view shows the Play services open-source
								// licence text in a dialog.
								AuthenticationHelper.displayDialog(Data8ta.this, DialogHelperFragment.DIALOG_MAPS_ATTRIBUTION, GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(Data8ta.this));
							}
							
					    });
					} catch (InflateException e) {
						Log.d("telkom mobile","Maps Error: " + e.getMessage());
					}
			        
			        // end load map
			        SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			    	GoogleMap gMap = supportMapFragment.getMap();
			        gMap.moveCamera(cu);
			        return;
				} else if (fragmentName.contains("SupportView")) {
					frag = new SupportFragment();
				} else if (fragmentName.contains("GetAirtime")) {
					frag = new AirtimeFragment();
				} else if (fragmentName.contains("ContentPortal")) {
					frag = new ContentPortalFragment();
				} else if (fragmentName.contains("ManageSecurity")) {
					frag = new SettingsFragment();
				} else {
					frag = new WebFragment();
				}
				
				// Called a second time because earlier steps, such as the login screen path or an
				// exception, may have left a dialog showing.
				AuthenticationHelper.hideDialog(this);
		        
				try {
					// Tablets replace the pane as a single action with no history. Phones add each
					// screen to the back stack so that Back and Up return to the selector.
					if (getResources().getBoolean(R.bool.twoPane)) {
						// Single Action
						getSupportFragmentManager().beginTransaction().replace(R.id.content, frag).commit();
					} else {
						// Add To Backstack to allow 'Up' navigation
						getSupportFragmentManager().beginTransaction().replace(R.id.content, frag).addToBackStack(null).commit();
					}
				} catch (IllegalStateException exc) {
					// A commit can throw IllegalStateException, for instance after the state has
					// been saved. The screen is then left unchanged and only a log entry is
					// written.
					Log.d("telkom mobile","Data8ta - onMenuItemSelected(" + mMenuItem.getTitle() + ") - Error: " + exc.getMessage());
				}	
			}
		}// end if menu item NULL
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main_activity_actions, menu);
	    // The unlock entry is always hidden once the menu is inflated.
	    menu.findItem(R.id.action_unlock_account).setVisible(false);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A logged-in user is greeted by the first name from the profile. A user who is not logged
		// in sees no greeting at a protected security level. Otherwise the name comes from the
		// details JSON; an empty name gives an empty title, and a name N gives "Hi, N".
		String title;
		if (isLoggedIn()) {
		    menu.findItem(R.id.action_login).setEnabled(false);
		    menu.findItem(R.id.action_login).setVisible(false);
		    menu.findItem(R.id.action_logout).setEnabled(true);
		    menu.findItem(R.id.action_logout).setVisible(true);
			title = "Hi, " + AuthenticationHelper.getFirstname(getProfile(), false);
		} else {
		    menu.findItem(R.id.action_login).setEnabled(true);
		    menu.findItem(R.id.action_login).setVisible(true);
		    menu.findItem(R.id.action_logout).setEnabled(false);
		    menu.findItem(R.id.action_logout).setVisible(false);
		    if (mSecurityLevel == AuthenticationHelper.MSISDN_SECURITY_PROTECTED) {
		    	title = "";
		    } else {
		    	String name = AuthenticationHelper.getFirstname(getMsisdnDetailsJSON(), true);
		    	if (name.equals("")) {
		    		title = "";
		    	} else {
		    		title = "Hi, " + name;
		    	}
		    }
		}
		menu.findItem(R.id.action_username).setTitle(title);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Reset and unlock open a platform URL from resources in a browser, and show a toast when
        // no app can handle it. Logged-in state changes go through tasks whose callbacks are
        // below.
        switch (item.getItemId()) {
        case R.id.action_reset_password:
        {
        	try 
        	{
            	String url = getString(R.string.platform_url_reset_password);
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setData(Uri.parse(url));
            	startActivity(i);
        	} 
        	catch (ActivityNotFoundException e) 
        	{
             	Toast.makeText(this, "No browser available on device",Toast.LENGTH_LONG).show();
        	}
     	return true;
        }
        case R.id.action_unlock_account:
        { 
        	try 
        	{
            	String url = getString(R.string.platform_url_unlock_account);
            	Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setData(Uri.parse(url));
            	startActivity(i);
        	} 
        	catch (ActivityNotFoundException e) 
        	{
             	Toast.makeText(this, "No browser available on device",Toast.LENGTH_LONG).show();
        	}        
            return true;
        }
        case R.id.action_manage_security:
        {
            // Routed through the normal selection path. If no menu location contains
            // "^ManageSecurity", getMenuItem returns null and nothing happens.
            onMenuItemSelected(getMenuItem("^ManageSecurity"));
          return true;
        }
        case R.id.action_login:
        {
			// The result arrives in onLoginAuthenticationComplete.
			new LoginAuthenticationAsyncTask().execute(this);
          return true;
        }
        case R.id.action_logout:
        {
			// The progress dialog stays up until onLogOffComplete calls onMenuItemSelected, which
			// hides it.
			AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, "Logging off...");
			new LogoffAsyncTask().execute(this);
          return true;
        }
        default:
            // False lets the framework go on handling ids this switch does not know.
            return false;
        }
    }

	@Override
	public void OnGetMsisdnDetailComplete(String msisdn, String msisdnDetail) {
		// Stores the new details and refreshes the visible screen if it is a balances, bundles or
		// settings screen. A LoginRequiredException leads to the login screen, other errors are
		// ignored, and the progress dialog is hidden in every case.
		mMsisdnDetails = msisdnDetail;
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
		if (frag != null) {
			try {
				if (frag instanceof BalancesFragment) {
					((BalancesFragment) frag).updateBalanceView(null);
				} else if (frag instanceof BundlesFragment) {
					((BundlesFragment) frag).updateBundlesView(null);
				} else if (frag instanceof SettingsFragment) {
					((SettingsFragment) frag).updateSettingsView(null);
				}
			} catch (Exceptions.LoginRequiredException exc) {
				AuthenticationHelper.displayLoginFragment(this);
			} catch (Exception exc) {
				// FAIL Silently
			}
		}				
		AuthenticationHelper.hideDialog(this);
	}
	
	@Override
	public void OnGetEligibleBundlesComplete(String msisdn, String msisdnDetail) {
		// Bundle results are also stored in mMsisdnDetails, so the same three screens refresh from
		// the same field.
		mMsisdnDetails = msisdnDetail;
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
		if (frag != null) {
			try {
				if (frag instanceof BalancesFragment) {
					((BalancesFragment) frag).updateBalanceView(null);
				} else if (frag instanceof BundlesFragment) {
					((BundlesFragment) frag).updateBundlesView(null);
				} else if (frag instanceof SettingsFragment) {
					((SettingsFragment) frag).updateSettingsView(null);
				}
			} catch (Exceptions.LoginRequiredException exc) {
				AuthenticationHelper.displayLoginFragment(this);
			} catch (Exception exc) {
				// FAIL Silently
			}
		}				
		AuthenticationHelper.hideDialog(this);
	}

	@Override
	public void onNetworkAuthenticationComplete(String onnetMsisdn, int securityLevel, String sessionToken) {
		// Stores the network identity, then rebuilds the options menu using the framework method
		// on Honeycomb and later or the support method before it. It then redraws the remembered
		// item under the new security level.
		mOnnetMsisdn = onnetMsisdn;
		mSecurityLevel = securityLevel;
		mSessionToken = sessionToken;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	invalidateOptionsMenu();
        } else {    
        	supportInvalidateOptionsMenu();
        }
        onMenuItemSelected(mMenuItem);

	}
	
	@Override
	public void onSendRegistrationOtpComplete(String emailAddress) {
		// The OTP dialog is shown for the address the code was sent to.
		AuthenticationHelper.displayOtpDialogFragment(this, emailAddress);
	}
	
	@Override
	public void onVerifyRegistrationOtpComplete(String otp, String process) {
		// The registration screen is found by its tag. The view is updated before the OTP is set;
		// an IllegalStateException, for example from a detached fragment, is ignored.
		RegisterUserFragment frag = (RegisterUserFragment) getSupportFragmentManager().findFragmentByTag(AuthenticationHelper.TAG_REGISTER_USER_FRAGMENT);
		if (frag != null) {
			try {
				frag.updateRegisterUserView(process);
				frag.setOtp(otp);
			} catch (IllegalStateException exc) {
			}
		}
	}

	@Override
	public void onRegisterUserAndAssociateComplete(String msisdn, int securityLevel) {
		Log.d("telkom mobile","Authentication Activity - register & associate complete");
        Log.d("telkom mobile","displayLoginFragment - clear fragment stack");
		// The back stack is emptied first so the screens left after the security change start from
		// the selector.
		try {
	        FragmentManager fm = this.getSupportFragmentManager();
	        while (fm.getBackStackEntryCount() != 0) {
            	fm.popBackStackImmediate((String) null, 0);
            	fm.executePendingTransactions();
	        }
		} catch (Exception exc) {
			Log.d("telkom mobile","Data8ta - clear fragment stack (displayLoginFragment) Error - " + exc.getMessage());
		}
		
		AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, "Updating security...");
		// The current login state goes along to the task. Its completion arrives in
		// onChangeMsisdnSecurityLevelComplete.
		new ChangeMsisdnSecurityLevelAsyncTask().execute(this, msisdn, securityLevel, isLoggedIn());
	}		
		
	@Override
	public void onChangeMsisdnSecurityLevelClick(String msisdn, int securityLevel) {
		AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, "Updating security...");
		// This path always passes false as the last argument, while the registration path passes
		// isLoggedIn().
		new ChangeMsisdnSecurityLevelAsyncTask().execute(this, msisdn, securityLevel, false);	
	}
	
	@Override
	public void onChangeMsisdnSecurityLevelComplete(String msisdn, int securityLevel) {
		// Only a change for this device's own on-net number updates the local level. Login is then
		// checked again, and that callback redraws the screens.
		if (msisdn.equals(mOnnetMsisdn)) {
			mSecurityLevel = securityLevel;
		}
		new LoginAuthenticationAsyncTask().execute(this);
	}

	@Override
	public void onRedeemVoucherComplete() {
		Log.d("telkom mobile","redeem voucher complete");
		// Only a visible vouchers screen is refreshed. An IllegalStateException from the update is
		// ignored.
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content);
		if (frag != null && frag instanceof VouchersFragment) {
			try {
				((VouchersFragment) frag).updateView();
			} catch (IllegalStateException exc) {
			}
		}
	}//end onRedeemVoucherComplete

	@Override
	public void onLoginAuthenticationComplete(boolean isLoggedIn, String profile, String username) {
		// After the state is stored and the menu is rebuilt, a tablet redraws the remembered item.
		// A phone pops a login screen off the top, refreshes a settings screen in place, and
		// leaves other screens alone. A failed login, or a LoginRequiredException from the
		// refresh, shows the login screen.
		mIsLoggedIn = isLoggedIn;
		mProfile = profile;
		mUsername = username;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	invalidateOptionsMenu();
        } else {    
        	supportInvalidateOptionsMenu();
        }
    	try {
			if (isLoggedIn()) {
				if (getResources().getBoolean(R.bool.twoPane)) {
					onMenuItemSelected(mMenuItem);
				} else {
					FragmentManager manager = getSupportFragmentManager();
					if (manager != null) {
						Fragment currentFrag = manager.findFragmentById(R.id.content);
						if (currentFrag != null) {
							if (currentFrag instanceof LoginFragment) {
								this.onBackPressed();
							} else if (currentFrag instanceof SettingsFragment) {
								((SettingsFragment) currentFrag).updateSettingsView(null);
							}
						}
					}
				}
			} else {
				AuthenticationHelper.displayLoginFragment(this);
			}
		} catch (Exceptions.LoginRequiredException e) {
			AuthenticationHelper.displayLoginFragment(this);
		}
	}

	@Override
	public void onLoginSuccessful(String profile, String username) {
		// The task confirms the login and delivers profile and username. The flag is set at once
		// so the UI treats the user as logged in until that callback overwrites it.
		new LoginAuthenticationAsyncTask().execute(this);
		mIsLoggedIn = true;
	}

	@Override
	public void onLogOffComplete() {
		// Session identity is cleared here, but the token and security level are kept. The content
		// is redrawn only while in the foreground, so a protected screen turns into the login
		// screen.
		mUsername = null;
		mIsLoggedIn = false; 
		mProfile = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	invalidateOptionsMenu();
        } else {    
        	supportInvalidateOptionsMenu();
        }
	    if (!this.mAppInBackground) {
	        onMenuItemSelected(mMenuItem);
	    }
	}

	@Override
	public void onRegisterUserClicked() {
		// The registration screen gets the on-net number.
		AuthenticationHelper.displayRegisterUserFragment(this, mOnnetMsisdn);
	}

	@Override
	public void onSubmitRegistrationDetailClicked(RegisterUserDetailsVO registerUserDetailsVO) {
		try {
			// A null message is passed for the progress dialog.
			AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, null);
			new RegisterUserAndAssociateAsyncTask().execute(this, registerUserDetailsVO);
		} catch (Exception e) {
			Log.d("telkom mobile","Exception while registering user: " + e.getMessage());
			
		}
	}
	
	@Override
	public void onVerifyEmailAddressClicked(String emailAddress) {
		try {
			AuthenticationHelper.displayDialog(this, DialogHelperFragment.DIALOG_PROGRESS, "Sending OTP...");
			new SendRegistrationOtpAsyncTask().execute(this, emailAddress);
		} catch (Exception e) {
			Log.d("telkom mobile","Exception sending OTP: " + e.getMessage());
			
		}
	}
	
	/**
	 * Returns the text after the last "/", for example "a/b/c.png" gives "c.png". With no slash,
	 * lastIndexOf gives -1, the start index becomes 0 and the whole string is returned.
	 */
	public static String getFilenameFromUrl(String url) {
		return url.substring(url.lastIndexOf("/")+1);
	}
	
	@Override
	public void openPromo(String url) {
        // The URL is handed to whichever app handles ACTION_VIEW for it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));

        startActivity(i);
	}
	
	@Override
	public void removeLocationUpdates(LocationListener listener) {
		// Used by onStop, by the store locator before it registers a new listener, and by callers
		// through MapsCallbacks.
		mLocationManager.removeUpdates(listener);
	}

	/**
	 * The getters below expose the shared state to fragments and tasks. The values change only in
	 * onCreate, the completion callbacks and updateSessionDetails.
	 */
	@Override
	public String getOnnetMsisdn() {
		return mOnnetMsisdn;
	}

	@Override
	public String getProfile() {
		return mProfile;
	}

	@Override
	public int getSecurityLevel() {
		return mSecurityLevel;
	}

	@Override
	public String getSessionToken() {
		return mSessionToken;
	}
	
	@Override
	public String getUsername() {
		return mUsername;
	}
	
	@Override
	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}

	/**
	 * True between onStop and the next onResume.
	 */
	@Override
	public boolean isAppInBackground() {
		return mAppInBackground;
	}

	@Override
	public String getMsisdnDetailsJSON() {
		return mMsisdnDetails;
	}
	
	@Override
	public String getMenuJSON() {
		return mDynamicMenusJson;	
	}
	
	@Override
	public ArrayAdapter<MenuItemWrapper> getMenuAdapter() {
		return mMenuAdapter;	
	}
	

	/**
	 * Scans the adapter in order and returns the first item whose location contains the argument,
	 * so "^ManageSecurity" also matches a longer location containing it. Returns null when none
	 * matches; onMenuItemSelected ignores null.
	 */
	@Override
	public MenuItemWrapper getMenuItem(String location) {

		for(int i=0;i < mMenuAdapter.getCount();i++)
		{
			if(mMenuAdapter.getItem(i).getLocation().contains(location))
			{
				return mMenuAdapter.getItem(i);
			}
		}
		return null;
	}
	
	@Override
	public String getContentPortalJSON() {
		return mContentPortal;	
	}
	
	@Override
	public void updateSessionDetails(String sessionToken) {
		// Lets a task that renews the session store the new token for later requests.
		mSessionToken = sessionToken;
	}
	
	private ArrayAdapter<MenuItemWrapper> generateMenuAdapter(String json) {
		
		// Kept as the fallback when parsing fails. The adapter is then empty, and on a tablet
		// onResume selects nothing.
		ArrayList<MenuItemWrapper> menus = new ArrayList<MenuItemWrapper>();
		try {
			menus = AuthenticationHelper.generateMenus(json);
		} catch (JSONException e) {
			Log.d("telkom mobile",e.getMessage());
		} catch (Exceptions.TechnicalException e) {
			Log.d("telkom mobile","Menus not available - " + e.getMessage());
		}		
		
	    // Each row uses the selector_item layout, and ArrayAdapter fills android.R.id.text1 with
	    // the item's toString text.
	    return new ArrayAdapter<MenuItemWrapper>(this, R.layout.selector_item, android.R.id.text1, menus);
	}
}
