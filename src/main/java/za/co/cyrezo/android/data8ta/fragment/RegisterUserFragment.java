/*
 * Shows a registration form in one of three modes and hands the user's input to the host activity.
 * updateRegisterUserView picks the mode by showing or hiding table rows and records it in
 * mCurrentProcess. The submit handler reads that mode, checks the required fields in a fixed
 * order, and calls OnRegisterWindowListener with an email address or a filled
 * RegisterUserDetailsVO. The mode, msisdn and OTP are saved in onSaveInstanceState and read back
 * in onCreateView, and onStart applies the mode once the view exists.
 */
package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.util.DummyRegisterCallbacks;
import za.co.cyrezo.android.data8ta.vo.RegisterUserDetailsVO;

/**
 * Implements OnItemSelectedListener so the id-type spinner reports its choice to this fragment.
 */
public class RegisterUserFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	/**
	 * Set to the host activity in onAttach and swapped for the shared dummy in onDetach, so clicks
	 * that arrive after detaching go nowhere.
	 */
	private OnRegisterWindowListener mCallbacks;
	/**
	 * Static, so every instance shares one dummy listener.
	 */
	private static DummyRegisterCallbacks sDummyCallbacks = new DummyRegisterCallbacks();
	/**
	 * The msisdn given to newInstance; kept in the saved state with the OTP.
	 */
	private String mMsisdn;
	/**
	 * Set only by setOtp or from saved state, and copied unchanged into every
	 * RegisterUserDetailsVO, so it is null unless the host called setOtp first.
	 */
	private String mOtp = null;
	/**
	 * Not written to the saved state; after recreation it is set only when the spinner reports a
	 * selection again.
	 */
	private String mIdType = null;
	/**
	 * Used as the key both in the fragment arguments and in the saved state.
	 */
	public static final String ARG_PROCESS = "process";
	/**
	 * Modes are matched with equals against PROCESS_CREATE_ACCOUNT and
	 * PROCESS_REGISTER_USER_EXIST; any other string, such as PROCESS_COMPLETE_REGISTRATION, gets
	 * the full registration form.
	 */
	public static final String PROCESS_REGISTER_USER_EXIST = "Existing User";
	public static final String PROCESS_COMPLETE_REGISTRATION = "Register";
	public final static String PROCESS_CREATE_ACCOUNT = "Create Account";
	/**
	 * Set only by updateRegisterUserView when a view exists, or restored from saved state; the
	 * submit handler calls equals on it.
	 */
	String mCurrentProcess;

	// The fragment's current callback object, which is notified of register
	// user events.

	public interface OnRegisterWindowListener {
		/**
		 * Called in create-account mode once the email field is non-empty.
		 */
		void onVerifyEmailAddressClicked(String email);

		/**
		 * Called only after every required field for the current mode has passed its check.
		 */
		void onSubmitRegistrationDetailClicked(RegisterUserDetailsVO registerDetails);
	}

	/**
	 * Returns a new instance of this fragment and keeps the given msisdn.
	 */
	public static RegisterUserFragment newInstance(String msisdn) {
		RegisterUserFragment registerUserFragment = new RegisterUserFragment();
		// Stored in a field rather than in the arguments, so after recreation it comes back only
		// through the "msisdn" saved-state key.
		registerUserFragment.mMsisdn = msisdn;

		return registerUserFragment;
	}

	public RegisterUserFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof OnRegisterWindowListener)) {
			throw new IllegalStateException("Activity must implement Callbacks");
		}

		mCallbacks = (OnRegisterWindowListener) activity;

	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onStart() {
		// Mode precedence: the current or restored mode first, then the "process" argument, then
		// create account. For example, arguments holding "Existing User" give the existing-user
		// layout.
		if (mCurrentProcess != null) {
			updateRegisterUserView(mCurrentProcess);
		} else {
			Bundle args = getArguments();
			if (args != null) {
				updateRegisterUserView(args.getString(ARG_PROCESS));
			} else {
				updateRegisterUserView(PROCESS_CREATE_ACCOUNT);
			}
		}
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restore last state (screen orientation change in progress)
		if (savedInstanceState != null) {
			// These keys match the ones written in onSaveInstanceState.
			mCurrentProcess = savedInstanceState.getString(ARG_PROCESS);
			mMsisdn = savedInstanceState.getString("msisdn");
			mOtp = savedInstanceState.getString("otp");
		}
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.register_user, container,
				false);

		// Capture id_type and list it as a drop down.
		Spinner spinner = (Spinner) rootView.findViewById(R.id.id_type);
		// The spinner entries come from R.array.id_types; the selected entry's text becomes
		// mIdType.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.id_types,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// onItemSelected keeps mIdType in step with the spinner. Until it fires, mIdType is
		// null.
		spinner.setOnItemSelectedListener(this);

		// Show the preloaded msisdn
		TextView textViewMsisdn = (TextView) rootView.findViewById(R.id.msisdn);
		// The shown msisdn is only checked for being non-empty on submit; the VO's cell number is
		// taken from mMsisdn, so edits to this box are not sent.
		textViewMsisdn.setText(mMsisdn);

		TextView textViewTNC = (TextView) rootView.findViewById(R.id.terms_link);
		textViewTNC.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Opens the terms URL with ACTION_VIEW; a toast covers devices that have no
					// app able to handle it.
					String url = getString(R.string.platform_url_terms_and_conditions);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					// No browser available
					Toast.makeText(getActivity(), "No browser available on device", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					// Any other failure is only logged.
					Log.d("telkom mobile", "Error while trying to reset password: " + e.getMessage());
				}
			}
		});

		// Capture the button click
		Button buttonSubmit = (Button) rootView.findViewById(R.id.button_submit);
		// updateRegisterUserView may change this label later, for example to "Verify Email".
		buttonSubmit.setText("Continue");
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String value;
				// Each branch stops at the first field that fails; verifyRequiredField has already
				// shown a toast for that field.
				if (mCurrentProcess.equals(PROCESS_CREATE_ACCOUNT)) {
					value = verifyRequiredField(R.id.email_address, R.id.text_email_address);
					if (value != null) {
						mCallbacks.onVerifyEmailAddressClicked(value);
					}
				} else if (mCurrentProcess.equals(PROCESS_REGISTER_USER_EXIST)) {
					// Existing-user order: email, id type, id number, msisdn box, account name.
					// The name, surname and password fields are not read in this mode.
					RegisterUserDetailsVO registerDetails = new RegisterUserDetailsVO();
					// Collect the OTP
					registerDetails.setOtp(mOtp);
					// Get the email address from text box
					value = verifyRequiredField(R.id.email_address, R.id.text_email_address);
					if (value != null) {
						registerDetails.setEmail(value);
						registerDetails.setCellNumber(mMsisdn);
						// A null id type ends the chain with no toast.
						value = mIdType;
						if (value != null) {
							registerDetails.setIdType(value);
							value = verifyRequiredField(R.id.id_number, R.id.text_id_number);
							if (value != null) {
								registerDetails.setIdNumber(value);

								// get msisdn
								value = verifyRequiredField(R.id.msisdn, R.id.text_msisdn);
								if (value != null) {
									// get account name
									value = verifyRequiredField(R.id.account_name, R.id.text_account_name);
									if (value != null) {
										registerDetails.setAccountName(value);
										// The terms checkbox is hidden in this mode, so acceptance
										// is set to true without reading it.
										registerDetails.setTc(true);
										mCallbacks.onSubmitRegistrationDetailClicked(registerDetails);
									}
								}
							}
						}
					}

				} else {
					// Collect registration details
					RegisterUserDetailsVO registerDetails = new RegisterUserDetailsVO();
					// Collect the OTP
					registerDetails.setOtp(mOtp);
					// Get msisdn passed as session parameter
					registerDetails.setCellNumber(mMsisdn);
					// Get the email address from text box
					value = verifyRequiredField(R.id.email_address, R.id.text_email_address);
					// Full-registration order: email, name, surname, id type, id number, msisdn
					// box, password, confirmation, account name, terms checkbox.
					if (value != null) {
						registerDetails.setEmail(value);
						// get name
						value = verifyRequiredField(R.id.name, R.id.text_name);
						if (value != null) {
							registerDetails.setName(value);
							// get surname
							value = verifyRequiredField(R.id.surname, R.id.text_surname);
							if (value != null) {
								registerDetails.setSurname(value);
								// get id_type
								value = mIdType;
								if (value != null) {
									registerDetails.setIdType(mIdType);
									// get id_number
									value = verifyRequiredField(R.id.id_number, R.id.text_id_number);
									if (value != null) {
										registerDetails.setIdNumber(value);

										// get msisdn
										value = verifyRequiredField(R.id.msisdn, R.id.text_msisdn);
										if (value != null) {
											// get password
											value = verifyRequiredField(R.id.password, R.id.text_password);
											if (value != null) {
												registerDetails.setPword(value);
												// get password confirmation
												TextView tc = (TextView) getView().findViewById(
														R.id.password_confirm);
												// Compared exactly and not run through
												// verifyRequiredField. "abc" against "ABC" gives the
												// mismatch toast, and so does an empty confirmation
												// against a non-empty password.
												String pwordConfirm = tc.getText().toString();
												if (!pwordConfirm.equals(value)) {
													Toast.makeText(
															getActivity(),
															"Confirm Password does not match Password",
															Toast.LENGTH_LONG).show();
												} else {
													// get account name
													value = verifyRequiredField(R.id.account_name,
															R.id.text_account_name);
													if (value != null) {
														registerDetails.setAccountName(value);

														// get value of selected
														// Terms &
														// Conditions
														CheckBox tcBox = ((CheckBox) rootView
																.findViewById(R.id.terms));
														// The details are sent only when the checkbox is
														// ticked; otherwise a toast asks the user to accept
														// the terms.
														if (!tcBox.isChecked()) {
															Toast.makeText(
																	getActivity(),
																	"Please accept the Terms and Conditions to Continue",
																	Toast.LENGTH_LONG).show();
														} else {
															registerDetails.setTc(true);
	
															mCallbacks.onSubmitRegistrationDetailClicked(registerDetails);
															Log.d("telkom mobile","continue with registration");
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		});

		return rootView;
	}

	/**
	 * Does not touch the view; the value is used on the next submit and kept in the saved state.
	 */
	public void setOtp(String otp) {
		this.mOtp = otp;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Stores the selected entry's text; the submit handler reads it.
		mIdType = (String) parent.getItemAtPosition(pos);
		Log.d("telkom mobile","onItemSelected");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Leaves mIdType at its previous value.
		Log.d("telkom mobile","onNothingSelected");
	}

	/**
	 * Switches the form's mode. If the view does not exist yet, the call is only logged and
	 * mCurrentProcess keeps its old value, so a mode set before onCreateView is lost unless
	 * onStart sets it again.
	 */
	public void updateRegisterUserView(String type) {

		// Update selected menu item.
		View v = getView();
		if (v == null) {
			Log.d("telkom mobile", "RegisterUser view is null");
		} else {
			// update current process
			mCurrentProcess = type;
			// visibility of the full registration rows
			int visibility = View.GONE;

			Button btnSubmit = (Button) v.findViewById(R.id.button_submit);
			btnSubmit.setText("Continue");

			TextView txtRegisterNote = (TextView) v.findViewById(R.id.register_note);
			txtRegisterNote.setVisibility(View.GONE);

			// Create account needs only the email: the email field is enabled and focused, the id,
			// account and terms rows are hidden, and the note and the "Verify Email" label are
			// shown.
			if (type.equals(PROCESS_CREATE_ACCOUNT)) {
				// Create Account
				TextView textViewEmail = (TextView) v.findViewById(R.id.email_address);
				textViewEmail.setEnabled(true);
				textViewEmail.requestFocus();
				TableRow tableRow = (TableRow) v.findViewById(R.id.tablerow_email);
				tableRow.setVisibility(View.VISIBLE);
				tableRow = (TableRow) v.findViewById(R.id.tablerow_id_type);
				tableRow.setVisibility(View.GONE);
				tableRow = (TableRow) v.findViewById(R.id.tablerow_id_number);
				tableRow.setVisibility(View.GONE);
				tableRow = (TableRow) v.findViewById(R.id.tablerow_accountname);
				tableRow.setVisibility(View.GONE);
				CheckBox cb = (CheckBox) v.findViewById(R.id.terms);
				cb.setVisibility(View.GONE);
				TextView tc = (TextView) v.findViewById(R.id.terms_link);
				tc.setVisibility(View.GONE);
				btnSubmit.setText("Verify Email");
				txtRegisterNote.setVisibility(View.VISIBLE);
			} else if (type.equals(PROCESS_REGISTER_USER_EXIST)) {
				// register user unusual circumstance
				TextView textViewEmail = (TextView) v.findViewById(R.id.email_address);
				// The email is read-only here but still required and read on submit.
				textViewEmail.setEnabled(false);
				TableRow tableRow = (TableRow) v.findViewById(R.id.tablerow_id_type);
				tableRow.setVisibility(View.VISIBLE);
				tableRow.requestFocus();
				tableRow = (TableRow) v.findViewById(R.id.tablerow_id_number);
				tableRow.setVisibility(View.VISIBLE);
				tableRow = (TableRow) v.findViewById(R.id.tablerow_accountname);
				tableRow.setVisibility(View.VISIBLE);
				CheckBox cb = (CheckBox) v.findViewById(R.id.terms);
				cb.setVisibility(View.GONE);
				TextView tc = (TextView) v.findViewById(R.id.terms_link);
				tc.setVisibility(View.GONE);
			} else {
				TextView textViewEmail = (TextView) v.findViewById(R.id.email_address);
				textViewEmail.setEnabled(false);
				// Full registration shows every row, including the terms checkbox and its link.
				visibility = View.VISIBLE;
				TableRow tableRow = (TableRow) v.findViewById(R.id.tablerow_id_type);
				tableRow.setVisibility(View.VISIBLE);
				tableRow.requestFocus();
				tableRow = (TableRow) v.findViewById(R.id.tablerow_id_number);
				tableRow.setVisibility(View.VISIBLE);
				tableRow = (TableRow) v.findViewById(R.id.tablerow_accountname);
				tableRow.setVisibility(View.VISIBLE);
				CheckBox cb = (CheckBox) v.findViewById(R.id.terms);
				cb.setVisibility(View.VISIBLE);
				TextView tc = (TextView) v.findViewById(R.id.terms_link);
				tc.setVisibility(View.VISIBLE);
			}
			// Applied after each branch, so every mode resets these five rows.
			TableRow tableRow = (TableRow) v.findViewById(R.id.tablerow_name);
			tableRow.setVisibility(visibility);
			tableRow = (TableRow) v.findViewById(R.id.tablerow_surname);
			tableRow.setVisibility(visibility);
			tableRow = (TableRow) v.findViewById(R.id.tablerow_msisdn);
			tableRow.setVisibility(visibility);
			tableRow = (TableRow) v.findViewById(R.id.tablerow_password);
			tableRow.setVisibility(visibility);
			tableRow = (TableRow) v.findViewById(R.id.tablerow_password_confirm);
			tableRow.setVisibility(visibility);

		}
	}

	/**
	 * Returns the text of widget, or null when it is empty. On empty input it toasts the label of
	 * labelWidget plus " required", so a label "Email" gives "Email required". Whitespace counts as
	 * non-empty. The view must exist.
	 */
	private String verifyRequiredField(int widget, int labelWidget) {
		String value = null;
		// collect value from widgets
		TextView textView = (TextView) getView().findViewById(widget);
		value = textView.getText().toString();
		// check not empty
		if (value.equalsIgnoreCase("")) {
			value = null;
			// get main label
			TextView tv = (TextView) getView().findViewById(labelWidget);
			// The toast text is the label's text plus " required".
			Toast.makeText(getActivity(), tv.getText() + " required",
					Toast.LENGTH_LONG).show();
		}
		return value;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Compatibility bug workaround
		outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
		// The mode, msisdn and OTP are saved under the keys onCreateView reads back; the id type
		// is not saved.
		outState.putString(ARG_PROCESS, mCurrentProcess);
		outState.putString("msisdn", mMsisdn);
		outState.putString("otp", mOtp);
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
}
