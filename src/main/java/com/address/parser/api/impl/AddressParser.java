package com.address.parser.api.impl;

import android.text.TextUtils;

import com.address.parser.api.AddressQuery;
import com.address.parser.api.ParsedAddress;
import com.e.a.a.a.AddressTables;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a US street address into its parts and abbreviates the street type, directions and unit
 * designator with AddressTables. Each word is looked up once per table, upper-cased.
 */
public class AddressParser
{
    // Street text, then "City, ST 12345" after a comma or line break; the ZIP code is optional.
    private static final Pattern CITY_LINE = Pattern.compile(
            "(.*)[,\\n]\\s*([^,\\n]+?),?\\s+([A-Za-z]{2})(?:\\s+(\\d{5}(?:-\\d{4})?))?\\s*", Pattern.DOTALL);

    /**
     * Returns null when the street has no words. Locality, region and postal code come from a
     * trailing city line in the street, else from the query's city and postal code (no region).
     */
    public ParsedAddress parse(AddressQuery query)
    {
        String street = query.getStreet() == null ? "" : query.getStreet();
        String locality = query.getCity();
        String region = null;
        String postalCode = query.getPostalCode();

        Matcher matcher = CITY_LINE.matcher(street);
        if (matcher.matches() && AddressTables.stateCodes.contains(upper(matcher.group(3)))) {
            street = matcher.group(1);
            locality = matcher.group(2).trim();
            region = upper(matcher.group(3));
            if (matcher.group(4) != null) {
                postalCode = matcher.group(4);
            }
        }

        String[] words = street.trim().split("[\\s,]+");
        if (words[0].isEmpty()) {
            return null;
        }
        int count = words.length;
        // Words before start are the house number.
        int start = Character.isDigit(words[0].charAt(0)) || AddressTables.numberWordSet.contains(upper(words[0])) ? 1 : 0;

        // A unit designator behind at least one street word, with at most one word after it.
        int unit = count;
        for (int i = Math.max(start + 1, count - 2); i < count; i++) {
            String code = AddressTables.unitDesignatorAbbreviations.get(upper(words[i]));
            if (code != null) {
                words[i] = like(words[i], code);
                unit = i;
                break;
            }
        }

        // Street type, optionally followed by a post-direction.
        int nameEnd = unit;
        int type = unit - 1;
        String direction = type > start ? AddressTables.directionAbbreviations.get(upper(words[type])) : null;
        if (direction != null) {
            words[type] = direction;
            nameEnd = type--;
        }
        String suffix = type > start ? AddressTables.streetSuffixAbbreviations.get(upper(words[type])) : null;
        if (suffix != null) {
            words[type] = like(words[type], suffix);
            nameEnd = type;
        }

        // A pre-direction needs a street name between it and the type.
        if (start + 1 < nameEnd) {
            direction = AddressTables.directionAbbreviations.get(upper(words[start]));
            if (direction != null) {
                words[start] = direction;
            }
        }

        return new ParsedAddress(TextUtils.join(" ", Arrays.copyOfRange(words, 0, unit)),
                unit < count ? words[unit] : null,
                unit + 1 < count ? TextUtils.join(" ", Arrays.copyOfRange(words, unit + 1, count)) : null,
                locality, region, postalCode);
    }

    private static String upper(String word)
    {
        return word.toUpperCase(Locale.US);
    }

    /**
     * The code in upper case for a word typed in upper case, else capitalised.
     */
    private static String like(String word, String code)
    {
        return word.equals(upper(word)) ? code : code.charAt(0) + code.substring(1).toLowerCase(Locale.US);
    }
}
