/*
 * Receives the preview image views built for a template's color schemes.
 */
package com.privatro.android.task;

import android.widget.ImageView;

import java.util.List;

public interface ColorSchemeViewsCallback extends ContextProvider {
    void onViewsBuilt(List<ImageView> views);
}
