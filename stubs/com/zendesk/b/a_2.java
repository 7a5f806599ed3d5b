// Stand-in for the Zendesk SDK's obfuscated error response com.zendesk.b.a_2 (ErrorResponse).
package com.zendesk.b;

public class a_2 {
    private final String reason;

    public a_2(String reason) {
        this.reason = reason;
    }

    /** The error message. */
    public String b() {
        return reason;
    }
}
