/*
 * WelcomeFragment installs this in onDetach, so a button click after detaching opens no
 * registration and changes no security level.
 */
package za.co.cyrezo.android.data8ta.util;

import za.co.cyrezo.android.data8ta.fragment.WelcomeFragment;

public class DummyWelcomeCallbacks implements WelcomeFragment.OnWelcomeWindowListener {

	@Override
	public void onRegisterUserClicked() {
		return;
	}

	@Override
	public void onChangeMsisdnSecurityLevelClick(String msisdn, int securityLevel) {
		return;

	}

}
