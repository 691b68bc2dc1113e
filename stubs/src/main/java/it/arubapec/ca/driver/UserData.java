// Stand-in for the card driver's holder data bean, sent with the admin-key certificate download request.
package it.arubapec.ca.driver;

/**
 * Personal data of the card holder. The stand-in service reads only the names, country, fiscal code and
 * common name, so the other setters keep nothing.
 */
public class UserData {

    private String firstName;
    private String lastName;
    private String country;
    private String cf;
    private String cn;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setBirthDate(String birthDate) {
    }

    public void setBirthCity(String birthCity) {
    }

    public void setCity(String city) {
    }

    public void setEmail(String email) {
    }

    public void setDocumentType(String documentType) {
    }

    public void setDocumentCode(String documentCode) {
    }

    public void setBirthCountry(String birthCountry) {
    }

    public void setBirthState(String birthState) {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryOfResidence(String countryOfResidence) {
    }

    public void setAddress(String address) {
    }

    public String getCF() {
        return cf;
    }

    public void setCF(String cf) {
        this.cf = cf;
    }

    public String getCN() {
        return cn;
    }

    public void setCN(String cn) {
        this.cn = cn;
    }
}
