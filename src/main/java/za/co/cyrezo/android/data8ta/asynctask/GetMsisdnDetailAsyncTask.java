/*
 * Gathers balance, subscription details and free resources for one subscriber number in the
 * background and hands them to the hosting activity as a single JSON string. The execute arguments
 * are the Context, which must implement OnGetMsisdnDetailListener, and optionally an Integer
 * position in the profile's subscriptions. A logged-in user gets the three protected endpoints,
 * filtered by the chosen msisdn if one was found. Otherwise the three plain endpoints are called
 * with the on-net msisdn. Failures are stored in except instead of being thrown, and onPostExecute
 * later turns them into a toast, the login screen or a dialog, or else calls
 * OnGetMsisdnDetailComplete.
 */
package za.co.cyrezo.android.data8ta.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.SessionExpiredDialogFragment;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

public class GetMsisdnDetailAsyncTask extends
		AsyncTask<Object, Integer, Void> {

	private Context mCon;
	/**
	 * Written in doInBackground and read in onPostExecute; null there means the listener is called
	 * back, and anything else selects the error handling.
	 */
	private Exception except;
	// These are the outputs to return
	private String mMsisdn;
	private String mMsisdnDetail;

	// The activity that starts this task must implement this interface
	// in order to receive the result.
	public interface OnGetMsisdnDetailListener extends
			 Callbacks {
		/**
		 * msisdn is null when no subscription position was passed, the profile lookup failed, or
		 * the user is not logged in; msisdnDetail has the form
		 * {"resultCode":"0","result":[{...}]}.
		 */
		public void OnGetMsisdnDetailComplete(String msisdn, String msisdnDetail);
	}

	// Use this instance of the interface to deliver action events
	private OnGetMsisdnDetailListener mCallbacks;

	@Override
	protected void onPreExecute() {
		except = null;
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			// return if thread cancelled
			if (isCancelled()) {
				// Returns before the context is stored; for a cancelled task AsyncTask calls
				// onCancelled rather than onPostExecute, so the unset fields are not read.
				return null;
			}
			// Save the Context for re-use
			mCon = (Context) params[0];
			// Get calling activity
			if (mCon instanceof OnGetMsisdnDetailListener) {
				// Instantiate the OnGetMsisdnDetailListener so we can send
				// events
				// to the host
				mCallbacks = (OnGetMsisdnDetailListener) mCon;
			} else {
				// Throw an exception.
				// The calling context does not implement the interface.
				throw new IllegalStateException(
						"Activity must implement Callbacks");
			}

			// The listener's login state decides whether the protected URLs or the plain URLs are
			// used.
			if (mCallbacks.isLoggedIn()) {
				// Get msisdn from profile
				if (params[1] instanceof Integer) {
					// Index into mySubscriptions; for example, 1 selects the second subscription.
					final int pos = ((Integer) params[1]).intValue();
					try {
						// Get the msisdn at the given position from profile
						String myProfile = mCallbacks.getProfile();
						JSONObject jo;
						jo = new JSONObject(myProfile);
						// Only a resultCode of "0", compared without regard to case, yields an
						// msisdn; otherwise mMsisdn stays null and the requests below carry no
						// msisdn parameter.
						if (jo.getString("resultCode").equalsIgnoreCase("0")) {
							JSONArray ja = jo.getJSONObject("myProfile")
									.getJSONArray("mySubscriptions");
							JSONObject jo1 = ja.getJSONObject(pos);
							if (jo1 != null) {
								mMsisdn = jo1.getString("msisdn");
							}
						}
					} catch (Exception e) {
						// Any failure here is logged and swallowed, including a position past the
						// end of the array, so the detail requests still run without an msisdn.
						Log.d("acme mobile", "Profile lookup failed - " + e.getMessage());
					}
				}

				JSONArray msisdnDetailArray = new JSONArray();
				JSONObject msisdnDetailObject = new JSONObject();
				String url;
				JSONObject jo;
				// One list is reused and cleared before each add, so each URL gets exactly one
				// msisdn pair, for example base URL + "?msisdn=" + the encoded number.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				url = mCon
						.getString(R.string.platform_url_protected_getBalance);
				if (mMsisdn != null) {
					nameValuePairs.add(new BasicNameValuePair("msisdn", mMsisdn));
					url += "?" + URLEncodedUtils.format(nameValuePairs, "UTF-8");
				}
				// These calls have no try of their own, so the first failure ends the whole
				// protected path and is handled by the outer catches.
				jo = new JSONObject(AuthenticationHelper.getProtectedDetail(
						mCon, url));
				msisdnDetailObject.put("balance", jo);
				url = mCon
						.getString(R.string.platform_url_protected_getSubscriptionDetails);
				if (mMsisdn != null) {
					nameValuePairs.clear();
					nameValuePairs.add(new BasicNameValuePair("msisdn", mMsisdn));
					url += "?" + URLEncodedUtils.format(nameValuePairs, "UTF-8");
				}
				jo = new JSONObject(AuthenticationHelper.getProtectedDetail(
						mCon, url));
				msisdnDetailObject.put("subscriptionDetails", jo);
				url = mCon
						.getString(R.string.platform_url_protected_getFreeResources);
				if (mMsisdn != null) {
					nameValuePairs.clear();
					nameValuePairs.add(new BasicNameValuePair("msisdn", mMsisdn));
					url += "?" + URLEncodedUtils.format(nameValuePairs, "UTF-8");
				}
				jo = new JSONObject(AuthenticationHelper.getProtectedDetail(
						mCon, url));
				msisdnDetailObject.put("freeResources", jo);
				// The array holds a single object keyed balance, subscriptionDetails and
				// freeResources.
				msisdnDetailArray.put(msisdnDetailObject);
				JSONObject msisdnDetailJson = new JSONObject();
				msisdnDetailJson.put("resultCode", "0");
				msisdnDetailJson.put("result", msisdnDetailArray);
				mMsisdnDetail = msisdnDetailJson.toString();
			} else {
				// The same list, with the on-net msisdn and an Accept-Encoding pair, is sent
				// unchanged to all three plain endpoints.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("Accept-Encoding",
						"gzip"));
				nameValuePairs.add(new BasicNameValuePair("msisdn", mCallbacks
						.getOnnetMsisdn()));
				JSONObject jo;
				JSONObject msisdnDetailJson = new JSONObject();
				JSONArray msisdnDetailArray = new JSONArray();

				JSONObject msisdnDetail = new JSONObject();
				// Each plain call has its own try, so a TechnicalException only leaves its key
				// out. For example, a failed balance call yields an object with just
				// subscriptionDetails and freeResources. Other exception types still reach the
				// outer catches.
				try {
					jo = new JSONObject(AuthenticationHelper.getDetail(mCon,
							mCon.getString(R.string.platform_url_getBalance),
							nameValuePairs));
					msisdnDetail.put("balance", jo);
				} catch (Exceptions.TechnicalException te1) {
					// Balance was not retrieved - do nothing
					Log.d("acme mobile", "do nothing");
				}

				try {
					jo = new JSONObject(
							AuthenticationHelper
									.getDetail(
											mCon,
											mCon.getString(R.string.platform_url_getSubscriptionDetails),
											nameValuePairs));
					msisdnDetail.put("subscriptionDetails", jo);
				} catch (Exceptions.TechnicalException te1) {
					// Subscription Details were not retrieved - do nothing
					Log.d("acme mobile", "do nothing");
				}
				try {
					jo = new JSONObject(
							AuthenticationHelper
									.getDetail(
											mCon,
											mCon.getString(R.string.platform_url_getFreeResources),
											nameValuePairs));
					msisdnDetail.put("freeResources", jo);
				} catch (Exceptions.TechnicalException te1) {
					// Free Resources were not retrieved - do nothing
					Log.d("acme mobile", "do nothing");
				}
				msisdnDetailArray.put(msisdnDetail);
				// resultCode "0" is set even if all three calls failed, which gives "result":[{}].
				msisdnDetailJson.put("resultCode", "0");
				msisdnDetailJson.put("result", msisdnDetailArray);
				mMsisdnDetail = msisdnDetailJson.toString();
			}
		} catch (Exceptions.LoginRequiredException lre1) {
			except = lre1;
		} catch (IOException ioe) {
			except = ioe;
		} catch (JSONException je) {
			except = je;
		} catch (Exceptions.TechnicalException te2) {
			// technical failures are ignored
			except = null;
		} catch (Exceptions.BusinessException be) {
			except = be;
		} catch (Exceptions.OldContextException oce) {
			except = oce;
		}
		// The Void result is unused; results reach onPostExecute through the fields.
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// if activity was cancelled we cannot return result or exceptions to
		// the activity
		// any new activity does not have a reference in this class
		if (!isCancelled()) {
			super.onPostExecute(result);
			// The progress dialog is hidden before any outcome is shown.
			AuthenticationHelper.hideDialog(mCon);
			if (except != null) {
				// something went wrong
				if (except instanceof Exceptions.LoginRequiredException) {
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG)
							.show();
					AuthenticationHelper.displayLoginFragment(mCon);
				} else if (except instanceof Exceptions.BusinessException) {
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG)
							.show();
				} else if (except instanceof Exceptions.OldContextException) {
					// session expired - let the user confirm
					SessionExpiredDialogFragment confirm = new SessionExpiredDialogFragment(
							mCon, except.getMessage());
					// This branch casts the context to FragmentActivity, so the host must be one.
					confirm.show(
							((FragmentActivity) mCon).getSupportFragmentManager(),
							"confirm");
				} else if (except instanceof IOException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_ENABLE_3G_TECHNICAL, null);
				} else if (except instanceof JSONException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, null);
				}
			} else {
				// Also reached when a TechnicalException ended the protected path, because that
				// catch leaves except null; mMsisdnDetail is then still unset.
				mCallbacks.OnGetMsisdnDetailComplete(mMsisdn, mMsisdnDetail);
			}
		}
	}

	/**
	 * Reads except's message for the loading dialog, so except must be non-null here. The new task
	 * requires the same context to implement OnNetworkAuthenticationListener, or it throws
	 * IllegalStateException.
	 */
	protected void confirmClick() {
		AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_LOADING, except.getMessage());
		new NetworkAuthenticationAsyncTask().execute(mCon);
	}
}
