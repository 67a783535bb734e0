package za.co.cyrezo.android.data8ta.interfaces;

import android.widget.ArrayAdapter;

import za.co.cyrezo.android.data8ta.domain.MenuItemWrapper;

/**
 * A callback interface that all activities containing shared fragments
 * must implement.
 */
public interface Callbacks {

    /**
     * Called when a menu item is selected.
     */
    public void onMenuItemSelected(MenuItemWrapper menuItemWrapper);

    /**
     * Return the on-net msisdn.
     */
    public String getOnnetMsisdn();

    /**
     * Return the security level.
     */
    public int getSecurityLevel();

    /**
     * Return true if is the user is logged in.
     */
    public boolean isLoggedIn();

    /**
     * Return true if the app is in the background.
     */
    public boolean isAppInBackground();

    /**
     * Return the session token.
     */
    public String getSessionToken();

    /**
     * Update the session details.
     */
    public void updateSessionDetails(String lResult);

    /**
     * Return the active user profile.
     */
    public String getProfile();

    /**
     * Return json string with menus.
     */
    public String getMenuJSON();

    /**
     * Return menu adapter with all menus.
     */
    public ArrayAdapter<MenuItemWrapper> getMenuAdapter();

    /**
     * Return the json string containing the msisdn details.
     */
    public String getMsisdnDetailsJSON();

    /**
     * Return the menu item by location string.
     */
    public MenuItemWrapper getMenuItem(String location);

    /**
     * Return the registered username.
     */
    public String getUsername();

    /**
     * Return the content portal json.
     */
    public String getContentPortalJSON();

    /**
     * Opens a promotion at the given url.
     *
     * @param urlPath -- the given url to redirect the user to.
     */
    public void openPromo(String urlPath);

}
