package za.co.cyrezo.android.data8ta.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.json.JSONException;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.fragment.DialogHelperFragment;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

/*
 * Checks whether the user is already logged in by sending a HEAD request
 * with the stored cookie to the protected profile url.
 * If so, the profile and username are fetched.
 */

public class LoginAuthenticationAsyncTask extends AsyncTask<Object, Void, Void> {

	Context mCon;
	private Exception except;

	// These are the outputs to return
	private String mUsername;
	private String mProfile;
	/**
	 * Stays false unless checkLogin returns normally.
	 */
	private boolean isLoggedIn;

	// The activity that starts this task must implement this interface
	// in order to receive the result.
	public interface OnLoginAuthenticationListener {
		public void onLoginAuthenticationComplete(boolean isLoggedIn,
				String profile, String username);
	}

	// Use this instance of the interface to deliver action events
	private OnLoginAuthenticationListener mCallbacks;

	@Override
	protected void onPreExecute() {
		except = null;
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {
		// return if thread cancelled
		if (!isCancelled()) {
			try {
				// Save the Context for re-use
				mCon = (Context) params[0];
				// Get calling activity
				if (mCon instanceof OnLoginAuthenticationListener) {
					// Instantiate the OnLoginAuthenticationListener so we can
					// send events
					// to the host
					mCallbacks = (OnLoginAuthenticationListener) mCon;
				} else {
					// Throw an exception.
					// The calling context does not implement the interface.
					throw new IllegalStateException(
							"Activity must implement Callbacks");
				}

				// first call the protected getMyProfile with a head request
				// If it succeeds it means the user is already logged in
				checkLogin(mCon);
				// Set only after checkLogin passes. A LoginRequiredException from the profile
				// fetch below resets it to false, and the callback then gets null profile and
				// username.
				isLoggedIn = true;
				// if not logged in it will throw a LoginRequiredException
				// Logged in, so get the profile and username
				mProfile = AuthenticationHelper.getProtectedDetail(mCon,
						mCon.getString(R.string.platform_url_protected_getMyProfile));
				mUsername = AuthenticationHelper.getUsername(mProfile);
			} catch (Exceptions.LoginRequiredException lre) {
				// User not logged in - ignore error
				isLoggedIn = false;
			} catch (Exceptions.BusinessException be) {
				except = be;
			} catch (IOException e) {
				except = e;
			} catch (Exceptions.TechnicalException te) {
				except = te;
			} catch (JSONException je) {
				except = je;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (!isCancelled()) {
			super.onPostExecute(result);
			AuthenticationHelper.hideDialog(mCon);
			// Any stored exception suppresses the callback, so the host gets no completion call in
			// that case.
			if (except != null) {
				if (except instanceof Exceptions.BusinessException) {
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG)
							.show();
				} else if (except instanceof IOException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_ENABLE_3G_TECHNICAL, null);
				} else if (except instanceof Exceptions.TechnicalException) {
					// A TechnicalException passes its own message along, while a JSONException
					// shows the same code with no message.
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL,
							except.getMessage());
				} else if (except instanceof JSONException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_HOUSTON_TECHNICAL, null);
				}
			} else {
				// call the activity's callback
				mCallbacks.onLoginAuthenticationComplete(isLoggedIn, mProfile,
						mUsername);
			}
		}
	}

	// Throws a LoginRequiredException unless a HEAD request to the
	// protected profile url answers with a json content type
	private void checkLogin(Context context) throws IOException,
			Exceptions.LoginRequiredException, Exceptions.TechnicalException {
		HttpClient aClient = AuthenticationHelper.getHttpClient();
		String aPlatformUrl = context
				.getString(R.string.platform_url_protected_getMyProfile);

		HttpHead headRequest = new HttpHead(aPlatformUrl);

		// Send the stored authentication cookie for this url
		headRequest.addHeader("Cookie",
				AuthenticationHelper.getCookieFromAppCookieManager(context,
						aPlatformUrl));
		// HEAD is used, so only the response headers are inspected.
		HttpResponse response = aClient.execute(headRequest);
		// protected PROFILE url via HEAD request will
		// return json header if user is logged in
		if (!response.containsHeader("Content-Type")) {
			throw new Exceptions.LoginRequiredException();
		}
		// Parameters such as "; charset=UTF-8" do not change the type.
		if (!response.getFirstHeader("Content-Type").getValue().split(";")[0].trim()
				.equalsIgnoreCase("application/json")) {
			throw new Exceptions.LoginRequiredException();
		}
	}
}
