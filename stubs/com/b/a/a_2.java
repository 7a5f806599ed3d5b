// Stand-in for the obfuscated event client com.b.a.a_2 (its server can't be had): logs what it is given.
package com.b.a;

import android.util.Log;

import java.util.Map;

public class a_2 {
    public static void a(String event, Map<String, String> properties) {
        Log.i("a_2", "event " + event + " " + properties);
    }
}
