/*
 * Exposes a Context through getContext; the listener interfaces here extend it.
 */
package com.privatro.android.task;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
}
