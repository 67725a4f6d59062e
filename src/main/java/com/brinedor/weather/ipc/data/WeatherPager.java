/*
 * A Parcelable with no state: writeToParcel writes nothing and createFromParcel reads nothing, so
 * every received instance is a new empty object.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page of the main app's weather screens. The widget only receives and logs it.
 */
public class WeatherPager implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<WeatherPager> CREATOR = new Creator<WeatherPager>() {
        @Override
        public WeatherPager createFromParcel(Parcel in) {
            // Consumes no bytes from the parcel, matching the empty write.
            return new WeatherPager();
        }

        @Override
        public WeatherPager[] newArray(int size) {
            return new WeatherPager[size];
        }
    };
}
