/*
 * Switches one subscriber number between the secure and non-secure security levels on the server
 * without blocking the UI thread. doInBackground reads the calling Context, the number, the level
 * and a login flag. It picks a protected or public endpoint from resources and sends the request,
 * keeping any checked failure in except instead of throwing it. onPostExecute then runs on the UI
 * thread and turns that stored exception into a toast, the login screen or a dialog, or on success
 * calls back to the Context.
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
import org.json.JSONException;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.activity.Data8ta;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.SessionExpiredDialogFragment;
import za.co.cyrezo.android.data8ta.interfaces.AuthenticationCallbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions.BusinessException;
import za.co.cyrezo.android.data8ta.util.Exceptions.LoginRequiredException;
import za.co.cyrezo.android.data8ta.util.Exceptions.OldContextException;
import za.co.cyrezo.android.data8ta.util.Exceptions.TechnicalException;

public class ChangeMsisdnSecurityLevelAsyncTask extends AsyncTask<Object, Object, Void> {	
	private Context mCon;	
	private OnChangeMsisdnSecurityLevelListener mCallbacks;
	/**
	 * Holds the failure caught by doInBackground so that onPostExecute can report it; null means
	 * the request succeeded.
	 */
	private Exception except;	
	private String mMsisdn;
	private int mSecurityLevel;	
	
	/**
	 * The Context passed as the first argument must implement this, because that same Context
	 * receives the completion callback.
	 */
	public interface OnChangeMsisdnSecurityLevelListener extends AuthenticationCallbacks {
		public void onChangeMsisdnSecurityLevelComplete(String msisdn, int securityLevel);
	}	
	
	@Override
	protected void onPreExecute() {	
		// Cleared before each run so that onPostExecute reacts only to a failure from this
		// execution.
		except = null;	
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... args) {
		// Expects args in this order: Context, msisdn String, Integer security level, Boolean
		// login flag. A wrong type or a missing element fails at the cast or index and is never
		// stored in except.
		if (!isCancelled()) {				
			try {		
				mCon = (Context)args[0];	// Context needed for resources and message display
				if (mCon instanceof OnChangeMsisdnSecurityLevelListener) {
					mCallbacks = (OnChangeMsisdnSecurityLevelListener)mCon; //Checks for context that represents the calling of the flow.
				} else {
					throw new IllegalStateException("Activity must implement Callbacks");
				}				
				mMsisdn = (String)args[1];
				mSecurityLevel = (Integer)args[2];
				boolean isLoggedIn = (Boolean)args[3];
				String data = "";		
				
				// If this is a protected call
				if (isLoggedIn) {
					// Logged-in calls put the number in the query string of the protected URL
					// instead of a parameter list; when mMsisdn is null the bare URL is called.
					List<NameValuePair> params = new ArrayList<NameValuePair>(1);
					
					// Security level 1 is secure, 0 is non-secure
					if (mSecurityLevel == AuthenticationHelper.MSISDN_SECURITY_PROTECTED) {
						// Load the endpoint URL from resources
						String address = mCon.getString(R.string.platform_url_protected_setMsisdnSecure);
						
						if (mMsisdn != null) {
							params.add(new BasicNameValuePair("msisdn", mMsisdn));
							// URLEncodedUtils form-encodes the pair, so a number written "a b+c"
							// becomes "?msisdn=a+b%2Bc".
							address += "?" + URLEncodedUtils.format(params, "UTF-8");	
						}

						data = AuthenticationHelper.getProtectedDetail(mCon, address);						
 					} else if (mSecurityLevel == AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED) {
						String address = mCon.getString(R.string.platform_url_protected_setMsisdnNonsecure);
						
						if (mMsisdn != null) {
							params.add(new BasicNameValuePair("msisdn", mMsisdn));
							address += "?" + URLEncodedUtils.format(params, "UTF-8");	
						}
						data = AuthenticationHelper.getProtectedDetail(mCon, address);						
					}				
				} else {
					// Public calls hand the number and an Accept-Encoding entry to getDetail as
					// name-value pairs.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("Accept-Encoding", "gzip"));
					params.add(new BasicNameValuePair("msisdn", mMsisdn));		
					
					// Load the endpoint URL from resources
					if (mSecurityLevel == AuthenticationHelper.MSISDN_SECURITY_PROTECTED) {
						data = AuthenticationHelper.getDetail(mCon, mCon.getString(R.string.platform_url_setMsisdnSecure), params);
					} else if (mSecurityLevel == AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED) {
						data = AuthenticationHelper.getDetail(mCon, mCon.getString(R.string.platform_url_setMsisdnNonsecure), params);
					}

				}											
				
				// The response is only logged; nothing from it reaches the listener, which gets
				// back the number and level it sent.
				Log.d("telkom mobile", "Security successfully change:" + data);
			} catch (IOException e) {
				except = e;
			} catch (TechnicalException e) {
				except = e;
			} catch (JSONException e) {
				except = e;
			} catch (BusinessException e) {
				except = e;
			} catch (LoginRequiredException e) {		
				except = e;
			} catch (OldContextException e) {		
				except = e;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void arg0) {
		if (!isCancelled()) {	
			super.onPostExecute(arg0);
			if (except != null) {
				// Only this branch calls hideDialog before showing its message.
				if (except instanceof BusinessException) {
					AuthenticationHelper.hideDialog(mCon); // Hides progress spinner					
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG).show();

				} else if (except instanceof LoginRequiredException) {
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG).show();
					AuthenticationHelper.displayLoginFragment(mCon);
				} else if (except instanceof OldContextException) {
					SessionExpiredDialogFragment confirm = new SessionExpiredDialogFragment(mCon, except.getMessage());
					// The cast assumes the Context is a FragmentActivity, because the
					// session-expired dialog is shown through its support fragment manager.
					confirm.show(((FragmentActivity) mCon).getSupportFragmentManager(), "confirm");
				} else if (except instanceof IOException) {
					// Connection failures get the enable-data dialog with no message, while a
					// TechnicalException passes its own message to the dialog.
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_ENABLE_3G_TECHNICAL, null);				
				} else if (except instanceof TechnicalException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, except.getMessage());
				} else if (except instanceof JSONException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, null);
				} 
			} else {
				// The success toast appears only when the caller is the Data8ta activity; the
				// callback below runs for every listener.
				if (mCon instanceof Data8ta) {
					
					String successMessage = "Status updated for " + mMsisdn;
					Toast.makeText(mCon, successMessage, Toast.LENGTH_LONG).show();
				}
				mCallbacks.onChangeMsisdnSecurityLevelComplete(mMsisdn, mSecurityLevel);
			}				
		}
	}
}
