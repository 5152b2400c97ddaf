/*
 * Holds sign-up contact details. Every field starts as an empty string rather than null.
 */
package app.util;

public class RegistrationInfo {
	public String phone;
	public String country;
	public String companyName;
	public String email;

	public RegistrationInfo() {
		phone = "";
		country = "";
		companyName = "";
		email = "";
	}
}
