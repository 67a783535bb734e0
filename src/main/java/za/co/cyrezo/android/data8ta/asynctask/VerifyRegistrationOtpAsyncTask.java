/*
 * Checks a registration one-time password with the server on a background thread and tells the
 * listener which registration flow to continue. doInBackground expects a Context implementing
 * OnVerifyRegistrationOtpListener, the email and the OTP. It posts them through
 * AuthenticationHelper.getDetail and reads resultCode, and on success resultMsgCode, from the JSON
 * reply. An already-registered address is carried to the UI thread as
 * EmailAddressRegisteredException in except, alongside real failures. onPostExecute either shows
 * an error or hides the dialogs and calls the listener with PROCESS_REGISTER_USER_EXIST or
 * PROCESS_COMPLETE_REGISTRATION.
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;
import za.co.cyrezo.android.data8ta.fragment.SessionExpiredDialogFragment;
import za.co.cyrezo.android.data8ta.interfaces.AuthenticationCallbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

public class VerifyRegistrationOtpAsyncTask extends AsyncTask<Object, Void, Void> {
	private Context mCon;
	private Exception except = null;
	/**
	 * Set from con[2]; handed back unchanged to the listener on both paths that call it.
	 */
	private String mOtp;
	private String mEmail;
	private OnVerifyRegistrationOtpListener mCallbacks; 		//Local Callback class object
	
	@Override
	protected void onPreExecute() {
		this.except = null;
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Object... con) {
		// A task cancelled before it runs sends nothing and leaves except null.
		if (!isCancelled()) {
			try {
				mCon = (Context) con[0];
				/////////////////////////////////////////////////
				//Instance of the VerifyRegistrationOtpListener
				/////////////////////////////////////////////////				
				////////////////////////////////////////////////////////
				// GET A HANDLE TO THE CALLBACKS INSTANCE (THE ACTIVITY)
				////////////////////////////////////////////////////////						
				if (!(mCon instanceof OnVerifyRegistrationOtpListener)) {
					// Not among the caught types, so it leaves doInBackground rather than being
					// stored in except.
					throw new IllegalStateException("Activity must implement Callbacks");
				} else {
					this.mCallbacks = (OnVerifyRegistrationOtpListener) mCon; //initialize VerifyRegistrationOtpListener instance							
				}			
				this.mEmail = (String) con[1];
				// con[1] and con[2] must both be Strings; a wrong type throws ClassCastException,
				// which is not caught.
				this.mOtp = (String) con[2];				 
				/////////////////////////////////////////////////////////////////////////////////////
				//Data required for verifying registration otp
				/////////////////////////////////////////////////////////////////////////////////////
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("username", this.mEmail));
				nameValuePairs.add(new BasicNameValuePair("otp", this.mOtp));
				nameValuePairs.add(new BasicNameValuePair("format", "json"));		
				//send request to server and retrieve response
				String jsonResponse = AuthenticationHelper.getDetail(mCon, mCon.getString(R.string.platform_url_verifyRegistrationOTP), nameValuePairs);
				// A non-JSON body, or a missing "resultCode", throws JSONException and shows
				// DIALOG_HOUSTON_TECHNICAL.
				JSONObject json = new JSONObject(jsonResponse);
				/////////////////////////////////////////////////////////////////
				if (json.getString("resultCode").equalsIgnoreCase("1")) {
					// resultCode 1 becomes a BusinessException carrying the server's
					// resultMessage. Code 0 goes on to check resultMsgCode. Any other value, such
					// as 2, becomes a TechnicalException.
					throw new Exceptions.BusinessException(json.getString("resultMessage"));
				} else if (json.getString("resultCode").equalsIgnoreCase("0")) {
					//the email address already belongs to an existing user
					if(json.getString("resultMsgCode").equalsIgnoreCase("reg-vro-001")){
						// Not a failure. This exception carries the existing-user case through
						// except to onPostExecute. A code-0 reply with no resultMsgCode throws
						// JSONException instead and ends in DIALOG_HOUSTON_TECHNICAL.
						throw new Exceptions.EmailAddressRegisteredException();
					}
					// Reached only for resultCode 0 with a resultMsgCode other than reg-vro-001,
					// compared ignoring case.
					Log.d("telkom mobile", "OTP verification successful");
				} else {
					throw new Exceptions.TechnicalException();
				}	
			} catch (Exceptions.EmailAddressRegisteredException e) {
				this.except = e;
			} catch (Exceptions.BusinessException e) {
				this.except = e;
			} catch (IOException e) {
				this.except = e;
			} catch (Exceptions.TechnicalException e) {
				this.except = e;
			} catch (JSONException e) {
				this.except = e;
			} catch (Exceptions.OldContextException e) {
				this.except = e;
			} catch (Exceptions.LoginRequiredException e) {
				// except stays null, so onPostExecute treats the run as a verified OTP and passes
				// PROCESS_COMPLETE_REGISTRATION to the listener.
				Log.d("telkom mobile", "VerifyOTP - ignore LoginRequiredException");				
			}
		}
		
		return null;
	}
	
	protected void onPostExecute(Void v) {
		// A cancelled task shows nothing and calls no listener.
		if (!isCancelled()) {
			super.onPostExecute(v);
			
			if (this.except != null) {
				if (except instanceof Exceptions.BusinessException) {
					AuthenticationHelper.hideDialog(mCon);
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG).show();
				} 
				//existing user: continue with the authentication process
				else if (except instanceof Exceptions.EmailAddressRegisteredException) {
					// The dialog tagged TAG_OTP_FRAGMENT and the default one are both hidden
					// before the listener runs. The success branch below does the same, and only
					// the flow indicator differs.
					AuthenticationHelper.hideDialog(mCon, AuthenticationHelper.TAG_OTP_FRAGMENT);
					AuthenticationHelper.hideDialog(mCon);
					
					//call listener on verification process
					mCallbacks.onVerifyRegistrationOtpComplete(this.mOtp, RegisterUserFragment.PROCESS_REGISTER_USER_EXIST);
					
					// The toast is shown only after the listener call returns.
					Toast.makeText(mCon, "Please complete registration process...", Toast.LENGTH_LONG).show();
				}
				else if (except instanceof Exceptions.OldContextException) { //prompt the user that the session has expired
					SessionExpiredDialogFragment confirm = new SessionExpiredDialogFragment(mCon, except.getMessage());
					// The cast requires mCon to be a FragmentActivity; the session-expired dialog
					// is shown under the tag confirm.
					confirm.show(((FragmentActivity) mCon).getSupportFragmentManager(), "confirm");			
				} 
				else if (except instanceof IOException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_ENABLE_3G_TECHNICAL, null);
				} 
				else if (except instanceof Exceptions.TechnicalException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, except.getMessage());
				} 
				else if (except instanceof JSONException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, null);
				}						
			} else {
				//User email address successfully verified ... proceed with the registration process
				Toast.makeText(mCon, "OTP Verified. Please continue with registration process", Toast.LENGTH_LONG).show();
				AuthenticationHelper.hideDialog(mCon, AuthenticationHelper.TAG_OTP_FRAGMENT);
				AuthenticationHelper.hideDialog(mCon);
				
				//call listener on verification process
				mCallbacks.onVerifyRegistrationOtpComplete(this.mOtp, RegisterUserFragment.PROCESS_COMPLETE_REGISTRATION);
			}
		}
	}
	
	//////////////////////////////////////////////////
	// DEFINE LISTENER INTERFACE
	//////////////////////////////////////////////////
	public interface OnVerifyRegistrationOtpListener extends AuthenticationCallbacks {
		/**
		 * aFlowIndicator is RegisterUserFragment.PROCESS_REGISTER_USER_EXIST when the server
		 * reports reg-vro-001. It is PROCESS_COMPLETE_REGISTRATION otherwise, including after an
		 * ignored LoginRequiredException.
		 */
		public void onVerifyRegistrationOtpComplete(String aOtp, String aFlowIndicator);
	}
	
}//end of AsyncTask
