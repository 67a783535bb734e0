/*
 * Sends a user's registration details to the server on a background thread and reports the outcome
 * on the UI thread. doInBackground expects a Context that also implements
 * OnRegisterUserAndAssociateListener, plus a RegisterUserDetailsVO. It builds form parameters,
 * posts them through AuthenticationHelper.getDetail and reads resultCode from the JSON reply.
 * Expected failures are stored in except rather than thrown, and onPostExecute picks a toast or
 * dialog by the exception's type. When except is still null, it toasts success and passes the cell
 * number to the listener, so the listener and VO set in the background step are required by the UI
 * step.
 */
package za.co.cyrezo.android.data8ta.asynctask;

import android.content.Context;
import android.content.pm.PackageManager;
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
import za.co.cyrezo.android.data8ta.fragment.SessionExpiredDialogFragment;
import za.co.cyrezo.android.data8ta.interfaces.AuthenticationCallbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;
import za.co.cyrezo.android.data8ta.vo.RegisterUserDetailsVO;

public class RegisterUserAndAssociateAsyncTask extends AsyncTask<Object, Object, Void>{
	/**
	 * Set from con[1] in doInBackground; onPostExecute reads its cell number on success, and its
	 * fields decide which optional parameters are sent.
	 */
	private RegisterUserDetailsVO mRegisterDetailsVO;
	private Context mCon;
	/**
	 * The failure caught in doInBackground, handed to onPostExecute on the UI thread so it can
	 * choose how to show it; null is read there as success.
	 */
	private Exception except = null;
	private OnRegisterUserAndAssociateListener mCallbacks; 		//Local Callback class object	
	
