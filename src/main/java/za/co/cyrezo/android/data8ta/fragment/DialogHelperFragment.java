/*
 * Shows one of several dialogs, chosen by an integer type and an optional message that newInstance
 * stores in the fragment's arguments bundle. onCreateDialog reads both back, and its switch either
 * fills in a plain title-less Dialog with a custom layout or swaps in a ProgressDialog or
 * AlertDialog. Every OK button closes through AuthenticationHelper.hideDialog; two cases also
 * finish the hosting activity. Cases that call setCancelable(false) keep the dialog up until that
 * button is pressed.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;

public class DialogHelperFragment extends DialogFragment {

	/**
	 * The type constants are only switch labels in onCreateDialog, so their values just need to
	 * differ from each other.
	 */
	public static final int DIALOG_LOADING = 0;
	public static final int DIALOG_MAPS_ATTRIBUTION = 9;
	public static final int DIALOG_ENABLE_3G = 2;
	public static final int DIALOG_ENABLE_3G_TECHNICAL = 11;
	public static final int DIALOG_TECHNICAL_ERROR = 3;
	public static final int DIALOG_HOUSTON = 5;
	public static final int DIALOG_HOUSTON_TECHNICAL = 10;
	public static final int DIALOG_REDEEM_SUCCESS = 6;
	public static final int DIALOG_PURCHASE_SUCCESS = 7;
	public static final int DIALOG_PROGRESS = 8;

	/**
	 * Creating the fragment through this factory matters: onCreateDialog calls getArguments()
	 * without a null check, so a fragment built with the bare constructor would fail there. The
	 * message may be null; the loading, progress and technical-error cases each handle that.
	 */
	public static DialogHelperFragment newInstance(int type, String msg) {
		DialogHelperFragment f = new DialogHelperFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("message", msg);
		f.setArguments(args);
		return f;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Used by the connection-failure and server-down dialogs, where closing the dialog also
		// ends the hosting activity.
		View.OnClickListener btnHideAndFinish = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthenticationHelper.hideDialog(getActivity());
				getActivity().finish();
			}
		};

		View.OnClickListener btnHide = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuthenticationHelper.hideDialog(getActivity());
            }
        };

        // The custom-layout cases configure this default Dialog. The loading, progress and generic
        // technical-error cases replace it with a ProgressDialog or AlertDialog, so changes made
        // to it before the switch would not reach those cases.
        Dialog loadingDialog = new Dialog(getActivity());
        TextView dialogText = null;
        Button bt = null;
        ImageView iv = null;
        String msg = getArguments().getString("message");

        switch (getArguments().getInt("type")) {
            case DIALOG_LOADING:
                // With no message the spinner shows the default text; otherwise the caller's
                // message is used as given.
                msg = (msg == null) ? "Loading. Please wait..." : msg;
                loadingDialog = new ProgressDialog(getActivity());
                ((ProgressDialog) loadingDialog).setMessage(msg);
                ((ProgressDialog) loadingDialog).setIndeterminate(true);
                // The fragment applies this flag to the dialog it shows, so the back key and
                // outside taps cannot close it.
                setCancelable(false);

                break;
            case DIALOG_ENABLE_3G:
                // The title feature has to be requested before setContentView; Android rejects
                // feature requests once content has been added.
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(R.layout.generic_dialog);
                // A transparent window background lets the layout's own shape show, without the
                // default dialog frame behind it.
                loadingDialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialogText = (TextView) loadingDialog.findViewById(R.id.dialog_text);
                dialogText.setText("Cannot connect to the server. Please check your connection settings or try again later.");

                bt = (Button) loadingDialog.findViewById(R.id.generic_button_ok);
                // Pressing OK here both hides the dialog and finishes the activity, so the user
                // leaves the screen that could not reach the server.
                bt.setOnClickListener(btnHideAndFinish);
                setCancelable(false);

                break;
            case DIALOG_MAPS_ATTRIBUTION:
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(R.layout.generic_scroll_dialog);
                loadingDialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialogText = (TextView) loadingDialog.findViewById(R.id.dialog_text);
                // The caller's message is shown as is, in a scrolling layout. This dialog stays
                // cancelable, unlike most of the others.
                dialogText.setText(getArguments().getString("message"));

                bt = (Button) loadingDialog.findViewById(R.id.generic_button_ok);
                bt.setOnClickListener(btnHide);

                break;
            case DIALOG_ENABLE_3G_TECHNICAL:
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(R.layout.generic_dialog);
                loadingDialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialogText = (TextView) loadingDialog.findViewById(R.id.dialog_text);
                dialogText.setText("Cannot connect to the server. Please check your connection settings or try again later.");

                bt = (Button) loadingDialog.findViewById(R.id.generic_button_ok);
                // Same text as the case above, but OK only hides the dialog and leaves the
                // activity running.
                bt.setOnClickListener(btnHide);
                setCancelable(false);

                break;
            case DIALOG_HOUSTON_TECHNICAL:
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(R.layout.generic_dialog_image);
                loadingDialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                iv = (ImageView) loadingDialog.findViewById(R.id.generic_image);
                // The server-down image is set from code rather than from the shared image layout,
                // so the same layout also serves the purchase case with a different image.
                iv.setImageDrawable(getResources().getDrawable(R.drawable.down_8ta));

                bt = (Button) loadingDialog.findViewById(R.id.generic_button_ok);
                bt.setOnClickListener(btnHide);
                setCancelable(false);

                break;
            case DIALOG_TECHNICAL_ERROR:
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                if (getArguments().getString("message") != null) { // Modal technical message
                    loadingDialog.setContentView(R.layout.generic_dialog);
                    loadingDialog.getWindow()
                            .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    dialogText = (TextView) loadingDialog.findViewById(R.id.dialog_text);
                    dialogText.setText(getArguments().getString("message"));

                    bt = (Button) loadingDialog.findViewById(R.id.generic_button_ok);
                    bt.setOnClickListener(btnHide);
                } else { // Generic technical error alert

                    // With no message, a stock AlertDialog with fixed text is built instead of the
                    // custom layout. Its positive button closes through the same helper as the
                    // other dialogs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage("Technical Error")
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    AuthenticationHelper.hideDialog(getActivity());
                                }
                            });
                    loadingDialog = builder.create();
                }

                break;
            case DIALOG_HOUSTON:
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(R.layout.generic_dialog_image);
                loadingDialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                iv = (ImageView) loadingDialog.findViewById(R.id.generic_image);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.down_8ta));

                bt = (Button) loadingDialog.findViewById(R.id.generic_button_ok);
                bt.setOnClickListener(btnHideAndFinish);
                setCancelable(false);

                break;
            case DIALOG_REDEEM_SUCCESS:
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(R.layout.generic_dialog);
                loadingDialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialogText = (TextView) loadingDialog.findViewById(R.id.dialog_text);
                // The success text comes from string resources; any message argument is ignored in
                // this case.
                dialogText.setText(getActivity().getResources().getString(R.string.voucher_success));

                bt = (Button) loadingDialog.findViewById(R.id.generic_button_ok);
                bt.setOnClickListener(btnHide);
                break;
            case DIALOG_PURCHASE_SUCCESS:
                loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                loadingDialog.setContentView(R.layout.generic_dialog_image);
                loadingDialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                iv = (ImageView) loadingDialog.findViewById(R.id.generic_image);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.airplane_mode));

                bt = (Button) loadingDialog.findViewById(R.id.generic_button_ok);
                bt.setOnClickListener(btnHide);
                break;
            case DIALOG_PROGRESS:
                // The message gets a leading space so it reads as a suffix. For example, "Sending"
                // gives "Please Wait... Sending", and null gives just "Please Wait...".
                msg = (msg == null) ? "" : " " + msg;
                loadingDialog = new ProgressDialog(getActivity());
                ((ProgressDialog) loadingDialog).setIndeterminate(true);
                ((ProgressDialog) loadingDialog).setMessage("Please Wait..." + msg);
                // On the fragment, which applies it to the dialog it shows.
                setCancelable(false);
                break;
            default:
                loadingDialog = null;
        }

        return (loadingDialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts a fixed placeholder entry in the saved bundle, so it is never empty, before the
        // superclass saves the fragment state. The fragment's visible hint is then set to true.
        outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }
}
