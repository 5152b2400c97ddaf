package app.status;

/**
 * The enrolment the agent hands to its managed-profile copy (DiagnosticServer), under the names
 * of the provisioning extras.
 */
public class StatusInfo {
    public String AccountId;
    public String DeviceId;
    public String DeviceName;
    public String HttpHeader;
    public String ServerPath;
}
