/*
 * Shows the balances of the number picked in a spinner. onResume fills the spinner from
 * AuthenticationHelper, sends the user to login when that throws, or shows an empty state when
 * there are no numbers. A selection shows a loading dialog and starts GetMsisdnDetailAsyncTask
 * with the spinner position. updateBalanceView then parses the JSON the host activity holds,
 * reached through Callbacks, and fills the name, number, rate plan, up to two wallet balances and
 * a bundle list. The host must implement Callbacks; after detach, calls go to a shared
 * DummyCallbacks.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.asynctask.GetMsisdnDetailAsyncTask;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.DummyCallbacks;
import za.co.cyrezo.android.data8ta.util.Exceptions;

public class BalancesFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	/**
	 * One instance shared by every fragment; it stands in for the host after detach so later calls
	 * through mCallbacks do not reach a detached activity.
	 */
	private static DummyCallbacks sDummyCallbacks = new DummyCallbacks();
	/**
	 * Set to the host activity in onAttach and swapped for the dummy in onDetach; it is null
	 * before the first attach.
	 */
	private Callbacks mCallbacks;
	/**
	 * Rebuilt every time updateBalanceView reads bundle rows.
	 */
	private SimpleAdapter mAdapter;
	/**
	 * The last spinner position picked, or -1 before any pick; it is written to the saved state
	 * under ARG_SELECTED.
	 */
	private int mSelected = -1;
	public static final String ARG_SELECTED = "selected";
	
	/**
	 * Factory method for this fragment
	 * @return a new instance of BalancesFragment
	 */
	protected static BalancesFragment newInstance(String balancesXML) {
		return new BalancesFragment();
	}
		
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			// Checking here turns a host without Callbacks into a clear error at attach time,
			// instead of a ClassCastException on the next line.
			throw new IllegalStateException("Activity must implement Callbacks");
		}
		mCallbacks = (Callbacks) activity;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}
	
	@Override
	public void onResume() {
		View balanceView = this.getView();
		// Before onCreateView has produced a view there is nothing to fill, so the method logs and
		// returns.
		if (balanceView == null) {
			balanceView = this.getView();
			if (balanceView == null) {
				Log.d("telkom mobile","BalanceView is null");
				return;
			}
		}
		Context con = getActivity();
		if (con == null) {
			// no activity attached yet
			Log.d("telkom mobile", "balanceFragment onResume - Fragment not ready to resume");
		}
		else {
			// A placeholder adapter. It is replaced by AuthenticationHelper's list, or the method
			// returns from the catch below, so its contents are never shown.
			ArrayAdapter<CharSequence> adapter=new ArrayAdapter<CharSequence>((FragmentActivity)mCallbacks, android.R.layout.simple_spinner_item);
			
			try {
				adapter = AuthenticationHelper.getMsisdnStringList(con);
			} catch (Exceptions.LoginRequiredException e) {
				//not logged in
				Log.d("telkom mobile","balanceFragment - onResume - login required");
				// Without a login the view is left as it is and the login fragment is shown;
				// super.onResume still runs before the early return.
				AuthenticationHelper.displayLoginFragment(con);
				super.onResume();
				return;
			}
			
			LinearLayout layoutSelector = (LinearLayout) balanceView.findViewById(R.id.layout_selector);
			// The selector starts hidden; updateBalanceView shows it again when the security level
			// is protected or the user is logged in.
			layoutSelector.setVisibility(View.INVISIBLE);
			if (adapter.getCount() > 0) {
				//populate spinner
				Spinner spinner = (Spinner) balanceView.findViewById(R.id.list_msisdn);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				// With this listener set, a selection in the spinner reaches onItemSelected, which
				// starts the detail load.
				spinner.setOnItemSelectedListener(this);
			}
			else {
				// no numbers
				View view = balanceView.findViewById(R.id.data_empty);
				view.setVisibility(LinearLayout.VISIBLE);
				view = balanceView.findViewById(R.id.balance_details_table);
				view.setVisibility(LinearLayout.GONE);
				view = balanceView.findViewById(R.id.balance_details_heading);
				view.setVisibility(LinearLayout.GONE);
				view = balanceView.findViewById(R.id.bundle_balances_list);
				view.setVisibility(LinearLayout.GONE);
				view = balanceView.findViewById(R.id.balances_list_heading);
				view.setVisibility(LinearLayout.GONE);
			}
			super.onResume();
		}		
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.balances, container, false);
	}
	
	//handler for selection changes
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
        // Stored before the attached check, so the position is saved even if the fragment has
        // already been detached.
        mSelected = pos;
    		Context con = getActivity();
    		if (con != null) {
    			// only if still attached
    			String msg = "Loading balance detail";
	    		try {
	    			//get selected msisdn from view
	    			TextView textSelected = (TextView) view;
	    			String msisdn = textSelected.getText().toString();
	    			msg += " for " + msisdn + "...";
	    		}
	    		catch (Exception e) {
	    			//just in case there's no view
	    			msg += "...";
	    		}
				// The loading dialog is shown first; the task is given the context and the spinner
				// position, not the number's text.
				AuthenticationHelper.displayDialog(con, DialogHelperFragment.DIALOG_LOADING, msg);
				new GetMsisdnDetailAsyncTask().execute(con, pos);
    		}
	}//end OnItemSelected
	public void onNothingSelected(AdapterView<?> parent) {
		//nuffin
	}//end onNothingSelected
	
	/**
	 * Workaround for a compatibility library bug.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
	    // Keeps the last spinner position in the saved state, next to the placeholder entry.
	    outState.putInt(ARG_SELECTED, mSelected);
	    super.onSaveInstanceState(outState);
	    setUserVisibleHint(true);
	}
	
	/**
	 * Parses the text as a Float and formats it with two decimals and at least one integer digit,
	 * prefixed with "R": "12.5" gives "R12.50" and ".5" gives "R0.50".
	 */
	protected static String formatBalance(String infoString) {
		DecimalFormat df = new DecimalFormat("#0.00");
		Float f = Float.valueOf(infoString);
		return "R" + df.format(f);
	}
	
	/**
	 * Fills the balance screen from the JSON held by the host. With a null argument it falls back
	 * to this fragment's own view and returns if that is null too.
	 */
	public void updateBalanceView(View supportView) {
		View balanceView = supportView;
		if (balanceView == null) {
			// if no argument, try to get supportview as backup
			balanceView = getView();
			if (balanceView == null) {
				Log.d("telkom mobile","BalanceView is null");
				return;
			}
		}
		try {
			// show selector for security level 1 or when logged in
			int securityLevel = mCallbacks.getSecurityLevel();
			boolean isLoggedIn = mCallbacks.isLoggedIn();
			// The selector is visible for protected numbers or logged-in users and removed from
			// layout in every other case.
			if (securityLevel == AuthenticationHelper.MSISDN_SECURITY_PROTECTED || isLoggedIn) {
				LinearLayout layoutSelector = (LinearLayout) balanceView.findViewById(R.id.layout_selector);
				layoutSelector.setVisibility(LinearLayout.VISIBLE);
			}
			else {
				LinearLayout layoutSelector = (LinearLayout) balanceView.findViewById(R.id.layout_selector);
				layoutSelector.setVisibility(LinearLayout.GONE);
			}
			// A NullPointerException raised anywhere in this try, such as from a missing view,
			// lands in the last catch, which shows the "Unable to retrieve balance detail" empty
			// state.
			String rawJSON = mCallbacks.getMsisdnDetailsJSON();
			View view;
			JSONObject json = new JSONObject(rawJSON);
			String resultCodeString = json.getString("resultCode");
			// Only a top-level resultCode of "0" is read further; any other value throws a
			// TechnicalException, which the catch below only logs.
			if (resultCodeString.equalsIgnoreCase("0")) {
				JSONArray balances = json.getJSONArray("result");
				// Only the first element of the result array is used.
				JSONObject jsonArrayItem = balances.getJSONObject(0);
				JSONObject subscriptionDetails;
				// subscriptionDetails section
				String subscriberName = "", subscriberMsisdn = "", ratePlan = "Unable to retrieve data";
				try {					
					// The name is read only when this section's resultCode is "0", but productName
					// is read either way. If subscriptionDetails is absent, the rate plan keeps
					// its error default; if the name was read and productName is absent, the name
					// is overwritten with the error text.
					subscriptionDetails = jsonArrayItem.getJSONObject("subscriptionDetails");
					resultCodeString = subscriptionDetails.getString("resultCode");
					if (resultCodeString.equalsIgnoreCase("0")) {
						subscriberName = subscriptionDetails.getString("name");
					}
					ratePlan = subscriptionDetails.getString("productName");
				}
				catch (JSONException e) {
					subscriberName = "Unable to retrieve data";
				}
					try {
						// The balance section is read only when its own resultCode is "0";
						// otherwise its views keep what an earlier number put there.
						JSONObject balance = jsonArrayItem.getJSONObject("balance");
						resultCodeString = balance.getString("resultCode");
						if (resultCodeString.equalsIgnoreCase("0")) {
							JSONObject subscriberBalance = balance.getJSONObject("subscriberBalance");
							subscriberMsisdn = subscriberBalance.getString("msisdn");
							JSONArray jsonBalances = balance.getJSONObject("subscriberBalance").getJSONArray("balances");
							// A non-empty balances array switches to the wallet layout: the single
							// balance is hidden and wallet 1 is filled from the first element.
							if (jsonBalances.length() > 0) {
								view = balanceView.findViewById(R.id.balances_balance_label);
								view.setVisibility(LinearLayout.GONE);
								view = balanceView.findViewById(R.id.balances_balance);
								view.setVisibility(LinearLayout.GONE);
								view = balanceView.findViewById(R.id.balances_wallet1_label);
								view.setVisibility(LinearLayout.VISIBLE);
								view = balanceView.findViewById(R.id.balances_wallet1_value);
								view.setVisibility(LinearLayout.VISIBLE);
								JSONObject jsonBalance1 = jsonBalances.getJSONObject(0);
								TextView wallet1Label = (TextView) balanceView.findViewById(R.id.balances_wallet1_label);
								wallet1Label.setText(jsonBalance1.getString("description"));
								TextView wallet1Value = (TextView) balanceView.findViewById(R.id.balances_wallet1_value);								
								wallet1Value.setText(formatBalance(jsonBalance1.getString("balanceAmount")));
								// An expiry line is shown only when accountType equals "2500",
								// compared without regard to case; in every other case the info
								// line is hidden.
								if (jsonBalance1.getString("accountType").equalsIgnoreCase("2500")) {
									//valid date, show it
									JSONObject balanceDate = jsonBalance1.getJSONObject("balanceDate");
									// The time string is parsed as a long, which SimpleDateFormat
									// accepts as epoch milliseconds. It is formatted in the
									// default locale and time zone; if formatting fails, the line
									// reads "Expires on " with no date.
									long val = Long.valueOf(balanceDate.getString("time"));
									SimpleDateFormat df;
									String dateString = "";
									try {
										df = new SimpleDateFormat("dd MMM yyyy");
										dateString = df.format(val);
									}
									catch (Exception e) {
										Log.d("balanceFrag",e.getMessage());
									}
									TextView wallet1Expiry = (TextView) balanceView.findViewById(R.id.balances_wallet1_info);
									view = balanceView.findViewById(R.id.balances_wallet1_info);
									view.setVisibility(LinearLayout.VISIBLE);
									wallet1Expiry.setText("Expires on " + dateString);									
								}
								else {
									view = balanceView.findViewById(R.id.balances_wallet1_info);
									view.setVisibility(LinearLayout.GONE);
								}
								//
								// got a second one?
								//
								if (jsonBalances.length() > 1) {
									view = balanceView.findViewById(R.id.balances_wallet2_label);
									view.setVisibility(LinearLayout.VISIBLE);
									view = balanceView.findViewById(R.id.balances_wallet2_value);
									view.setVisibility(LinearLayout.VISIBLE);
									JSONObject jsonBalance2 = jsonBalances.getJSONObject(1);
									TextView wallet2Label = (TextView) balanceView.findViewById(R.id.balances_wallet2_label);
									wallet2Label.setText(jsonBalance2.getString("description"));
									TextView wallet2Value = (TextView) balanceView.findViewById(R.id.balances_wallet2_value);								
									wallet2Value.setText(formatBalance(jsonBalance2.getString("balanceAmount")));
									if (jsonBalance2.getString("accountType").equalsIgnoreCase("2500")) {
										//valid date, show it
										JSONObject balanceDate = jsonBalance2.getJSONObject("balanceDate");
										long val = Long.valueOf(balanceDate.getString("time"));
										SimpleDateFormat df;
										String dateString = "";
										try {
											df = new SimpleDateFormat("dd MMM yyyy");
											dateString = df.format(val);
										}
										catch (Exception e) {
											Log.d("balanceFrag",e.getMessage());
										}
										TextView wallet2Expiry = (TextView) balanceView.findViewById(R.id.balances_wallet2_info);
										view = balanceView.findViewById(R.id.balances_wallet2_info);
										view.setVisibility(LinearLayout.VISIBLE);
										wallet2Expiry.setText("Expires on " + dateString);									
									}
									else {
										view = balanceView.findViewById(R.id.balances_wallet2_info);
										view.setVisibility(LinearLayout.GONE);
									}
								}//end second wallet
								else {
									// no second one, hide fields
									view = balanceView.findViewById(R.id.balances_wallet2_label);
									view.setVisibility(LinearLayout.GONE);
									view = balanceView.findViewById(R.id.balances_wallet2_value);
									view.setVisibility(LinearLayout.GONE);
									view = balanceView.findViewById(R.id.balances_wallet2_info);
									view.setVisibility(LinearLayout.GONE);
								}
							}//end if wallet items
							else {
								// An empty balances array shows the raw balance string after "R "
								// with a space and no formatting, then hides both wallets.
								view = balanceView.findViewById(R.id.balances_balance_label);
								view.setVisibility(LinearLayout.VISIBLE);
								view = balanceView.findViewById(R.id.balances_balance);
								view.setVisibility(LinearLayout.VISIBLE);
								TextView balanceValue = (TextView) balanceView.findViewById(R.id.balances_balance);								
								balanceValue.setText("R " + subscriberBalance.getString("balance"));
								
								view = balanceView.findViewById(R.id.balances_wallet1_label);
								view.setVisibility(LinearLayout.GONE);
								view = balanceView.findViewById(R.id.balances_wallet1_value);
								view.setVisibility(LinearLayout.GONE);
								view = balanceView.findViewById(R.id.balances_wallet1_info);
								view.setVisibility(LinearLayout.GONE);
								view = balanceView.findViewById(R.id.balances_wallet2_label);
								view.setVisibility(LinearLayout.GONE);
								view = balanceView.findViewById(R.id.balances_wallet2_value);
								view.setVisibility(LinearLayout.GONE);
								view = balanceView.findViewById(R.id.balances_wallet2_info);
								view.setVisibility(LinearLayout.GONE);							
							}
						}
					}
					catch (JSONException e) {
						// A JSONException here puts the error text in the number field; wallet
						// views changed before the failure keep their new state.
						subscriberMsisdn = "Unable to retrieve data";
					}
										
					// got freeResources?
					try {
						// Positional mapping: the value stored under from[i] is shown in the view
						// to[i].
						String[] from = new String[] { "text_remaining", "text_expires", "text_heading" };
						int[] to = new int[] { R.id.bundle_remaining, R.id.bundle_expires_on, R.id.bundle_item_heading };
						JSONObject balanceFreeResources = jsonArrayItem.getJSONObject("freeResources");
						resultCodeString = balanceFreeResources.getString("resultCode");
						if (resultCodeString.equalsIgnoreCase("0")) {
							//got some freeResources
							try {
								List<HashMap<String, String>> rows = generateRows(balanceFreeResources, from);
								if (rows.size() == 0) {
									// The adapter is still set when the list is empty, so the list
									// is cleared of the previous number's bundles.
									Toast.makeText(getActivity(), "You have no bundles at the moment", Toast.LENGTH_LONG).show();
								}
								mAdapter = new SimpleAdapter(getActivity(), rows, R.layout.balances_list_item, from, to);
								ListView balancesList = (ListView) balanceView.findViewById(R.id.bundle_balances_list);
								balancesList.setAdapter(mAdapter);
							}
							catch (Exceptions.TechnicalException e) {
								// All three failures show the same DIALOG_HOUSTON dialog.
								AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_HOUSTON, null);
							}
							catch (JSONException e) {
								AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_HOUSTON, null);								
							}
							catch (Exceptions.BusinessException e) {
								AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_HOUSTON, null);
							}
						}
					}
					catch (JSONException e) {
						// Returning here skips the writes below, so name, number and rate plan
						// keep the values shown before.
						AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_HOUSTON, null);
						return;
					}				    
				// These are written last, after all three sections, so each shows either its
				// parsed value or its fallback text.
				TextView nameView = (TextView) balanceView.findViewById(R.id.balances_name);
				TextView msisdnView = (TextView) balanceView.findViewById(R.id.balances_number);
				TextView ratePlanView = (TextView) balanceView.findViewById(R.id.balances_rate_plan);
				nameView.setText(subscriberName);
				msisdnView.setText(subscriberMsisdn);
				ratePlanView.setText(ratePlan);
			}//end subscription item
			else {
				throw new Exceptions.TechnicalException();
			}
		}
    	catch (Exceptions.TechnicalException e) {
    		Log.d("telkom mobile","Balances not available - " + e.getMessage());
    	}
    	catch (JSONException e) {
    		//problem with response
			Log.d("telkom mobile",e.getMessage());
    	}//end try JSON
    	catch (NullPointerException e) {
    		// unable to read response
    		TextView emptyView = (TextView) balanceView.findViewById(R.id.data_empty);
    		emptyView.setText("Unable to retrieve balance detail");
    		emptyView.setVisibility(LinearLayout.VISIBLE);
			//
			View view = balanceView.findViewById(R.id.balance_details_table);
			view.setVisibility(LinearLayout.GONE);
			view = balanceView.findViewById(R.id.balance_details_heading);
			view.setVisibility(LinearLayout.GONE);
			view = balanceView.findViewById(R.id.bundle_balances_list);
			view.setVisibility(LinearLayout.GONE);
			view = balanceView.findViewById(R.id.balances_list_heading);
			view.setVisibility(LinearLayout.GONE);
    	}
	}
	
	/**
	 * Turns a freeResources object into list rows. A resultCode of "1" throws a BusinessException
	 * and "-1" a TechnicalException, each carrying the object's errorMessage. Any other code reads
	 * the freeResources array. Each element's subscriberFreeResource gives one map with the
	 * amount, the expiry date as sent, and the type name under from[0], from[1] and from[2]. Two
	 * elements give two rows. A missing field throws a JSONException and no rows are returned. The
	 * caller passes only objects whose resultCode is "0", so only the last branch runs there.
	 */
	private List<HashMap<String, String>> generateRows(JSONObject json, String[] from) throws Exceptions.TechnicalException,JSONException,Exceptions.BusinessException {
		//get the values
		String errorMessage;
		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		if (json.getString("resultCode").equalsIgnoreCase("1")) {
			//got a "logic fault"?
			errorMessage = json.getString("errorMessage");
			throw new Exceptions.BusinessException(errorMessage);
		}
		else if (json.getString("resultCode").equalsIgnoreCase("-1")) {
			errorMessage = json.getString("errorMessage");
			throw new Exceptions.TechnicalException(errorMessage);
		}
		else {
			//get freeResources array
			JSONArray jsonArray = json.getJSONArray("freeResources");
			for (int i = 0; i < jsonArray.length(); i++) {
				
				JSONObject jsonArrayItem = jsonArray.getJSONObject(i).getJSONObject("subscriberFreeResource");
                HashMap<String, String> row = new HashMap<String, String>();
                row.put(from[0], jsonArrayItem.getString("totalAmountAndMeasure"));
                row.put(from[1], jsonArrayItem.getString("expiryDate"));
                row.put(from[2], jsonArrayItem.getString("typeName"));
                rows.add(row);
			}//end loop
			return rows;
		}
	}//end generate rows

}//end BalancesFragment
