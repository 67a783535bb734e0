/*
 * Mutable holder for one of the user's numbers, filled field by field through setters with no
 * checks.
 */
package za.co.cyrezo.android.data8ta.vo;

//vo = value object
/**
 * One number of the user's: its position in the profile's subscriptions, name, product and
 * security level.
 */
public class MsisdnDetailVO {
    private int id;
    private String msisdn;
    private String friendlyName;
    private String product;
    /**
     * The tests read 0 as unprotected and see 1 after a protect switch is confirmed; an unset
     * level reads 0.
     */
    private int securityLevel;

    public void setId(int id) {
        this.id = id;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }
}
