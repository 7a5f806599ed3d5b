// Stand-in for the Zendesk SDK's obfuscated callback com.zendesk.b.f (ZendeskCallback).
package com.zendesk.b;

public abstract class f<T> {
    /** Success, with its result. */
    public abstract void a(T result);

    /** Failure. */
    public abstract void a(a_2 error);
}
