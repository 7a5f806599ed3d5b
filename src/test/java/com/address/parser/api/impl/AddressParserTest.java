package com.address.parser.api.impl;

import com.address.parser.api.AddressQuery;
import com.address.parser.api.ParsedAddress;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules contacts' postal addresses are split by: street name | unit | unit number | city | state | zip. */
public class AddressParserTest {

    @Test
    public void cityLineInTheStreetGivesCityStateAndZip() {
        assertEquals("500 Oak Ave|Ste|2|Portland|OR|97201", parse("500 Oak avenue suite 2\nPortland, OR 97201", null, null));
        assertEquals("9 Bay Rd|null|null|Salem|MA|01970-1234", parse("9 Bay Rd, Salem, ma 01970-1234", "Boston", "02101"));
        // Without a zip in the street the contact's own zip stays.
        assertEquals("9 Bay Rd|null|null|Salem|MA|01970", parse("9 Bay Rd\nSalem MA", null, "01970"));
        // A line ending in no state code is street text; city and zip come from the contact.
        assertEquals("1 Elm St Somewhere ZZ|null|null|Boston|null|02101", parse("1 Elm St\nSomewhere, ZZ", "Boston", "02101"));
    }

    @Test
    public void streetTypeDirectionsAndUnitAreAbbreviated() {
        assertEquals("12 N Main St|Apt|4|Springfield|null|62701", parse("12 North Main Street\nApt 4", "Springfield", "62701"));
        assertEquals("700 PINE ST NW|#|5B|null|null|null", parse("700 PINE STREET NORTHWEST # 5B", null, null));
        // A type spelled out and abbreviated gives one code.
        assertEquals("5 Ocean Wy|null|null|null|null|null", parse("5 Ocean Way", null, null));
        assertEquals("5 Ocean Wy|null|null|null|null|null", parse("5 Ocean Wy", null, null));
        // A direction that is the street's name, and a number word as house number, stay.
        assertEquals("12 North St|null|null|null|null|null", parse("12 North Street", null, null));
        assertEquals("One W Elm Ct|null|null|null|null|null", parse("One West Elm Court", null, null));
    }

    @Test
    public void unknownWordsAreKeptAndAnEmptyStreetGivesNothing() {
        assertEquals("42 Kingfisher Xyz Zzz|null|null|Troy|null|null", parse("42 Kingfisher Xyz Zzz", "Troy", null));
        assertEquals("Rural Route Farm|Unit|7|null|null|null", parse("Rural Route Farm unit 7", null, null));
        assertNull(new AddressParser().parse(new AddressQuery(" \n", "Troy", null)));
        assertNull(new AddressParser().parse(new AddressQuery(null, null, null)));
    }

    private static String parse(String street, String city, String zip) {
        ParsedAddress a = new AddressParser().parse(new AddressQuery(street, city, zip));
        return a.getStreetName() + "|" + a.getStreetPrefix() + "|" + a.getStreetSuffix() + "|" + a.getLocality()
                + "|" + a.getRegion() + "|" + a.getPostalCode();
    }
}
