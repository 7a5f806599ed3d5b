/*
 * Groups the enumerations that other code uses for share targets, envelope type, mail mode and
 * where addresses come from.
 */
package com.privatro.android;

public class Options {
    public static enum ShareType {
        MM, SS, EMAIL, CAMERA_ROLL,
        FACEBOOK, INSTAGRAM,
        TEXT, TWITTER};

    public static enum EnvelopeType {ENVELOPE};

    public static enum MailMode {MAIL_FOR_ME, MAIL_TO_ME, SOME_OF_EACH}


    public static enum AddressSource {
        RECIPIENTS,
        PRINTED_ADDRESSES
    }
}
