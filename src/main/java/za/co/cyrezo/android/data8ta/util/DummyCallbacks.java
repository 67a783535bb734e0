package za.co.cyrezo.android.data8ta.util;

import android.widget.ArrayAdapter;

import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;
import za.co.cyrezo.android.data8ta.interfaces.Callbacks;

/**
 * No-op Callbacks. Each getter returns null or false, except getSecurityLevel, which returns
 * MSISDN_SECURITY_PROTECTED. Callers must handle these null results.
 */
public class DummyCallbacks implements Callbacks {

	@Override
	public void onMenuItemSelected(MenuItemWrapper menuItemWrapper) {
		return;
	}

	@Override
	public String getOnnetMsisdn() {
		return null;
	}

	@Override
	public int getSecurityLevel() {
		// Returns protected, where DummyLoginCallbacks returns unprotected for the same getter.
		return AuthenticationHelper.MSISDN_SECURITY_PROTECTED;
	}

	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public boolean isAppInBackground() {
		return false;
	}

	@Override
	public void updateSessionDetails(String result) {
	}

	@Override
	public String getSessionToken() {
		return null;
	}

	@Override
	public String getProfile() {
		return null;
	}

	@Override
	public String getMenuJSON() {
		return null;
	}

	@Override
	public ArrayAdapter<MenuItemWrapper> getMenuAdapter() {
		return null;
	}

	@Override
	public String getMsisdnDetailsJSON() {
		return null;
	}

	@Override
	public MenuItemWrapper getMenuItem(String location) {
		return null;
	}

	@Override
	public String getUsername() {
		return null;
	}

	@Override
	public String getContentPortalJSON() {
		return null;
	}

	@Override
	public void openPromo(String urlPath) {
		return;
	}

}
