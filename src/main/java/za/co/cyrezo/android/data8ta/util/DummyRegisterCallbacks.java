/*
 * Implements RegisterUserFragment.OnRegisterWindowListener with two methods that do nothing, so
 * neither an email check nor a registration submission gets any response.
 */
package za.co.cyrezo.android.data8ta.util;

import za.co.cyrezo.android.data8ta.fragment.RegisterUserFragment;
import za.co.cyrezo.android.data8ta.vo.RegisterUserDetailsVO;

public class DummyRegisterCallbacks implements RegisterUserFragment.OnRegisterWindowListener {

	@Override
	public void onVerifyEmailAddressClicked(String emailAddress) {
		return;

	}

	@Override
	public void onSubmitRegistrationDetailClicked(RegisterUserDetailsVO registerUserDetailsVO) {
		return;
	}

}
