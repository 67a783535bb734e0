package za.co.cyrezo.android.data8ta.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.activity.AuthenticationActivity;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

/**
 * Logs off and clears session cookies. Every error is logged and swallowed, so unless the task is
 * cancelled the host is always called back, even after a failure.
 */
public class LogoffAsyncTask extends AsyncTask<Object, Void, Void> {
	private Context mCon;

	// The activity that starts this task must implement this interface
	// in order to receive the result.
	public interface OnLogOffListener {
		public void onLogOffComplete();
	}

	// Use this instance of the interface to deliver action events
	private OnLogOffListener mCallbacks;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Object... params) {

		try {
			// Save the Context for re-use
			mCon = (Context) params[0];
			// Get calling activity
			if (mCon instanceof OnLogOffListener) {
				// Instantiate the OnLogOffListener so we can send events
				// to the host
				mCallbacks = (OnLogOffListener) mCon;
			} else {
				// Throw an exception.
				// The calling context does not implement the interface.
				throw new IllegalStateException(
						"Activity must implement Callbacks");
			}
			logOff(mCon);
		} catch (Exception e) {
			Log.d("acme mobile", "Logoff error: " + e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// if activity was cancelled we cannot return result or exceptions to
		// the activity
		// any new activity does not have a reference in this class
		super.onPostExecute(result);
		if (!isCancelled()) {
			// Send callback if we have reached here.
			mCallbacks.onLogOffComplete();
		}
	}

	private void logOff(Context context) throws IOException, Exceptions.TechnicalException {
		HttpPost httpPost = new HttpPost(
				context.getString(R.string.platform_url_logoff));
		// Send the stored authentication cookie for the logoff url
		httpPost.addHeader(
				"Cookie",
				AuthenticationHelper.getCookieFromAppCookieManager(context,
						context.getString(R.string.platform_url_logoff)));
		// When started from AuthenticationActivity no request is sent and only the local session
		// cookies are cleared.
		if (!(context instanceof AuthenticationActivity)) {
			// The logoff request is not sent from the AuthenticationActivity
			AuthenticationHelper.getHttpClient().execute(httpPost, new BasicResponseHandler());
		}
		// Runs after the POST, so the cookie header above is read before the cookie is removed. If
		// the POST throws, this block is skipped and the session cookies stay.
		try {
			CookieManager cm = CookieManager.getInstance();
			// Removes session cookies only; persistent cookies are kept.
			cm.removeSessionCookie();
		} catch (NullPointerException npe) {
			Log.d("acme mobile", "NullpointerException while logging off");
		} catch (Exception e) {
			Log.d("acme mobile", "Logoff-" + e.getMessage());
		}
	}
}
