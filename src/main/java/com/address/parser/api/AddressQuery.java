package com.address.parser.api;

/**
 * The parts of a postal address as the contact stores them; the street may span several lines.
 */
public class AddressQuery
{
    private final String street;
    private final String city;
    private final String postalCode;

    public AddressQuery(String street, String city, String postalCode)
    {
        this.street = street;
        this.city = city;
        this.postalCode = postalCode;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
