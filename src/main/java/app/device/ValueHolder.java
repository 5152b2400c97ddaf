package app.device;

/**
 * Sign-up values passed from SignUpForm2 to the registration request: first = phone,
 * second = country, third = name, fourth = company, fifth = password, sixth = email.
 */
public class ValueHolder {
    public String first;
    public String second;
    public String third;
    public String fourth;
    public String fifth;
    public String sixth;
}
