/*
 * Shows the user's numbers, each with a protect/unprotect toggle, and also shows read-only network
 * facts: SIM operator, roaming, connection type, Wi-Fi state and SSID. onResume drives each
 * refresh. It first rebuilds the security table with updateSettingsView, and if login is required
 * it opens the login screen and skips the network part. Toggling a number's control compares the
 * chosen level with the level stored in the tagged MsisdnDetailVO. On a real change it either
 * opens user registration or shows ConfirmationDialogFragment. That dialog's OK starts
 * ChangeMsisdnSecurityLevelAsyncTask, and its Cancel sets the control back to the stored level.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.asynctask.ChangeMsisdnSecurityLevelAsyncTask;
import za.co.cyrezo.android.data8ta.domain.CustomTextView;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.DummyCallbacks;
import za.co.cyrezo.android.data8ta.util.Exceptions;
import za.co.cyrezo.android.data8ta.vo.MsisdnDetailVO;

public class SettingsFragment extends Fragment {

    /**
     * Set from the host activity in onAttach and swapped for the shared dummy in onDetach.
     * updateSettingsView also casts it to FragmentActivity, so it must still be the attached
     * activity when the table is built.
     */
    private Callbacks mCallbacks;

    /**
     * One instance shared by every SettingsFragment, assigned on detach so that listeners firing
     * later call it instead of the detached activity.
     */
    private static DummyCallbacks sDummyCallbacks = new DummyCallbacks();

    /**
     * Returns a fresh fragment with no arguments; nothing from the receiver is carried over.
     */
    protected SettingsFragment newInstance() {
        return new SettingsFragment();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settings, container, false);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here at attach time means that every later call through mCallbacks reaches the
        // host until onDetach.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement Callbacks");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onResume() {

    	// A null activity means the fragment is not attached. Each early return still calls
    	// super.onResume, because the support Fragment throws if a subclass skips it.
    	Context con = getActivity();
    	if(con == null) {
    		// fragment has not been initialized - ie not ready
    		Log.d("telkom mobile", "settingsFragment onResume - Fragment not ready to resume");		
     		super.onResume();
    		return;    		
    	}
    	
    	View settingsView = this.getView();
        if (settingsView == null) {
            settingsView = this.getView();
            //if still null exit
            if(settingsView == null) {
            	Log.d("telkom mobile", "SettingsView is null");
                super.onResume();
            	return;
            }
        }

        // The security table is refreshed before the network rows. When login is required, the
        // login screen is shown and the network and Wi-Fi sections are not touched on this resume.
        try {
			updateSettingsView(settingsView);
		} catch (Exceptions.LoginRequiredException e) {
			Log.d("telkom mobile", "settingsFragment - onResume - login required");
			
            AuthenticationHelper.displayLoginFragment(con);
	 		super.onResume();
	    	return;
			
		}
        
	   	// Everything in this block is optional display. Any exception is logged and swallowed, so
	   	// the Wi-Fi section below still runs.
	   	try {
	    	ConnectivityManager connectivity =
	    		    (ConnectivityManager)getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo info = connectivity.getActiveNetworkInfo();
	    	TelephonyManager telephony =
    	    		    (TelephonyManager)getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

     	    // Operator, roaming and connection type are written only when there is an active
     	    // network, so offline they keep whatever they showed before.
     	    if (info != null && telephony != null) {	 
	    	    int netType = telephony.getNetworkType();
	    	    
	    	    String networkName = telephony.getSimOperatorName();
	    	    TextView network = (TextView) settingsView
	    	    		.findViewById(R.id.network);
	    	    
	    	    network.setText(networkName);
	    	    
	    	    boolean isRoaming = telephony.isNetworkRoaming();
	    	    TextView roaming = (TextView) settingsView
	    	    		.findViewById(R.id.roaming);
	    	    
	    	    roaming.setText(String.valueOf(isRoaming));
	    	   
	    	    // The numeric type from TelephonyManager is turned into a label; codes that are
	    	    // not listed show as "UNKNOWN".
	    	    String connectionType = getNetworkTypeName(netType);
	    	    TextView cType = (TextView) settingsView
	    	    		.findViewById(R.id.connection_type);	    	 
	    	    cType.setText(connectionType);
	    	}
		} catch (Exception ex1) {
			Log.d("telkom mobile",
					"Error while retrieving network settings: " + ex1.getMessage());
		}
	   	
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiOn = wifi.isWifiEnabled();
        TextView wifiText = (TextView) settingsView.findViewById(R.id.wifi_connected);        
        wifiText.setText(String.valueOf(wifiOn));    
        // Both branches set the SSID row's visibility explicitly, because the same view is reused
        // on every resume and may have been hidden or shown last time.
        if(wifiOn) {
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            TextView wifiNetwork = (TextView) settingsView.findViewById(R.id.wifi_network_text);
            wifiNetwork.setText(wifiInfo.getSSID());
            settingsView.findViewById(R.id.row_wifi_network).setVisibility(View.VISIBLE);
        } else {
        	TableRow wifiNetwork = (TableRow) settingsView.findViewById(R.id.row_wifi_network);
        	// GONE rather than INVISIBLE, so the empty row takes no space in the table.
        	wifiNetwork.setVisibility(View.GONE);

        }	   	
		super.onResume();
    }
	
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	
    	// force update onResume on backPress
    	outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
		
    	super.onSaveInstanceState(outState);
		
		// Forces update data on backpress
		setUserVisibleHint(true);	
    	
    }
    
 
	/**
	 * Accepts a null view and falls back to getView, returning quietly if there is still none. It
	 * rebuilds the table with one row per entry from AuthenticationHelper.getMsisdnObjList.
	 * LoginRequiredException from that call is passed on to the caller.
	 */
	public void updateSettingsView(View settingsView) throws Exceptions.LoginRequiredException {
        if(settingsView == null) {
            settingsView = this.getView();
            //if still null exit
            if(settingsView == null) {
            	Log.d("telkom mobile", "SettingsView is null");
            	return;
            }
        }		
		TableLayout securityTable = (TableLayout) settingsView.findViewById(R.id.security_table);
		// Cleared first so that repeated calls, one per resume, never stack duplicate rows.
		// Because this happens before the fetch, a login failure leaves the table empty.
		securityTable.removeAllViews();		

		ArrayAdapter<MsisdnDetailVO> adapter = new ArrayAdapter<MsisdnDetailVO>(
		        (FragmentActivity) mCallbacks, android.R.layout.simple_spinner_item);
	
        try {
			adapter = AuthenticationHelper.getMsisdnObjList(getActivity());
		} catch (Exceptions.LoginRequiredException ex) {
			throw ex;			
		}

        // With no entries, only the data_empty view is shown; otherwise it is hidden again in case
        // an earlier call showed it.
        if(adapter.getCount() == 0) {
            View emptyData = settingsView.findViewById(R.id.data_empty);
            emptyData.setVisibility(View.VISIBLE);
            
        } else {
            settingsView.findViewById(R.id.data_empty).setVisibility(View.GONE);
	        for(int i = 0; i < adapter.getCount(); i++) {
	        	MsisdnDetailVO detailVO = adapter.getItem(i);
	        	
	        	TableRow row = new TableRow(getActivity());
	        	
	        	CustomTextView text = new CustomTextView(getActivity());
	        	text.setPadding(3, 3, 3, 3);
	        	text.setTypeface(AuthenticationHelper.getFont(getActivity(), "FSAlbert"));	        	
	        	text.setTextAppearance(getActivity(), R.style.text_large);
	            
	        	String name;
	        	// Chooses the label. The friendly name wins only when it is non-null and differs
	        	// from the number; otherwise the product name is used. A null result falls back to
	        	// the bare number, and any other result gets " - " plus the number. Example:
	        	// friendly "Work" for number N gives "Work - N"; friendly null and product null
	        	// gives just "N".
	        	if (detailVO.getFriendlyName() != null && !detailVO.getFriendlyName().equals(detailVO.getMsisdn())) {
	        		// in case the user has provided a name to represent the msisdn
	        		name = detailVO.getFriendlyName();
	        	} else {
	        		name = detailVO.getProduct();
	        	}
	        	if (name == null) {
	        		name = detailVO.getMsisdn();
	        	} else if (!name.equals(detailVO.getMsisdn())) {
	        		name += " - " + detailVO.getMsisdn();
	        	}

	        	text.setText(name);
	        	
	        	// Switch is used from API 14 up and ToggleButton below it. Both branches wire the
	        	// same listener logic, so a change to one must be copied to the other.
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		        	Switch securitySwitch = new Switch(getActivity());
	                securitySwitch.setTextOff("Unprotected");
	                securitySwitch.setTextOn("Protected");
		        	// The checked state is set before the listener is attached, so building the
		        	// row does not fire a change.
		        	securitySwitch.setChecked(isMsisdnProtected(detailVO.getSecurityLevel()));
		        	// The detail object rides on the control so that the listener and the dialog's
		        	// Cancel can read the stored security level.
		        	securitySwitch.setTag(detailVO);
		        	securitySwitch.setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener() {
						    @Override
						    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						    	int securityLevel = 0;	
								final MsisdnDetailVO detail = (MsisdnDetailVO) buttonView.getTag();                          
					    	    // check if really changed
								securityLevel = ((isChecked) ? AuthenticationHelper.MSISDN_SECURITY_PROTECTED : AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED);
					    	    if (securityLevel != detail.getSecurityLevel()) {
					    	    	// check if protection is required

					    	    	if(mCallbacks.getSecurityLevel() != AuthenticationHelper.MSISDN_SECURITY_PROTECTED && !mCallbacks.isLoggedIn()) {
					         	        AuthenticationHelper.displayRegisterUserFragment(getActivity(), detail.getMsisdn());
									} else {
										//confirm action	
							            ConfirmationDialogFragment confirm = 
							            		new ConfirmationDialogFragment(detail.getMsisdn(), securityLevel, 
							            				mCallbacks.isLoggedIn(), buttonView);
							    	    confirm.show(getFragmentManager(), "confirm");
									}
					    	    }								

						    }
						});
		        	row.addView(text);
		        	row.addView(securitySwitch);
	        	} else {
		        	// Pre-API-14 path with the same behaviour as the Switch branch above; only the
		        	// row layout differs.
		        	ToggleButton securitySwitch = new ToggleButton(getActivity());
	                securitySwitch.setTextOff("Unprotected");
	                securitySwitch.setTextOn("Protected");
		        	securitySwitch.setChecked(isMsisdnProtected(detailVO.getSecurityLevel()));
		        	securitySwitch.setTag(detailVO);
		        	securitySwitch.setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener() {
						    @Override
						    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						    	int securityLevel = 0;								   
								final MsisdnDetailVO detail = (MsisdnDetailVO) buttonView.getTag();
					    	    // check if really changed
								securityLevel = ((isChecked) ? AuthenticationHelper.MSISDN_SECURITY_PROTECTED : AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED);
					    	    if (securityLevel != detail.getSecurityLevel()) {
					    	    	// check if protection is required

					    	    	if(mCallbacks.getSecurityLevel() != AuthenticationHelper.MSISDN_SECURITY_PROTECTED && !mCallbacks.isLoggedIn()) {
					         	        AuthenticationHelper.displayRegisterUserFragment(getActivity(), detail.getMsisdn());
									} else {
										//confirm action	
							            ConfirmationDialogFragment confirm = 
							            		new ConfirmationDialogFragment(detail.getMsisdn(), securityLevel, 
							            				mCallbacks.isLoggedIn(), buttonView);
							    	    confirm.show(getFragmentManager(), "confirm");
									}
					    	    }								

						    }
						});
		        	TableRow.LayoutParams params = new TableRow.LayoutParams();
		        	// A span of 4 lets the label cover four table columns, leaving the toggle
		        	// after them.
		        	params.span = 4;	        	
		        	row.addView(text, params);
		        	row.addView(securitySwitch);
	        	}
	        	
	        	// Inserting at index i keeps the rows in the adapter's order.
	        	securityTable.addView(row, i);
	        }
        }	
	}
	
	/**
	 * Only MSISDN_SECURITY_UNPROTECTED maps to unchecked. PROTECTED, and any other value not equal
	 * to UNPROTECTED, shows as protected.
	 */
	private static boolean isMsisdnProtected(int securityLevel) {
		boolean isProtected = false;
		if(securityLevel == AuthenticationHelper.MSISDN_SECURITY_PROTECTED) {
			isProtected = true;
		} else if (securityLevel != AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED)
			isProtected = true;
		
		return isProtected;
	
	}
		
	/**
	 * Returns a display label for a TelephonyManager network type code; unlisted codes, including
	 * the unknown type, return "UNKNOWN".
	 */
	private String getNetworkTypeName(int type){
	   String strNetworkType = "UNKNOWN";
	   switch(type){
	   case TelephonyManager.NETWORK_TYPE_GPRS:
	       strNetworkType = "GPRS";
	       break;
	   case TelephonyManager.NETWORK_TYPE_EDGE:
	       strNetworkType = "EDGE";
	       break;
	   case TelephonyManager.NETWORK_TYPE_UMTS:
	       strNetworkType = "UMTS";
	       break;
	   case TelephonyManager.NETWORK_TYPE_CDMA:
	       strNetworkType = "CDMA";
	       break;
	   case TelephonyManager.NETWORK_TYPE_EVDO_0:
	       strNetworkType = "CDMA - EvDo rev. 0";
	       break;
	   case TelephonyManager.NETWORK_TYPE_EVDO_A:
	       strNetworkType = "CDMA - EvDo rev. A";
	       break;
	   case TelephonyManager.NETWORK_TYPE_EVDO_B:
	       strNetworkType = "CDMA - EvDo rev. B";
	       break;
	   case TelephonyManager.NETWORK_TYPE_HSDPA:
	       strNetworkType = "HSDPA";
	       break;
	   case TelephonyManager.NETWORK_TYPE_HSPA:
	       strNetworkType = "HSPA";
	       break;
	   case TelephonyManager.NETWORK_TYPE_HSPAP:
	       strNetworkType = "HSPA+";
	       break;
	   case TelephonyManager.NETWORK_TYPE_HSUPA:
	       strNetworkType = "HSUPA";
	       break;
	   case TelephonyManager.NETWORK_TYPE_1xRTT:
	       strNetworkType = "CDMA - 1xRTT";
	       break;
	   case TelephonyManager.NETWORK_TYPE_IDEN:
	       strNetworkType = "iDEN";
	       break;
	   case TelephonyManager.NETWORK_TYPE_LTE:
	       strNetworkType = "LTE";
	       break;
	   case TelephonyManager.NETWORK_TYPE_EHRPD:
	       strNetworkType = "CDMA - eHRPD";
	       break;
	   default:
	       break;
	    }
	   return strNetworkType;
	}
	
    /**
     * A fragment to display Confirmation Dialog.
     */
    @SuppressLint("ValidFragment")
	public static class ConfirmationDialogFragment extends DialogFragment {
    	/**
    	 * Holds the three values read back from the arguments in onCreateDialog.
    	 */
    	private String msisdn;
    	private int securityLevel;
    	private boolean isLoggedIn;
    	/** The switch to put back on Cancel; a recreated dialog has none, its screen is rebuilt. */
    	private View view = null;

        public ConfirmationDialogFragment() {
        	// Empty constructor, so the fragment can be recreated from its arguments.
        }

        /**
         * The number, target level and login flag go into the arguments bundle, which the
         * framework restores when it recreates the fragment through the empty constructor.
         */
        public ConfirmationDialogFragment(String msisdn, int securityLevel, 
        					boolean isLoggedIn, View view) {
        	Bundle args = new Bundle();
        	args.putString("msisdn", msisdn);
        	args.putInt("securityLevel", securityLevel);
        	args.putBoolean("isLoggedIn", isLoggedIn);
        	setArguments(args);
        	this.view = view;
        }    

    	@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
    		// The values are read from the arguments each time, so both constructors lead to the
    		// same dialog.
    		msisdn = getArguments().getString("msisdn");
    		securityLevel = getArguments().getInt("securityLevel");
    		isLoggedIn = getArguments().getBoolean("isLoggedIn");
    			
    		AlertDialog alertDialog = null;
    		final Context con = getActivity();
    		// Returns null when the dialog is not attached to an activity.
    		if(con == null) {
    			return alertDialog;
    		}
    		
	       	// Use the Builder class for convenient dialog construction
	    	AlertDialog.Builder builder = new AlertDialog.Builder(con);
	    	
	    	String confirmMessage = "Are you sure you want to ";
	    	// The wording is "protect" only for PROTECTED; any other target level asks to
	    	// "unprotect".
	    	if(this.securityLevel == AuthenticationHelper.MSISDN_SECURITY_PROTECTED) {
	    		confirmMessage += "protect";
	    	} else {
	    		confirmMessage += "unprotect";
	    	}
	    	confirmMessage += " this account?";
	    	
	    	builder.setTitle("Change account status");
	    	builder.setMessage(confirmMessage)
	    	       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Shows a progress dialog and then starts the task with the activity,
						// number, target level and login flag. The control keeps the state the
						// user chose, and the tagged detail object is not changed here.
						AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_PROGRESS, "Updating account status...");
						// perform change 
						new ChangeMsisdnSecurityLevelAsyncTask().execute(getActivity(), msisdn, securityLevel, isLoggedIn);

					}
	    	       })
	    	       .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// restore the control to the stored security level
							if(view instanceof ToggleButton){ 
								final MsisdnDetailVO detailVO = (MsisdnDetailVO) ((ToggleButton) view).getTag();
								((ToggleButton) view).setChecked(isMsisdnProtected(detailVO.getSecurityLevel()));
							} else if (view instanceof Switch) {
								final MsisdnDetailVO detailVO = (MsisdnDetailVO) ((Switch) view).getTag();
								((Switch) view).setChecked(isMsisdnProtected(detailVO.getSecurityLevel()));
							}
							dismiss();
						}
	    	        });
	    	// Create the AlertDialog object and return it
	    	alertDialog = builder.create();
			return alertDialog;
    	}
    }    
 
}