	@Override
	protected void onPreExecute() {
		// Starts the run at null, the value onPostExecute treats as success.
		this.except = null;
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Object... con) {
		// A task cancelled before it runs sends no request and leaves except null.
		if (!isCancelled()) {
			try {
				
				// con[0] must be the Context, which is also used as the listener below; a missing
				// or wrong-typed argument throws a runtime exception that none of the catch blocks
				// handle.
				mCon = (Context) con[0]; 
				int versionCode;
				/////////////////////////////////////////////////
				//Instance of the RegisterAndAssociateUserListener
				/////////////////////////////////////////////////				
				////////////////////////////////////////////////////////
				// GET A HANDLE TO THE CALLBACKS INSTANCE (THE ACTIVITY)
				////////////////////////////////////////////////////////						
				if (!(mCon instanceof OnRegisterUserAndAssociateListener)) {
					// IllegalStateException is not among the caught types, so it leaves
					// doInBackground instead of being stored in except.
					throw new IllegalStateException("Activity must implement Callbacks");
				} else {
					this.mCallbacks = (OnRegisterUserAndAssociateListener) mCon; //initialize RegisterAndAssociateUserListener instance							
				}

				this.mRegisterDetailsVO = (RegisterUserDetailsVO) con[1];											
				// The session token comes from the listener and is sent as the sid parameter.
				String sid = this.mCallbacks.getSessionToken();
				String application = "";

				/////////////////////////////////////////////////////////////////////
				//Build request message
				/////////////////////////////////////////////////////////////////////								
				// Data required
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				try {
					// Example: a versionCode of 12 gives the application value
					// android_data8ta_ver12.
					versionCode = mCon.getPackageManager().getPackageInfo(mCon.getPackageName(), 0).versionCode;
					application = "android_data8ta_ver" + String.valueOf(versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					// Rethrown as IOException so it takes the connection-error dialog path
					// (DIALOG_ENABLE_3G_TECHNICAL). The original cause is dropped.
					throw new IOException();
				}
				//build the request data						
				nameValuePairs.add(new BasicNameValuePair("application", application));
				// These required fields are added whatever their value; only the fields further
				// down are skipped when null.
				nameValuePairs.add(new BasicNameValuePair("otp", mRegisterDetailsVO.getOtp()));
				nameValuePairs.add(new BasicNameValuePair("username", mRegisterDetailsVO.getEmail()));
				nameValuePairs.add(new BasicNameValuePair("tc", Boolean.toString(mRegisterDetailsVO.isTc())));
				nameValuePairs.add(new BasicNameValuePair("msisdn", mRegisterDetailsVO.getCellNumber()));
				nameValuePairs.add(new BasicNameValuePair("sid", sid));
				nameValuePairs.add(new BasicNameValuePair("format", "json"));
				// Optional fields are sent only when set, so a null account name, first name, ID
				// number, ID type, surname or password leaves that parameter out of the request.
				if(mRegisterDetailsVO.getAccountName() != null){
					nameValuePairs.add(new BasicNameValuePair("friendlyName", mRegisterDetailsVO.getAccountName()));
				}
				if(mRegisterDetailsVO.getName() != null){
					nameValuePairs.add(new BasicNameValuePair("firstname", mRegisterDetailsVO.getName()));
				}	
				if(mRegisterDetailsVO.getIdNumber() != null){
					nameValuePairs.add(new BasicNameValuePair("idNumber", mRegisterDetailsVO.getIdNumber()));
				}	
				if(mRegisterDetailsVO.getIdType() != null){
					nameValuePairs.add(new BasicNameValuePair("idType", mRegisterDetailsVO.getIdType()));
				}
				if(mRegisterDetailsVO.getSurname() != null){
					nameValuePairs.add(new BasicNameValuePair("surname", mRegisterDetailsVO.getSurname()));
				}
				if(mRegisterDetailsVO.getPword() != null){
					nameValuePairs.add(new BasicNameValuePair("password", mRegisterDetailsVO.getPword()));
				}
				
				//send request to server and retrieve response
				String jsonResponse = AuthenticationHelper.getDetail(mCon, mCon.getString(R.string.platform_url_registerUserAndAssociate), nameValuePairs);
				// A non-JSON body, or a missing "resultCode", throws JSONException and shows
				// DIALOG_HOUSTON_TECHNICAL.
				JSONObject json = new JSONObject(jsonResponse);
								
				// resultCode 1 turns the server's resultMessage into a BusinessException, later
				// shown as a toast. Code 0 is success. Any other value, such as 2, becomes a
				// TechnicalException. The comparison ignores case, and the key is read again for
				// each test.
				if (json.getString("resultCode").equalsIgnoreCase("1")) {
					throw new Exceptions.BusinessException(json.getString("resultMessage"));
				} else if (json.getString("resultCode").equalsIgnoreCase("0")) {
					Log.d("telkom mobile", "successful registration");
				} else {
					throw new Exceptions.TechnicalException();
				}							
			} catch (Exceptions.BusinessException e) {
				this.except = e;
			} catch (Exceptions.OldContextException e) {
				this.except = e;
			} catch (IOException e) {
				this.except = e;
			} catch (Exceptions.TechnicalException e) {
				this.except = e;
			} catch (JSONException e) {
				this.except = e;
			} catch (Exceptions.LoginRequiredException e) {
				// except stays null here, so onPostExecute takes the success branch and calls the
				// listener.
				Log.d("telkom mobile", "RegisterAndAssociateUser - ignore LoginRequiredException");
			}
		}
		
		// The outcome travels through except, mCallbacks and mRegisterDetailsVO, so the returned
		// value is always null.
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
				//registration successful
				Toast.makeText(mCon, "Registration successful", Toast.LENGTH_LONG).show();
				/////////////////////////////////////////////////////////////////
				//invoke onRegisterUserAndAssociateComplete event listener method
				/////////////////////////////////////////////////////////////////
				mCallbacks.onRegisterUserAndAssociateComplete(mRegisterDetailsVO.getCellNumber(), AuthenticationHelper.MSISDN_SECURITY_PROTECTED);
			}
		}
	}

	//////////////////////////////////////////////////
	// DEFINE LISTENER INTERFACE
	//////////////////////////////////////////////////
	public interface OnRegisterUserAndAssociateListener extends AuthenticationCallbacks {
		/**
		 * Called on the UI thread only after a run that stored no exception. It receives the
		 * submitted cell number and AuthenticationHelper.MSISDN_SECURITY_PROTECTED as the security
		 * level.
		 */
		public void onRegisterUserAndAssociateComplete(String cellNumber, int securityLevel);
	}
	
}//end of AsyncTask
