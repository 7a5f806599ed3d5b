// Stand-in for the obfuscated Google Analytics v3 hit builder com.google.a.a.a.z (MapBuilder), with its parameter names.
package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class z {
    private final Map<String, String> params = new HashMap<>();

    private z set(String key, Object value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
        return this;
    }

    /** An event hit. */
    public static z a(String category, String action, String label, Long value) {
        return new z().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
                .set("&ev", value);
    }

    /** An item of a transaction. */
    public static z a(String transactionId, String name, String sku, String category, double price,
                      long quantity, String currency) {
        return new z().set("&t", "item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
                .set("&iv", category).set("&ip", price).set("&iq", quantity).set("&cu", currency);
    }

    /** A transaction. */
    public static z a(String transactionId, String affiliation, double revenue, double tax,
                      double shipping, String currency) {
        return new z().set("&t", "transaction").set("&ti", transactionId).set("&ta", affiliation)
                .set("&tr", revenue).set("&tt", tax).set("&ts", shipping).set("&cu", currency);
    }

    /** The built hit. */
    public Map<String, String> a() {
        return new HashMap<>(params);
    }
}
