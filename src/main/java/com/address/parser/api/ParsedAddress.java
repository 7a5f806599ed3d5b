package com.address.parser.api;

/**
 * A parsed address. Street name, prefix and suffix joined by spaces give the first line: the name
 * runs from the house number through the street type and post-direction, the prefix is a unit
 * designator (APT, STE, #) and the suffix what follows it. Null marks a part that is absent.
 */
public class ParsedAddress
{
    private final String streetName;
    private final String streetPrefix;
    private final String streetSuffix;
    private final String locality;
    private final String region;
    private final String postalCode;

    public ParsedAddress(String streetName, String streetPrefix, String streetSuffix,
                         String locality, String region, String postalCode)
    {
        this.streetName = streetName;
        this.streetPrefix = streetPrefix;
        this.streetSuffix = streetSuffix;
        this.locality = locality;
        this.region = region;
        this.postalCode = postalCode;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getStreetPrefix() {
        return streetPrefix;
    }

    public String getStreetSuffix() {
        return streetSuffix;
    }

    public String getLocality() {
        return locality;
    }

    /**
     * A two-letter state code.
     */
    public String getRegion() {
        return region;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
