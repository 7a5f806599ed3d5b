package com.privatro.android.model;

import android.os.Parcelable;

// Marker interface for parcelable model data; it adds nothing to Parcelable.
public interface Data extends Parcelable
{
}
