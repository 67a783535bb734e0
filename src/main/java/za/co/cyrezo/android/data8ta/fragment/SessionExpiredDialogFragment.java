package za.co.cyrezo.android.data8ta.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import za.co.cyrezo.android.data8ta.asynctask.NetworkAuthenticationAsyncTask;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;

/**
 * Shows the given message. OK re-authenticates using the dialog's activity, the context that was
 * passed to the constructor or, after recreation, the new one.
 */
public class SessionExpiredDialogFragment extends DialogFragment {
	private Context mCon;
	private String mMessage;
	
	public SessionExpiredDialogFragment() {
		// Empty constructor, so the fragment can be recreated; the message is in the arguments.
	}
	
	public SessionExpiredDialogFragment(Context con, String message) {
		Bundle args = new Bundle();
		args.putString("message", message);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (getActivity() == null) {
			// Returns null when no activity is attached.
			return null;
		} else {
			mCon = getActivity();
			mMessage = getArguments().getString("message");
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Session Expired");
			builder.setMessage(mMessage)
				   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int id) {
					   // Shows the message through AuthenticationHelper, then starts network
					   // authentication on mCon.
					   AuthenticationHelper.displayDialog(mCon,
							   				DialogHelperFragment.DIALOG_LOADING,
							   				mMessage);
					   new NetworkAuthenticationAsyncTask().execute(mCon);
				   }
			   });
	
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}
}
