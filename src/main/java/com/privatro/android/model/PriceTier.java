/*
 * Stores one price for an order-size range from min to max, and orders tiers by min alone.
 * compareTo casts its argument, so comparing with a non-PriceTier throws ClassCastException. Equal
 * mins compare as 0 whatever the price, and Collections.sort keeps such tiers in their input
 * order.
 */
package com.privatro.android.model;

import java.io.Serializable;

public class PriceTier implements Serializable, Comparable {
  private int min;
  private int max;
  private double price;

  public PriceTier(double price, int min, int max) {
    this.min = min;
    this.max = max;
    this.price = price;
  }

  public int getMin() {
    return min;
  }

  public int compareMin(PriceTier p) {
    if (this.getMin() > p.getMin()) {
      return 1;
    } else if (this.getMin() < p.getMin()) {
      return -1;
    } else {
      return 0;
    }
  }

  public int getMax() {
    return max;
  }

  public double getPrice() {
    return price;
  }

  @Override
  public int compareTo(Object o) {
    return this.compareMin((PriceTier) o);
  }
}
