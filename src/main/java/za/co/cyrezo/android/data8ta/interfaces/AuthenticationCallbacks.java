package za.co.cyrezo.android.data8ta.interfaces;

/**
 * A callback interface that all activities containing shared fragments
 * must implement.
 */
public interface AuthenticationCallbacks {

    /**
     * Return the stored on-net msisdn.
     */
    public String getOnnetMsisdn();

    /**
     * Return the stored session token.
     */
    public String getSessionToken();

    /**
     * Return the stored security level.
     */
    public int getSecurityLevel();

    /**
     * Return true if the user is logged in.
     */
    public boolean isLoggedIn();

}
