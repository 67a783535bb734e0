/*
 * Lets the user pick one of their mobile numbers, view the bundles that number can buy, and buy
 * one. In onResume a spinner is filled with the numbers, and picking a number shows a loading
 * dialog and starts GetEligibleBundlesAsyncTask. updateBundlesView reads the number's details JSON
 * from the host Callbacks, groups the eligible bundles by type into mBundleAdapter and shows them
 * in an expandable list. Tapping a bundle opens ConfirmationDialogFragment, whose OK button finds
 * this fragment in R.id.content and calls confirmClick. confirmClick runs BundleTask, which sends
 * the purchase off the main thread and then shows a dialog with the outcome.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.asynctask.GetEligibleBundlesAsyncTask;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.DummyCallbacks;
import za.co.cyrezo.android.data8ta.util.Exceptions.BusinessException;
import za.co.cyrezo.android.data8ta.util.Exceptions.LoginRequiredException;
import za.co.cyrezo.android.data8ta.util.Exceptions.OldContextException;
import za.co.cyrezo.android.data8ta.util.Exceptions.TechnicalException;

/**
 * Implements OnItemSelectedListener itself, so onResume can register this fragment as the
 * spinner's listener.
 */
public class BundlesFragment extends Fragment implements OnItemSelectedListener{

	/**
	 * One shared DummyCallbacks object that is swapped in on detach, so mCallbacks does not keep
	 * pointing at a detached activity.
	 */
	private static DummyCallbacks sDummyCallbacks = new DummyCallbacks();
	/**
	 * The host activity, checked in onAttach; it supplies the security level, the login state and
	 * the details JSON for the selected number.
	 */
	private Callbacks mCallbacks;
	/**
	 * Rebuilt on each successful parse in updateBundlesView; null means the empty-bundle text is
	 * shown. The child click listener reads from it.
	 */
	private BundleAdapter mBundleAdapter;

	protected static BundlesFragment newInstance(String bundles){
		return new BundlesFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement Callbacks");
		}

