/*
 * Holds a card entered as name, number, "MM/YY"-style expiry and ZIP, and builds a Stripe Card
 * from them once, in the constructor. isValid checks that card through Stripe. setToken stores the
 * Stripe Token that toJson later sends, so it must run before toJson.
 */
package com.privatro.android.model;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CardPayment {
  private Card card;
  private String month;
  private String name;
  private String number;
  private String year;
  private String zip;
  private Token token;

  public CardPayment(String name, String number, String expiry, String zip) {
    this.name = name;
    this.number = number;
    this.zip = zip;

    // Expiry must contain "/" with text on both sides, or the indexing below throws. The month
    // must be numeric, or the Card builder line throws NumberFormatException.
    String[] expirySplit = expiry.split("/");
    this.month = expirySplit[0];
    String rawYear = expirySplit[1];

    // "yy" parsing maps a two-digit year such as "27" into SimpleDateFormat's century window and
    // reformats it as four digits, "2027". A four-digit input like "2027" passes through
    // unchanged. Text that is not a number fails both parses and becomes "0000", which is year 0.
    DateFormat twoDigitYearFormat = new SimpleDateFormat("yy", Locale.US);
    DateFormat fourDigitYearFormat = new SimpleDateFormat("yyyy", Locale.US);
    try {
      this.year = fourDigitYearFormat.format(twoDigitYearFormat.parse(rawYear));
    } catch (ParseException e) {
      try {
        this.year = String.valueOf(2000 + Integer.parseInt(rawYear));
      } catch (NumberFormatException nfe) {
        this.year = "0000";
      }
    }

    // The CVC is passed as null, so the Card holds only the number, expiry and ZIP.
    this.card = new Card.Builder(this.number, Integer.parseInt(this.month),
            Integer.parseInt(this.year), null)
            .addressZip(this.zip)
            .build();
  }

  /**
   * Classifies by the first two digits only: "4..." is visa, "51" to "55" mastercard, "34" or "37"
   * american express, "60" discover, and anything else "invalid". A missing digit counts as 0, so
   * "" or "5" gives "invalid". A non-digit in the first two places throws NumberFormatException.
   */
  public static String detectBrand(String number) {
    int firstDigit = 0;
    int secondDigit = 0;

    if (number.length() > 0) {
      firstDigit = Integer.parseInt(number.substring(0, 1));
    }

    if (number.length() > 1) {
      secondDigit = Integer.parseInt(number.substring(1, 2));
    }

    if (firstDigit == 4) {
      return "visa";
    } else if (firstDigit == 5 && (secondDigit >= 1 && secondDigit <= 5)) {
      return "mastercard";
    } else if (firstDigit == 3 && (secondDigit == 4 || secondDigit == 7)) {
      return "american express";
    } else if (firstDigit == 6 && secondDigit == 0) {
      return "discover";
    } else {
      return "invalid";
    }
  }

  public void setToken(Token token) {
    this.token = token;
  }

  public boolean isValid() {
    return card.validateCard();
  }

  public Card getCard() {
    return card;
  }

  /**
   * Needs setToken first, since the id is read from the stored token.
   */
  public String toJson() {
    return String.format("{ \"stripe_token\": \"%s\" }", token.getId());
  }
}
