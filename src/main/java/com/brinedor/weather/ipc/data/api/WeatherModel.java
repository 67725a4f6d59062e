/*
 * Holds the current conditions for one place and sends them across processes as two strings, an
 * int and a double in a fixed order. The temperature is also offered in Fahrenheit through the
 * shared conversion in WeatherDailyModel.
 */
package com.brinedor.weather.ipc.data.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The current weather of a place. Temperatures are in °C.
 */
public class WeatherModel implements Parcelable {
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        // Converted on each call; 23.7 °C gives 23.7 * 9 / 5 + 32 = 74.66.
        return WeatherDailyModel.toFahrenheit(currentTemp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(weatherDesc);
        dest.writeInt(weatherIconID);
        dest.writeDouble(currentTemp);
    }

    public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {
        @Override
        public WeatherModel createFromParcel(Parcel in) {
            // Reads city and then weatherDesc in argument order; swapping the two writes or the
            // two reads would silently swap the strings.
            return new WeatherModel(in.readString(), in.readString(), in.readInt(), in.readDouble());
        }

        @Override
        public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };
}
