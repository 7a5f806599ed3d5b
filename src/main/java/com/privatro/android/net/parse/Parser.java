package com.privatro.android.net.parse;

/**
 * Base parser for taking a string from request and building an model object from
 * it.
 * 
 */
public interface Parser<T> {

    /**
     * Each implementation decides what null or malformed input returns.
     */
    public T parseToObject(String response);
}
