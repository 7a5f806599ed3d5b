/*
 * Lets each kind of design part write itself as one JSON object.
 */
package com.privatro.android.model;

public interface DesignElement {
	public String toJson();
}
