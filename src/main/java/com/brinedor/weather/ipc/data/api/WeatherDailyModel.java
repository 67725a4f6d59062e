/*
 * Holds the forecast list and sends it across processes as a typed list of WeatherDailyInfo
 * entries, each written as four primitives. The Celsius fields are stored as given. The Fahrenheit
 * getters convert on each call through toFahrenheit, which WeatherModel also uses.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The daily forecast of a place, today first. Temperatures are in °C.
 */
public class WeatherDailyModel implements Parcelable {
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        // The list is kept as passed, so the caller's later changes to it are visible here.
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    static double toFahrenheit(double celsius) {
        // For 20.9 this gives 20.9 * 9 / 5 + 32 = 69.62, and for -0.6 it gives 30.92; the widget
        // tests show these as 69° and 30°.
        return celsius * 9 / 5 + 32;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes the size and then each entry through its own writeToParcel;
        // createTypedArrayList reads them back with WeatherDailyInfo.CREATOR.
        dest.writeTypedList(weathers);
    }

    public static final Creator<WeatherDailyModel> CREATOR = new Creator<WeatherDailyModel>() {
        @Override
        public WeatherDailyModel createFromParcel(Parcel in) {
            return new WeatherDailyModel(in.createTypedArrayList(WeatherDailyInfo.CREATOR));
        }

        @Override
        public WeatherDailyModel[] newArray(int size) {
            return new WeatherDailyModel[size];
        }
    };

    public static class WeatherDailyInfo implements Parcelable {
        /**
         * The day, in Unix seconds.
         */
        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order long, double, double, int must match the reads in createFromParcel.
            dest.writeLong(dt);
            dest.writeDouble(tempMax);
            dest.writeDouble(tempMin);
            dest.writeInt(weatherIconID);
        }

        public static final Creator<WeatherDailyInfo> CREATOR = new Creator<WeatherDailyInfo>() {
            @Override
            public WeatherDailyInfo createFromParcel(Parcel in) {
                // Arguments are evaluated left to right, so the first double read becomes tempMax
                // and the second tempMin, as written.
                return new WeatherDailyInfo(in.readLong(), in.readDouble(), in.readDouble(), in.readInt());
            }

            @Override
            public WeatherDailyInfo[] newArray(int size) {
                return new WeatherDailyInfo[size];
            }
        };
    }
}
