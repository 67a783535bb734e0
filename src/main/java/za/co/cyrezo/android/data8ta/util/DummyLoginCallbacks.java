/*
 * Implements LoginFragment.OnLoginWindowListener with methods that do nothing: each void method
 * returns at once, and each getter returns null or false. The one exception is getSecurityLevel,
 * which returns a fixed level. No state is kept, so calls may come in any order and repeated calls
 * give the same results.
 */
package za.co.cyrezo.android.data8ta.util;

import android.widget.ArrayAdapter;

import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;
import za.co.cyrezo.android.data8ta.fragment.LoginFragment;

public class DummyLoginCallbacks implements LoginFragment.OnLoginWindowListener {

	@Override
	public void onLoginSuccessful(String profile, String username) {
		return;

	}

	@Override
	public void onRegisterUserClicked() {
		return;
	}

	/**
	 * Returns null rather than an empty string, so a caller that parses the menu JSON must check
	 * for null first.
	 */
	@Override
	public String getMenuJSON() {
		return null;
	}

	@Override
	public ArrayAdapter<MenuItemWrapper> getMenuAdapter() {
		return null;
	}

	@Override
	public MenuItemWrapper getMenuItem(String location) {
		return null;
	}

	@Override
	public String getOnnetMsisdn() {
		return null;
	}

	@Override
	public String getProfile() {
		return null;
	}

	@Override
	public String getSessionToken() {
		return null;
	}

	@Override
	public int getSecurityLevel() {
		// Returns unprotected, where DummyCallbacks returns protected for the same getter.
		return AuthenticationHelper.MSISDN_SECURITY_UNPROTECTED;
	}

	@Override
	public String getUsername() {
		return null;
	}

	/**
	 * Always false, so any check on this listener reads as logged out.
	 */
	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public boolean isAppInBackground() {
		return false;
	}

	@Override
	public String getMsisdnDetailsJSON() {
		return null;
	}

	@Override
	public String getContentPortalJSON() {
		return null;
	}

	@Override
	public void updateSessionDetails(String result) {
		return;
	}

	@Override
	public void onMenuItemSelected(MenuItemWrapper menuItemWrapper) {
		return;
	}

	@Override
	public void openPromo(String urlPath) {
		return;
	}

}
