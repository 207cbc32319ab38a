/*
 * Holds one network's SSID and password, both fixed at construction, since neither field has a
 * setter.
 */
package model;

public class WifiCredential {
    private String ssid;
    private String password;

    public WifiCredential(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
