// Stand-in for the Stripe Android SDK's Card model: the builder and the card checks the app uses.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    private Card(Builder builder) {
        number = builder.number == null ? null : builder.number.replaceAll("[\\s-]", "");
        expMonth = builder.expMonth;
        expYear = builder.expYear;
        cvc = builder.cvc;
    }

    public static class Builder {
        private final String number;
        private final int expMonth;
        private final int expYear;
        private final String cvc;

        public Builder(String number, int expMonth, int expYear, String cvc) {
            this.number = number;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.cvc = cvc;
        }

        /** The zip goes to the card issuer's check, which the stand-in does not make. */
        public Builder addressZip(String addressZip) {
            return this;
        }

        public Card build() {
            return new Card(this);
        }
    }

    /** Number (13-19 digits passing the Luhn check), expiry not past and, when given, a 3-4 digit CVC. */
    public boolean validateCard() {
        if (number == null || !number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        Calendar now = Calendar.getInstance();
        int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        return sum % 10 == 0 && expMonth >= 1 && expMonth <= 12 && expYear * 12 + expMonth >= thisMonth
                && (cvc == null || cvc.matches("\\d{3,4}"));
    }
}
