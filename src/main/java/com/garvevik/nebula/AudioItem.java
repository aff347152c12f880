/*
 * A Parcelable that carries no state of its own; describeContents returns 0, meaning no special
 * objects such as file descriptors.
 */
package com.garvevik.nebula;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio item that a pause broadcast carries to InterstitialHelperBase.AudioServiceReceiver.
 */
public class AudioItem implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
