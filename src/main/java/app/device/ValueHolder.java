package app.device;

/**
 * Sign-up values passed from SignUpForm2 to the registration request.
 */
public class ValueHolder {
    public String phone;
    public String country;
    public String name;
    public String company;
    public String password;
    public String email;
}
