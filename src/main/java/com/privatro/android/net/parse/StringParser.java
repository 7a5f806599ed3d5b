package com.privatro.android.net.parse;

/**
 * Parser that returns the raw string unchanged.
 * 
 */
public class StringParser implements Parser {

    /**
     * Identity parse with no JSON involved, so null in gives null out.
     */
    public String parse(String response) {
        return response;
    }

    @Override
    public Object parseToObject(String response) {
        return parse(response);
    }
}