		// This cast cannot fail after the instanceof check above.
		mCallbacks = (Callbacks) activity;

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Calls made through mCallbacks after detach reach sDummyCallbacks instead of the old
		// activity.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Store a non-null value so the saved state is never empty
		outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
		super.onSaveInstanceState(outState);
		this.setUserVisibleHint(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.bundles,
				container, false);
	}

	@Override
	public void onResume() {

		// Every early return below still calls super.onResume, because Android requires each path
		// of this method to call through.
		View bundleView = getView();

		if(bundleView == null){
			bundleView = getView();
			if(bundleView == null){
				Log.d("telkom mobile","BundlesView is null");
				super.onResume();
				return;
			}
		}

		Context con = getActivity();
		if(con == null){
			Log.d("telkom mobile","bundlesFragment onResume - Fragment not ready to resume");
			super.onResume();
			return;
		}

		// Starts as an empty adapter and is replaced by the helper's list of numbers; the cast
		// needs the host activity to be a FragmentActivity.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				(FragmentActivity) mCallbacks,
				android.R.layout.simple_spinner_item);
		try{
			// If a login is needed, the login screen is shown and the spinner is left unfilled.
			adapter = AuthenticationHelper.getMsisdnStringList(con);
		}catch(LoginRequiredException e){
			Log.d("telkom mobile","bundlesFragment - onResume - login required");
			AuthenticationHelper.displayLoginFragment(con);
			super.onResume();
			return;
		}

		// The details table and heading stay hidden until updateBundlesView decides, from the
		// security level and login state, whether to show them.
		TableLayout bundleDetails = (TableLayout)
				bundleView.findViewById(R.id.bundle_details_table);
		bundleDetails.setVisibility(View.INVISIBLE);
		TextView bundleHeading = (TextView)
				bundleView.findViewById(R.id.bundles_details_heading);
		bundleHeading.setVisibility(View.INVISIBLE);

		// With at least one number, the spinner reports its first selection through
		// onItemSelected, so loading starts without a tap.
		if(adapter.getCount()>0){

			Spinner msisdnSelector = (Spinner) bundleView.findViewById(R.id.list_msisdn);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			msisdnSelector.setAdapter(adapter);
			msisdnSelector.setOnItemSelectedListener(this);	


		} else {
			// With no numbers, only the data_empty text remains visible.
			bundleView.findViewById(R.id.data_empty).setVisibility(View.VISIBLE);
			bundleView.findViewById(R.id.bundle_details_table).setVisibility(View.GONE);
			bundleView.findViewById(R.id.bundles_details_heading).setVisibility(View.GONE);
			bundleView.findViewById(R.id.bundle_purchase_list).setVisibility(View.GONE);
		}

		super.onResume();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int pos, long id) {

		// A selection can arrive after the fragment has left its activity; in that case nothing is
		// loaded.
		Context con = getActivity();
		if(con == null)
			return;

		String msg = "Loading bundle detail";
		// The row view may be null or not a TextView; the catch then ends the message with a bare
		// "..." so it reads "Loading bundle detail...".
		try{
			msg+=" for " + ((TextView) view).getText() + "...";
		}catch(Exception e){
			msg+="...";
		}

		AuthenticationHelper.displayDialog(con, DialogHelperFragment.DIALOG_LOADING, msg);

		// Passes the context and the selected spinner position to the task.
		new GetEligibleBundlesAsyncTask().execute(con, pos);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {


	}

	/**
	 * A null argument falls back to getView(); if that is also null, the method logs and returns
	 * without changing anything.
	 */
	public void updateBundlesView(View bundlesView){
		try{
			if(bundlesView == null){
				bundlesView = getView();
				if(bundlesView == null){
					Log.d("telkom mobile","BundlesView is null");
					return;
				}
			}

			// The details table is shown when the number's security level is
			// MSISDN_SECURITY_PROTECTED or the user is logged in, and hidden otherwise.
			int securityLevel = mCallbacks.getSecurityLevel();
			boolean isLoggedIn = mCallbacks.isLoggedIn();

			if(securityLevel==AuthenticationHelper.MSISDN_SECURITY_PROTECTED || isLoggedIn) {
				bundlesView.findViewById(R.id.bundle_details_table).setVisibility(View.VISIBLE);
				bundlesView.findViewById(R.id.bundles_details_heading).setVisibility(View.VISIBLE);
			}
			else {
				bundlesView.findViewById(R.id.bundle_details_table).setVisibility(View.GONE);
				bundlesView.findViewById(R.id.bundles_details_heading).setVisibility(View.GONE);
			}


			// Expects resultCode "0" and a result array whose first entry holds msisdn and
			// eligibleBundles. Any other code throws TechnicalException, which is only logged
			// below, so the list keeps its previous state.
			JSONObject json = new JSONObject(mCallbacks.getMsisdnDetailsJSON());
			String result = json.getString("resultCode");
			if(result.equalsIgnoreCase("0")) {
				JSONObject mainObject;
				// An empty result array makes getJSONObject(0) throw; the outer catch then shows
				// the DIALOG_HOUSTON dialog.
				mainObject = json.getJSONArray("result").getJSONObject(0);
				// The bundles of an earlier number never stand for this one.
				mBundleAdapter = null;
				try {
					// A missing eligibleBundles or msisdn shows DIALOG_HOUSTON here, but the
					// method carries on with a null adapter and shows bundle_empty.
					JSONObject infoObject = mainObject.getJSONObject("eligibleBundles");
					String msisdn = mainObject.getString("msisdn");
					result = infoObject.getString("resultCode");
					ArrayList<BundleGroup> bundleGroups = null;
					// A non-zero resultCode for the bundles leaves mBundleAdapter null, so the
					// empty-bundle text is shown.
					if(result.equalsIgnoreCase("0")) {
						// Bundle exists
						try{
							JSONArray bundlesArray = infoObject.getJSONArray("bundles");
							// generateRows returns null for an empty array, which also leads to
							// the empty state.
							bundleGroups = generateRows(msisdn,bundlesArray);	
						} catch(JSONException e){
							// Unreadable bundle list is treated as no bundles
						}

						if(bundleGroups == null) 
							mBundleAdapter = null;
						else
							mBundleAdapter = new BundleAdapter(getActivity(), bundleGroups);
					}
				} catch (JSONException e) {
					AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_HOUSTON, null);
				}

			} else 
				throw new TechnicalException();

			final ExpandableListView listView = (ExpandableListView) bundlesView.findViewById(R.id.bundle_purchase_list);

			if(mBundleAdapter != null) {
				listView.setAdapter(mBundleAdapter);
				listView.setVisibility(View.VISIBLE);
				bundlesView.findViewById(R.id.bundle_empty).setVisibility(View.GONE);
			} else {
				bundlesView.findViewById(R.id.bundle_purchase_list).setVisibility(View.GONE);
				bundlesView.findViewById(R.id.bundle_empty).setVisibility(View.VISIBLE);
			}

			listView.setOnChildClickListener(new OnChildClickListener() {
				
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					

					// Group and child positions index straight into the same lists the adapter
					// draws from, so they pick out the tapped row.
					final String bundleId = mBundleAdapter.bundleGroups.get(groupPosition).bundles.get(childPosition).id;
					final String msisdn = mBundleAdapter.bundleGroups.get(groupPosition).bundles.get(childPosition).msisdn;
					final String name = mBundleAdapter.bundleGroups.get(groupPosition).bundles.get(childPosition).name;
					final String price = mBundleAdapter.bundleGroups.get(groupPosition).bundles.get(childPosition).price;

					// Show confirmation first
					
					ConfirmationDialogFragment confirm =
							new ConfirmationDialogFragment(bundleId,msisdn,name,price);
					
					// Shown through the same fragment manager that holds this fragment, which is
					// where the OK handler looks it up by R.id.content.
					confirm.show(getFragmentManager(), "confirm");
					return true;
					
				}
			});

		} catch(JSONException e){
			Log.d("telkom mobile", e.getMessage());
			AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_HOUSTON, null);
		} catch(NullPointerException e) {
			TextView dataEmpty = (TextView) bundlesView.findViewById(R.id.data_empty);
			dataEmpty.setText("Unable to retrieve bundle detail");
			dataEmpty.setVisibility(View.VISIBLE);
			bundlesView.findViewById(R.id.bundle_details_table).setVisibility(View.GONE);
			bundlesView.findViewById(R.id.bundles_details_heading).setVisibility(View.GONE);
			bundlesView.findViewById(R.id.bundle_purchase_list).setVisibility(View.GONE);
		} catch(TechnicalException e){
			// Reached when the details resultCode is not "0"; the failure is only logged and no
			// dialog is shown.
			Log.d("telkom mobile", "Bundles not available - " + e.getMessage());
		}
	}
	
    /**
     * A static class with a public no-argument constructor, so the system can recreate it. Its
     * data travels in the arguments rather than the fields, so it survives recreation.
     */
    public static class ConfirmationDialogFragment extends DialogFragment {

    	private String mBundleId;
    	private String mMsisdn;
    	private String mName;
    	private String mPrice;
    	
    	public ConfirmationDialogFragment() {
    		// Empty constructor, so the fragment can be recreated from its arguments.
    	}
    	
    	public ConfirmationDialogFragment(String id, String msisdn, String name, String price){
    		Bundle args = new Bundle();
    		// The array order is id, msisdn, name, price, and onCreateDialog reads it back by
    		// these same indices.
    		args.putStringArray("bundle", new String[] {id, msisdn, name, price});
    		setArguments(args);
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// The fields are filled from the arguments on every creation, so they are set again
        	// after the dialog is recreated.
        	String[] bundle = getArguments().getStringArray("bundle");
        	mBundleId = bundle[0];
        	mMsisdn = bundle[1];
        	mName = bundle[2];
        	mPrice = bundle[3];

        	Context con = getActivity();
        	// Returns no dialog once the fragment has left its activity.
        	if(con == null)
        		return null;
        	
        	// Create an instance of the dialog builder and set some attributes
        	AlertDialog.Builder builder = new AlertDialog.Builder(con);
            // The price is used as the JSON gave it, with "R" put in front. For a name of "1GB"
            // and a price of "99", the text reads: Confirm Purchasing bundle "1GB" for R99 for the
            // number …?
            String confirmMessage = "Confirm Purchasing bundle \"" + mName + 
    					"\" for R" + mPrice + " for the number " + mMsisdn + "?";

            WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            boolean wifiOn = wifi.isWifiEnabled();
                
            // When Wi-Fi is on, a warning that the purchase may be for a router is put in front of
            // the same question.
            if(wifiOn)
             	confirmMessage = "Wifi is enabled and you may be purchasing a " + 
            				"bundle for your router rather than your mobile phone. " +
          					"Confirm Purchasing bundle \"" + mName + 
      					"\" for R" + mPrice + " for the number " + mMsisdn + "?";  
        		
        	
        	builder.setTitle("Confirm Bundle purchase");
        	builder
        	.setMessage(confirmMessage)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        		// Relies on the fragment in R.id.content being a BundlesFragment; the purchase
        		// itself starts in confirmClick.
        		public void onClick(DialogInterface dialog, int id) {
        			// User clicked OK button
        			// The bundles screen shown under the dialog, also after recreation
        			((BundlesFragment) getFragmentManager().findFragmentById(R.id.content)).confirmClick(mBundleId,mMsisdn);
        		}
        	})
        	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        			// User cancelled the dialog
        			dismiss();
        		}
        	}) ;

        	// Create the AlertDialog object and return it
        	return builder.create();
        }
    }
	
	/**
	 * Shows the progress dialog first, and BundleTask hides it in onPostExecute. The id is passed
	 * before the msisdn, and doInBackground reads them as params[0] and params[1].
	 */
	protected void confirmClick(String bundleId, String msisdn){
		
			// Start the bundle purchase
			AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_PROGRESS, null);
	
			new BundleTask().execute(bundleId, msisdn);
			
		
	}

	/**
	 * Makes the purchase call on a background thread and keeps any failure in except.
	 * onPostExecute runs on the UI thread and turns that failure into a dialog.
	 */
	private class BundleTask extends AsyncTask<String,Void,Void> {

		private Exception except;

		@Override
		protected void onPreExecute() {

			// Cleared before the run, so onPostExecute reports only what this run stored.
			except = null; // Reset Exception

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {

				// When logged in, the two pairs are percent-encoded in UTF-8 and appended to the
				// protected URL as a query, for example ?key=value&key2=value2. Otherwise the
				// pairs are handed to getDetail together with the public purchase URL.
				if(mCallbacks.isLoggedIn()) {
					// We are logged in, so purchase bundle using protected services
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					// getString reads the fragment's resources, so the fragment must still be
					// attached while this runs.
					String url = getString(R.string.platform_url_protected_purchaseBundle);
					if(params[1] != null) {
						nameValuePairs.add(new BasicNameValuePair("huaweiRef", params[0]));
						nameValuePairs.add(new BasicNameValuePair("msisdn", params[1]));
						url += "?" + URLEncodedUtils.format(nameValuePairs,"UTF-8");
					}

					AuthenticationHelper.getProtectedDetail(getActivity(), url);              	
				} else {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("huaweiRef", params[0]));
					nameValuePairs.add(new BasicNameValuePair("msisdn", params[1]));
					AuthenticationHelper.getDetail(getActivity(), 
							getString(R.string.platform_url_purchaseBundle),
							nameValuePairs);
				}

			} catch (LoginRequiredException e) {
				except = e;
			}catch (IOException e) {

				// A network failure becomes a TechnicalException whose message warns that the
				// purchase may still have gone through; that message appears in the
				// technical-error dialog.
				except = new TechnicalException("The Bundle purchase may have failed. " +
						"If you do not receive an SMS confirming the bundle purchase, " +
						"please try again.");
			}catch (TechnicalException e){
				except = e;
			} catch (JSONException e) {
				except = e;
			} catch (BusinessException e){
				except = e;
			}catch (OldContextException e) {
				except = e;
			}

			// The result type is Void, so the outcome is carried only by except.
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			super.onPostExecute(params);

			// If the activity is gone, no dialog can be shown, so the result is dropped.
			if(BundlesFragment.this.getActivity() == null)
				return;

			// The progress dialog is hidden before any outcome dialog, so the two never appear
			// together.
			AuthenticationHelper.hideDialog(getActivity());

			if(except != null){
				// There was an exception
				if(except instanceof IOException){
					
					AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_ENABLE_3G, null);
					
				} else if(except instanceof TechnicalException) {
					
					// A TechnicalException without a message gets a generic retry text.
					if(except.getMessage() == null)
						AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_TECHNICAL_ERROR,
								"Failed to purchase bundle. Please try again in a moment.");
					else
						AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_TECHNICAL_ERROR,
								except.getMessage());
				} else if(except instanceof OldContextException) {
					
					
					// Shows a session-expired dialog that carries the exception's message.
					SessionExpiredDialogFragment confirm =
							new SessionExpiredDialogFragment(getActivity(), except.getMessage());
					confirm.show(getActivity().getSupportFragmentManager(), "confirm");
					
				} else if (except instanceof LoginRequiredException){
					
					// The message is shown as a toast, and then the login screen opens.
					Toast.makeText(getActivity(), except.getMessage(), Toast.LENGTH_LONG).show();
					AuthenticationHelper.displayLoginFragment(getActivity());
					
				} else if (except instanceof JSONException){
					
					AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_HOUSTON, null);
					
				} else if (except instanceof BusinessException){
					
					AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_TECHNICAL_ERROR, except.getMessage());
					
				} 
				

			} else {
				// Success, so display confirmation
				AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_PURCHASE_SUCCESS, null);
				
			}

		}
	}

	/**
	 * Groups are bundle types and children are the bundles of each type; every position indexes
	 * straight into bundleGroups and its lists.
	 */
	private class BundleAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;
		private ArrayList<BundleGroup> bundleGroups;

		public BundleAdapter(Context context, ArrayList<BundleGroup> groups){
			mInflater = LayoutInflater.from(context);
			bundleGroups = groups;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parentView) {


			// Inflates a new view on every call. The arrow image is switched to nav_android_up
			// only for an expanded group; otherwise it keeps the layout's image.
			View view = mInflater.inflate(R.layout.bundles_list_separator, parentView, false);

			((TextView) view.findViewById(R.id.bundle_group_name))
			.setText(bundleGroups.get(groupPosition).name);			

			if(isExpanded){
				ImageView arrow = (ImageView) (view.findViewById(R.id.group_arrow));
				arrow.setImageResource(R.drawable.nav_android_up);

			}

			return view;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parentView) {

			BundleGroup group = bundleGroups.get(groupPosition);
			BundleRow bundle = group.bundles.get(childPosition);

			View view = mInflater.inflate(R.layout.bundles_list_item, parentView, false);

			((TextView) view.findViewById(R.id.bundle_name))
			.setText(bundle.name);

			((TextView) view.findViewById(R.id.bundle_price))
			.setText("R" + bundle.price);

			return view;

		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return bundleGroups.get(groupPosition).bundles.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child and group ids are simply their positions.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return bundleGroups.get(groupPosition).bundles.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return bundleGroups.get(groupPosition);
		}

		@Override
		public int getGroupCount() { 
			return bundleGroups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void notifyDataSetChanged() {

			super.notifyDataSetChanged();
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		@Override
		public boolean isEmpty() {

			// This check allows a null list, but the other methods expect bundleGroups to be
			// non-null.
			return (bundleGroups == null || bundleGroups.isEmpty());
		}

		@Override
		public boolean areAllItemsEnabled() {

			return true; 
		}


	}

	/**
	 * One bundle type name with its rows, kept in the order they appeared in the JSON.
	 */
	private class BundleGroup {
		String name;
		ArrayList<BundleRow> bundles;

		public BundleGroup(String name, ArrayList<BundleRow> rows){
			this.name = name;
			bundles = rows;
		}
	}

	/**
	 * Each row keeps its own msisdn, so the confirmation dialog does not need to read the spinner
	 * selection.
	 */
	private class BundleRow {
		String id;
		String name;
		String price;
		String msisdn;

		public BundleRow(String id, String name, String price,String msisdn){
			this.id = id;
			this.name = name;
			this.price = price;
			this.msisdn = msisdn;
		}
	}

	/**
	 * Group the bundles by type into Row Objects
	 * @param msisdn number the bundles belong to
	 * @param bundles JSONArray containing bundles
	 * @return List of bundle groups, or null if there are no bundles
	 * @throws JSONException
	 */
	private ArrayList<BundleGroup> generateRows(String msisdn,JSONArray bundles) throws JSONException{

		// LinkedHashMap keeps groups in order of their first appearance. For example, types [Data,
		// SMS, Data] give a Data group with two rows and then an SMS group with one row, with rows
		// in array order.
		LinkedHashMap<String,ArrayList<BundleRow>> groupMap = new LinkedHashMap<String,ArrayList<BundleRow>>();
		// An empty array returns null, and the caller shows its empty state for that.
		if(bundles.length()==0) return null; 
		for(int i=0;i<bundles.length();i++){
			// A missing "type", reference, "productName" or "price" in any item throws, and the
			// whole list is lost; updateBundlesView treats that as no bundles.
			JSONObject bundle = bundles.getJSONObject(i);
			String thisGroupName = bundle.getString("type");
			if(!groupMap.containsKey(thisGroupName)){
				ArrayList<BundleRow> newList = new ArrayList<BundleRow>();
				groupMap.put(thisGroupName, newList);
			}

			String id = bundle.getString("huaweiRef");
			String name = bundle.getString("productName");
			String price = bundle.getString("price");

			BundleRow tempRow = new BundleRow(id,name,price, msisdn); 
			groupMap.get(thisGroupName).add(tempRow);
		}

		ArrayList<BundleGroup> groupList = new ArrayList<BundleGroup>();
		Iterator<Map.Entry<String, ArrayList<BundleRow>>> it = groupMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ArrayList<BundleRow>> pairs = it.next();
			groupList.add(new BundleGroup(pairs.getKey(),pairs.getValue()));
		}

		return groupList;
	}

}
