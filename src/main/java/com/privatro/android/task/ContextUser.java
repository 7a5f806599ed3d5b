/*
 * Adds nothing to ContextProvider and only gives that contract another type name.
 */
package com.privatro.android.task;

public interface ContextUser extends ContextProvider {
}
