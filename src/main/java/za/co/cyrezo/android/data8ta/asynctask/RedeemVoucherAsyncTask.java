/*
 * Redeems a voucher for a subscriber number in the background and reports the outcome on the UI
 * thread. The execute arguments are the Context, which must implement OnRedeemVoucherListener,
 * then the msisdn and voucher strings. doInBackground sends the redemption request and keeps any
 * failure in except. onPostExecute then picks an error dialog, the session-expired confirmation or
 * the login screen from the exception type, or shows the success dialog and calls
 * onRedeemVoucherComplete.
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
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.Exceptions;

public class RedeemVoucherAsyncTask extends AsyncTask<Object, Void, Void> {

	private Context mCon;
	/**
	 * Set by doInBackground and cleared in onPreExecute; a non-null value makes onPostExecute skip
	 * the success dialog and the callback.
	 */
	private Exception except;

	// The activity that starts this task must implement this interface
	// in order to receive the result.
	public interface OnRedeemVoucherListener extends
			Callbacks {
		public void onRedeemVoucherComplete();
	}

	// Use this instance of the interface to deliver action events
	private OnRedeemVoucherListener mCallbacks;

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
				if (mCon instanceof OnRedeemVoucherListener) {
					// Instantiate the OnRedeemVoucherListener so we can send
					// events
					// to the host
					mCallbacks = (OnRedeemVoucherListener) mCon;
				} else {
					// Throw an exception.
					// The calling context does not implement the interface.
					throw new IllegalStateException(
							"Activity must implement Callbacks");
				}

				// params[1] and params[2] are cast to String; a ClassCastException here is not
				// caught by any of the handlers below.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("msisdn",
						(String) params[1]));
				nameValuePairs.add(new BasicNameValuePair("voucher",
						(String) params[2]));
				// The response body is discarded; success means only that no exception was thrown.
				AuthenticationHelper.getDetail(mCon,
						mCon.getString(R.string.platform_url_redeemVoucher),
						nameValuePairs);

			} catch (IOException ioe) {
				// A network failure is turned into a TechnicalException with a user message,
				// because the server may still have redeemed the voucher; onPostExecute shows that
				// message.
				except = new Exceptions.TechnicalException(
						"The voucher redemption may have failed. If you do not get an SMS for updated airtime, please try again.");
			} catch (Exceptions.TechnicalException te2) {
				except = te2;
			} catch (JSONException je) {
				except = je;
			} catch (Exceptions.BusinessException be) {
				except = be;
			} catch (Exceptions.OldContextException oce) {
				except = oce;
			} catch (Exceptions.LoginRequiredException lre) {
				Log.d("acme mobile",
						"RedeemVoucher - LoginRequiredException");
				except = lre;
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			// Only a redemption that went through shows the success dialog and calls back.
			if (except != null) {
				if (except instanceof IOException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_TECHNICAL_ERROR, null);
				} else if (except instanceof Exceptions.TechnicalException) {
					// A TechnicalException without a message falls back to a generic retry text.
					if (except.getMessage() == null) {
						AuthenticationHelper
								.displayDialog(
										mCon,
										DialogHelperFragment.DIALOG_TECHNICAL_ERROR,
										"Failed to redeem voucher. Please try again in a moment.");
					} else {
						AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_TECHNICAL_ERROR,
								except.getMessage());
					}
				} else if (except instanceof JSONException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_TECHNICAL_ERROR, null);
				} else if (except instanceof Exceptions.BusinessException) {
					AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_TECHNICAL_ERROR,
							except.getMessage());
				} else if (except instanceof Exceptions.OldContextException) {
					// session expired - let the user confirm
					SessionExpiredDialogFragment confirm = new SessionExpiredDialogFragment(
							mCon, except.getMessage());
					// This branch casts the context to FragmentActivity, so the host must be one.
					confirm.show(
							((FragmentActivity) mCon).getSupportFragmentManager(),
							"confirm");
				} else if (except instanceof Exceptions.LoginRequiredException) {
					Toast.makeText(mCon, except.getMessage(), Toast.LENGTH_LONG).show();
					AuthenticationHelper.displayLoginFragment(mCon);
				}
			} else {
				// The success dialog is shown before the listener is told the redemption
				// completed.
				AuthenticationHelper.displayDialog(mCon, DialogHelperFragment.DIALOG_REDEEM_SUCCESS, null);
				mCallbacks.onRedeemVoucherComplete();
			}
		}
	}
}
