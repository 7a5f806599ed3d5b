/*
 * Turns an envelope color resource id into the drawable ids for each part of that envelope, plus
 * one view id. Four colors are known, and the getters just return the ids chosen in the
 * constructor.
 */
package com.privatro.android.model;

import com.privatro.android.R;

public class EnvelopeStyle {

	/**
	 * These fields hold Android resource ids, not images.
	 */
	private int backDrawable;
	private int closedDrawable;
	private int insideDrawable;
	private int flapClosedDrawable;
	private int flapOpenDrawable;
	private int frontDrawable;

	/**
	 * An R.id value picked per color, kept separate from the drawable ids.
	 */
	private int styleId;

	/**
	 * Expects an R.color value. Any value other than the four cases leaves every field at 0, which
	 * is not a valid resource id.
	 */
	public EnvelopeStyle(int colorStyle) {

		switch (colorStyle) {
		// Each case sets all six drawables and the style id together, so one style never mixes
		// colors.
		case R.color.envelope_white:

			backDrawable = R.drawable.envelope_white_back;
			closedDrawable = R.drawable.envelope_white_closed;
			insideDrawable = R.drawable.envelope_white_inside;
			flapClosedDrawable = R.drawable.envelope_white_flap_closed;
			flapOpenDrawable = R.drawable.envelope_white_flap_open;
			frontDrawable = R.drawable.envelope_white_front;

			styleId = R.id.white;

			break;

		case R.color.envelope_red:

			backDrawable = R.drawable.envelope_red_back;
			closedDrawable = R.drawable.envelope_red_closed;
			insideDrawable = R.drawable.envelope_red_inside;
			flapClosedDrawable = R.drawable.envelope_red_flap_closed;
			flapOpenDrawable = R.drawable.envelope_red_flap_open;
			frontDrawable = R.drawable.envelope_red_front;

			styleId = R.id.red;

			break;

		case R.color.envelope_pool:

			backDrawable = R.drawable.envelope_pool_back;
			closedDrawable = R.drawable.envelope_pool_closed;
			insideDrawable = R.drawable.envelope_pool_inside;
			flapClosedDrawable = R.drawable.envelope_pool_flap_closed;
			flapOpenDrawable = R.drawable.envelope_pool_flap_open;
			frontDrawable = R.drawable.envelope_pool_front;

			styleId = R.id.pool;

			break;

		case R.color.envelope_craft:

			backDrawable = R.drawable.envelope_craft_back;
			closedDrawable = R.drawable.envelope_craft_closed;
			insideDrawable = R.drawable.envelope_craft_inside;
			flapClosedDrawable = R.drawable.envelope_craft_flap_closed;
			flapOpenDrawable = R.drawable.envelope_craft_flap_open;
			frontDrawable = R.drawable.envelope_craft_front;

			styleId = R.id.craft;

			break;

		}

	}

	public int getBackDrawable() {
		return backDrawable;
	}

	public int getClosedDrawable() {
		return closedDrawable;
	}

	public int getFlapClosedDrawable() {
		return flapClosedDrawable;
	}

	public int getFlapOpenDrawable() {
		return flapOpenDrawable;
	}

	public int getInsideDrawable() {
		return insideDrawable;
	}

	public int getFrontDrawable() {
		return frontDrawable;
	}

	public int getStyleId() {
		return styleId;
	}

}
