package app.wificonfig;

/**
 * One Wi-Fi profile read from a settings file: SSID, password and security type (wpa, wep or open).
 */
public class WifiConfigBuilder {
    private String ssid;
    private String password;
    private String securityType;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getSecurityType() {
        return securityType;
    }
}
