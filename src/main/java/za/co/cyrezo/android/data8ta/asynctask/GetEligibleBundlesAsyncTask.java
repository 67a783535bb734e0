/*
 * Fetches the bundles that a subscriber number may buy, on a background thread, and wraps the
 * answer as {"resultCode":"0","result":[{"eligibleBundles":...,"msisdn":...}]}. When the listener
 * reports a login, the number comes from the cached profile at a given subscription position and
 * the protected endpoint is used. Otherwise the on-net number goes to the public endpoint.
 * onPostExecute closes the progress dialog, then reports the stored failure or hands the number
 * and wrapped detail to the calling Context.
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
import za.co.cyrezo.android.data8ta.util.Exceptions.BusinessException;
import za.co.cyrezo.android.data8ta.util.Exceptions.LoginRequiredException;
import za.co.cyrezo.android.data8ta.util.Exceptions.OldContextException;
import za.co.cyrezo.android.data8ta.util.Exceptions.TechnicalException;

public class GetEligibleBundlesAsyncTask extends AsyncTask<Object, Integer, Void> {
	private Context mCon;
	private OnGetEligibleBundlesListener mCallbacks;
	
	private String mMsisdn;
	/**
	 * The JSON string passed to the listener. It is built when the server call succeeds and also,
	 * on the public path, after a swallowed TechnicalException.
	 */
	private String mMsisdnDetail;
	private Exception except;	
	
	public interface OnGetEligibleBundlesListener extends Callbacks {
		public void OnGetEligibleBundlesComplete(String msisdn, String detail);
	}	
	
	@Override
	protected void onPreExecute() {			
		except = null;
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... arg0) {		
		try {
			if (!isCancelled()) {				
				mCon = (Context)arg0[0];	
				if (mCon instanceof OnGetEligibleBundlesListener) {
					mCallbacks = (OnGetEligibleBundlesListener)mCon; //Checks for context that represents the calling of the flow.
				} else {
					throw new IllegalStateException("Activity must implement Callbacks");
				}
				
				if (mCallbacks.isLoggedIn()) {	
					// The optional second argument is an index into the profile's mySubscriptions
					// array; without it mMsisdn stays null.
					if (arg0.length > 1 && arg0[1] instanceof Integer) {
						int pos = (Integer)arg0[1];
						
						try {
							// Any problem with the profile, such as a bad index, a missing key or
							// a non-zero resultCode, leaves mMsisdn null and is only logged.
							String profile = mCallbacks.getProfile();
							JSONObject json = new JSONObject(profile);	
							
							//Check the result code for the Subscription call.
							if (json.getString("resultCode").equalsIgnoreCase("0")) {
								JSONObject obj;									
								JSONArray result;
								result = json.getJSONObject("myProfile").getJSONArray("mySubscriptions");								
								obj = result.getJSONObject(pos);		
								if (obj != null) {				
									mMsisdn = obj.getString("msisdn");
								}								
							} 
						} catch (Exception e) {
							//Do nothing.
							Log.d("telkom mobile", "Profile lookup failed - " + e.getMessage());
						} 
					}					
			
					JSONArray jsonObjectArr = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					
					List<NameValuePair> params = new ArrayList<NameValuePair>(1);
					String address = mCon.getString(R.string.platform_url_protected_getEligibleBundles);
					
					// With no number, the protected URL is called without a query. Because
					// org.json drops a key whose put value is null, the wrapped entry then has no
					// msisdn key.
					if (mMsisdn != null) {
						params.clear();
						params.add(new BasicNameValuePair("msisdn", mMsisdn));
						address += "?" + URLEncodedUtils.format(params, "UTF-8");	
					}
	
					// Failures here are not caught locally, so they end up in except and no detail
					// is built.
					JSONObject subDetail = new JSONObject(AuthenticationHelper.getProtectedDetail(mCon, address));
					jsonObject.put("eligibleBundles", subDetail);
					jsonObject.put("msisdn", mMsisdn);					
					jsonObjectArr.put(jsonObject);
					JSONObject json = new JSONObject();
					json.put("resultCode", "0");
					json.put("result", jsonObjectArr);			
					mMsisdnDetail = json.toString();
				} else {
					// On the public path mMsisdn is never set, so the listener receives a null
					// number even though the wrapped entry may carry the on-net one.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("Accept-Encoding", "gzip"));
					params.add(new BasicNameValuePair("msisdn", mCallbacks.getOnnetMsisdn()));	
										
					JSONObject json = new JSONObject();
					JSONArray jsonObjectArr = new JSONArray();
					JSONObject jsonObject = new JSONObject();
					JSONObject subDetail;
					// A TechnicalException is logged and ignored, leaving an empty entry. The
					// result is then {"resultCode":"0","result":[{}]} and the listener is still
					// called.
					try {
						subDetail = new JSONObject(AuthenticationHelper.
								getDetail(mCon, mCon.getString(R.string.platform_url_getEligibleBundles), params));
						jsonObject.put("eligibleBundles", subDetail);
						jsonObject.put("msisdn", mCallbacks.getOnnetMsisdn());
					} catch (TechnicalException e) {
						Log.d("telkom mobile", "do nothing - usercase to be handled at a later stage");						
					}
					
					jsonObjectArr.put(jsonObject);					
					json.put("resultCode", "0");
					json.put("result", jsonObjectArr);					
					mMsisdnDetail = json.toString();
				}										
			} 
		} catch (LoginRequiredException e) {
			except = e;
		} catch (IOException e) {
			except = e;
		} catch (JSONException e) {
			except = e;
		} catch (TechnicalException e) {
			except = e;
		} catch (BusinessException e) {
			except = e;
		} catch (OldContextException e) {
			except = e;
		}
		return null;
	}

	/**
	 * Closes the progress dialog before any branch runs, so it is hidden on success and on every
	 * failure.
	 */
	protected void onPostExecute(Void arg) {
		if (!isCancelled()) {				
			super.onPostExecute(arg);				
			AuthenticationHelper.hideDialog(mCon); //Close dialog
			if (except != null) {
				// A LoginRequiredException shows its message and then opens the login screen.
				if (except instanceof LoginRequiredException) {
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG).show();
					AuthenticationHelper.displayLoginFragment(mCon);
				} else if (except instanceof BusinessException) {
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG).show();
				} else if (except instanceof OldContextException) {
					SessionExpiredDialogFragment confirm = new SessionExpiredDialogFragment(mCon, except.getMessage());
					confirm.show(((FragmentActivity) mCon).getSupportFragmentManager(), "confirm");
				} else if (except instanceof IOException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_ENABLE_3G_TECHNICAL, null);	//Failed to connect dialog.			
				} else if (except instanceof TechnicalException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, except.getMessage());
				} else if (except instanceof JSONException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, null);
				}
			} else {
				mCallbacks.OnGetEligibleBundlesComplete(mMsisdn, mMsisdnDetail);
			}
		}
	}	
	
	/**
	 * Expects except to be set, because its message is shown in the loading dialog; it then starts
	 * a NetworkAuthenticationAsyncTask on the same Context.
	 */
	protected void confirmClick() {
		AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_LOADING, except.getMessage());
		new NetworkAuthenticationAsyncTask().execute(mCon);
	}
}
