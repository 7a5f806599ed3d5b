/*
 * Mutable holder for four pixel sizes: the outer card width and height and the inner area's width
 * and height. CardLayoutUtils.computeCardDimensions fills it in, and every field reads 0 until its
 * setter is called.
 */
package com.privatro.android.util;

public class CardDimensions {
    private int cardWidth;
    private int cardHeight;
    private int innerWidth;
    private int innerHeight;

    public int getCardWidth() {
        return this.cardWidth;
    }

    public void setCardWidth(int cardWidth) {
        this.cardWidth = cardWidth;
    }

    public int getCardHeight() {
        return this.cardHeight;
    }

    public void setCardHeight(int cardHeight) {
        this.cardHeight = cardHeight;
    }

    public int getInnerWidth() {
        return this.innerWidth;
    }

    public void setInnerWidth(int innerWidth) {
        this.innerWidth = innerWidth;
    }

    public int getInnerHeight() {
        return this.innerHeight;
    }

    public void setInnerHeight(int innerHeight) {
        this.innerHeight = innerHeight;
    }
}
