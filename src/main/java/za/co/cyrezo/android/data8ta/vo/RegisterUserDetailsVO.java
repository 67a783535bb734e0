/*
 * Plain mutable bean that carries registration input between the form and the request; setters
 * store values as given, without validation or trimming.
 */
package za.co.cyrezo.android.data8ta.vo;

//vo = value object
/**
 * What the registration form collects; a field left null is not sent.
 */
public class RegisterUserDetailsVO {
    private String otp;
    private String email;
    private String cellNumber;
    private String name;
    private String surname;
    private String idType;
    private String idNumber;
    private String accountName;
    private String pword;
    /**
     * Being a primitive, tc can never be null and reads false until setTc is called.
     */
    private boolean tc;

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCellNumber() {
        return cellNumber;
    }

    public void setCellNumber(String cellNumber) {
        this.cellNumber = cellNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPword() {
        return pword;
    }

    public void setPword(String pword) {
        this.pword = pword;
    }

    public boolean isTc() {
        return tc;
    }

    public void setTc(boolean tc) {
        this.tc = tc;
    }
}
