package za.co.cyrezo.android.data8ta.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

// This class runs the network bootstrap and returns the msisdn,
// security level and session token

public class NetworkAuthenticationAsyncTask extends AsyncTask<Context, Void, Void> {
	
	private Context mCon;
	private Exception except;
	// These are the outputs to return
	private int mSecurityLevel = AuthenticationHelper.MSISDN_SECURITY_PROTECTED;
	private String mMsisdn;
	private String mSessionToken;

	// The activity that starts this task must implement this interface
	// in order to receive the result.
	public interface OnNetworkAuthenticationListener  {
		public void onNetworkAuthenticationComplete(String msisdn, int securityLevel, String sessionToken);
	}

	// Use this instance of the interface to deliver action events
	private OnNetworkAuthenticationListener mCallbacks;

	
	@Override
	protected void onPreExecute() {
		except = null;
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Context... params) {
		// return if thread cancelled
		if (!isCancelled()) {
			// Save the Context for re-use
			mCon = params[0];
			// Get calling activity
			if (mCon instanceof OnNetworkAuthenticationListener) {
				// Instantiate the OnNetworkAuthenticationListener so we can send events to the host
				mCallbacks = (OnNetworkAuthenticationListener) mCon;
			} else {
				// Throw an exception.  The calling context does not implement the interface.
				throw new IllegalStateException("Activity must implement Callbacks");
			}
			
			try {
				String bootstrapString = AuthenticationHelper.bootstrap(mCon);
				JSONObject bootstrapJson = new JSONObject(bootstrapString);
				// Fields are read in order, so if a later key is missing, mMsisdn is already set
				// while the level stays 1 and the token stays null.
				mMsisdn = bootstrapJson.getString("msisdn");	
				mSecurityLevel = bootstrapJson.getInt("securityLevel");
				mSessionToken = bootstrapJson.getJSONObject("check").getString("sessionToken");

			} catch (Exceptions.UserOffNetException uof) {
				mSecurityLevel = AuthenticationHelper.MSISDN_SECURITY_PROTECTED;
				except = uof;
			} catch (IOException ioe) {
				except = ioe;
			} catch (Exceptions.TechnicalException te1) {
				except = te1;
			} catch (JSONException je) {
				except = je;
			} 
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		// if activity was cancelled we cannot return result or exceptions to the activity
		// any new activity does not have a reference in this class
		if (!isCancelled()) {
			super.onPostExecute(params);
			// Only the off-net case is reported to the user. Every other stored exception is
			// dropped without a message.
			if (except instanceof Exceptions.UserOffNetException) {
				Toast.makeText(mCon, "Unable to authenticate Mobile SIM against Acme network", Toast.LENGTH_LONG).show();
				except = null;
			}
			// Called on every outcome that is not cancelled; msisdn and sessionToken may be null.
			mCallbacks.onNetworkAuthenticationComplete(mMsisdn, mSecurityLevel, mSessionToken);
		}
	}
}
