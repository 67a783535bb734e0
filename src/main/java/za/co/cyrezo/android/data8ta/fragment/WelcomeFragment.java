package za.co.cyrezo.android.data8ta.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import za.co.cyrezo.android.data8ta.R;
import za.co.cyrezo.android.data8ta.util.AuthenticationHelper;
import za.co.cyrezo.android.data8ta.util.DummyWelcomeCallbacks;

public class WelcomeFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	/**
	 * The values given to newInstance; kept in the saved state.
	 */
	private String mMsisdn;
	private int mSecurityLevel;
	private OnWelcomeWindowListener mCallbacks;
	/**
	 * Starts at MSISDN_SECURITY_PROTECTED, the value onItemSelected gives spinner position 0, so
	 * submitting without touching the spinner opens registration.
	 */
	private int mMsisdnSecurityOption = AuthenticationHelper.MSISDN_SECURITY_PROTECTED;

	// A dummy implementation of the {@link OnWelcomeWindowListener} interface that does
	// nothing. Used only when this fragment is not attached to an activity.
	private static DummyWelcomeCallbacks sDummyCallbacks = new DummyWelcomeCallbacks();

	// Container Activity must implement this interface so the
	// fragment can deliver messages
	public interface OnWelcomeWindowListener {
		public void onRegisterUserClicked();

		public void onChangeMsisdnSecurityLevelClick(String msisdn, int securityLevel);
	}

	/**
	 * The arguments go into the fields, not the fragment's arguments Bundle; the click handler
	 * reads them when the button is pressed.
	 */
	public static WelcomeFragment newInstance(String msisdn, int securityLevel) {
		WelcomeFragment welcomeFragment = new WelcomeFragment();
		welcomeFragment.mMsisdn = msisdn;
		welcomeFragment.mSecurityLevel = securityLevel;
		return welcomeFragment;
	}

	// Activities containing this fragment must implement its callbacks.
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, so the click handler can call mCallbacks without a type check.
		if (!(activity instanceof OnWelcomeWindowListener)) {
			throw new IllegalStateException("Activity must implement Callbacks");
		}

		mCallbacks = (OnWelcomeWindowListener) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Swaps in a no-op listener, so a click after detach does not reach the departed activity.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mMsisdn = savedInstanceState.getString("msisdn");
			mSecurityLevel = savedInstanceState.getInt("securityLevel");
		}
		View welcomeView = inflater.inflate(R.layout.welcome, container, false);

		Spinner spinner = (Spinner) welcomeView.findViewById(R.id.security_option);

		// Create an ArrayAdapter using the string array and a default spinner
		// layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.security_choices,
				android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(this);

		Button button = (Button) welcomeView.findViewById(R.id.button_submit);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen option already matches the current level, so there is nothing to
				// change and the screen just closes.
				if (mSecurityLevel == mMsisdnSecurityOption) {
					getActivity().onBackPressed();
					return;
				}

				switch (mMsisdnSecurityOption) {
				case AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED:
					// Change the msisdn security level
					AuthenticationHelper.displayDialog(getActivity(), DialogHelperFragment.DIALOG_PROGRESS, null);
					mCallbacks.onChangeMsisdnSecurityLevelClick(mMsisdn, AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED);
					break;
				case AuthenticationHelper.MSISDN_SECURITY_PROTECTED:
					// Register User - show registration window
					mCallbacks.onRegisterUserClicked();
					break;
				default:
					Toast.makeText(getActivity(), "Please indicate you choice", Toast.LENGTH_LONG).show();
					break;
				}
			}
		});

		return welcomeView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The mapping is inverted: position 0 gives option 1 and position 1 gives option 0. Any
		// other position leaves the option unchanged.
		if (pos == 0) {
			mMsisdnSecurityOption = AuthenticationHelper.MSISDN_SECURITY_PROTECTED;
		} else if (pos == 1) {
			mMsisdnSecurityOption = AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED;
		}

		Log.d("telkom mobile", "onItemSelected");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.d("telkom mobile", "onNothingSelected");
	}

	/*
	 * Stores a dummy value so the saved state is never empty, and the number and its level.
	 * 
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("compatability_bug_workaround", "compatability_bug_workaround");
		outState.putString("msisdn", mMsisdn);
		outState.putInt("securityLevel", mSecurityLevel);
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

}
