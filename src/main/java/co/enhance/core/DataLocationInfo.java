package co.enhance.core;

/** Where the device's data comes from: its country and whether a VPN carries its traffic. */
public class DataLocationInfo {

    private final String countryCode;
    private final boolean vpn;

    /**
     * Stores the code as given; Utils.getDataLocationInfo upper-cases it beforehand.
     */
    public DataLocationInfo(String countryCode, boolean vpn) {
        this.countryCode = countryCode;
        this.vpn = vpn;
    }

    /** ISO 3166 country code in upper case, or null when unknown. */
    public String getCountryCode() {
        return countryCode;
    }

    public boolean isVpn() {
        return vpn;
    }

    @Override
    public String toString() {
        // A null country prints as "null".
        return "[country: " + countryCode + ", vpn: " + vpn + "]";
    }
}
