package com.brinedor.weather.ipc.service;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;

interface IWeatherDataListener {
    void onLoadWeatherPager(in WeatherPager pager);
    void onLoadWeatherData(in WeatherSetModel weatherData);
    void onWeatherConfigSettingChanged(in WeatherConfig config, int type);
    void onRequestError(int errorCode);
    void onLoadedData(int dataType, String data);
}
