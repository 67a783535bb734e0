/*
 * Asks the server, on a background thread, to send a registration one-time password to an email
 * address, and reports the outcome on the UI thread. doInBackground expects a Context that
 * implements OnSendRegistrationOtpListener and the email string. It posts username, brand, channel
 * and format through AuthenticationHelper.getDetail and stores any expected failure in except.
 * onPostExecute turns that failure into a toast or dialog. When there is none, it hands the same
 * email back to the listener.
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

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.fragment.SessionExpiredDialogFragment;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

public class SendRegistrationOtpAsyncTask extends AsyncTask<Object, Void, Void> {
	private Context mCon;
	private Exception except = null;
	/**
	 * Kept from con[1] so the same address can be returned to the listener on success.
	 */
	private String mEmailAddress;
	/**
	 * Set only when con[0] implements OnSendRegistrationOtpListener; onPostExecute calls it on the
	 * success path.
	 */
	private OnSendRegistrationOtpListener mCallbacks; 		//Local Callback class object
	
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
				//Instance of the SendRegistrationOtpListener
				/////////////////////////////////////////////////				
				////////////////////////////////////////////////////////
				// GET A HANDLE TO THE CALLBACKS INSTANCE (THE ACTIVITY)
				////////////////////////////////////////////////////////						
				if (!(mCon instanceof OnSendRegistrationOtpListener)) {
					// Not among the caught types, so it leaves doInBackground rather than being
					// stored for onPostExecute.
					throw new IllegalStateException("Activity must implement Callbacks");
				} else {
					this.mCallbacks = (OnSendRegistrationOtpListener) mCon; //initialize SendRegistrationOtpListener instance							
				}							
				// con[1] must be a String; it is sent as the username without any check.
				this.mEmailAddress = (String) con[1];
				/////////////////////////////////////////////////////////////////////
				//Build request message for sending otp for registration process
				/////////////////////////////////////////////////////////////////////														
				//Data required
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("username", this.mEmailAddress));
				nameValuePairs.add(new BasicNameValuePair("brand", "8ta"));
				nameValuePairs.add(new BasicNameValuePair("channel", "oda-android"));
				// After this last parameter the request is sent and its reply discarded. No
				// resultCode is read, so only an exception thrown by getDetail marks the send as
				// failed.
				nameValuePairs.add(new BasicNameValuePair("format", "json"));
				//send request to server and retrieve response
				AuthenticationHelper.getDetail(mCon, mCon.getString(R.string.platform_url_sendRegistrationOTP), nameValuePairs);					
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
				// except stays null, so onPostExecute calls onSendRegistrationOtpComplete just as
				// for a successful send.
				Log.d("telkom mobile", "SendRegistrationOTP - ignore LoginRequiredException");				
			}
		}
		
		return null;
	}
	
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		
		// Any non-null except is shown to the user, and the listener is not called; only a null
		// except reaches the callback.
		if (this.except != null) {
			if (except instanceof Exceptions.BusinessException) {
				AuthenticationHelper.hideDialog(mCon);
				Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG).show();
			} 
			else if (except instanceof Exceptions.OldContextException) { //prompt the user that the session has expired
				SessionExpiredDialogFragment confirm = new SessionExpiredDialogFragment(mCon, except.getMessage());
				// The cast requires mCon to be a FragmentActivity; the session-expired dialog is
				// shown under the tag confirm.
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
			////////////////////////////////////////////
			//invoke listener callback event method of the activity
			this.mCallbacks.onSendRegistrationOtpComplete(this.mEmailAddress);
			////////////////////////////////////////////
		}
		
	}

	//////////////////////////////////////////////////
	// DEFINE LISTENER INTERFACE
	//////////////////////////////////////////////////
	public interface OnSendRegistrationOtpListener {
		/**
		 * Invoked on the UI thread after a run that stored no exception, with the email address
		 * that was given as con[1] rather than a value from the server.
		 */
		public void onSendRegistrationOtpComplete(String aEmail);
	}

}//end of AsyncTask
