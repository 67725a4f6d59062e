/*
 * Builds a GET request to the weather service from a map of query parameters, runs it when an
 * RxJava subscriber arrives, and turns the JSON answer into a WeatherSetModel. Callers set
 * parameters with params, then subscribe to compose. load reads the whole body and parse maps it
 * to the models. Each successful answer is also stored in a static field that getWeatherSetModel
 * reads, and that field is shared by every instance, including the one getInstance keeps.
 */
package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * A request to the weather web service for one place. The last set it got is kept for the widget.
 */
public class WeatherRequestBuilder {
    private static final String TAG = "WeatherRequestBuilder";
    /**
     * Created lazily under the class lock by getInstance; create always makes a fresh builder that
     * is not stored here.
     */
    private static WeatherRequestBuilder sInstance;
    /**
     * Static, so it holds the last successful answer from any builder, not only this one; null
     * until one succeeds.
     */
    private static WeatherSetModel sWeatherSetModel;
    private final Context mContext;
    /**
     * Empty until params is called, which makes load return null without any network access.
     */
    private Map<String, String> mParams = Collections.emptyMap();

    private WeatherRequestBuilder(Context context) {
        mContext = context.getApplicationContext();
    }

    public static WeatherRequestBuilder create(Context context) {
        return new WeatherRequestBuilder(context);
    }

    public static synchronized WeatherRequestBuilder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = create(context);
        }
        return sInstance;
    }

    public WeatherSetModel getWeatherSetModel() {
        return sWeatherSetModel;
    }

    /**
     * Sets the query parameters of the request.
     */
    public WeatherRequestBuilder params(Map<String, String> params) {
        // The map itself is kept, so later changes to it show in the next request.
        mParams = params;
        return this;
    }

    /**
     * The request, run on subscription. It emits the set it got; a failed request emits nothing.
     */
    public Observable<WeatherSetModel> compose(Observable.Transformer<WeatherSetModel, WeatherSetModel> transformer) {
        // defer postpones load until subscription, so every subscribe sends a new request, on
        // whatever thread the transformer subscribes on.
        return Observable.defer(() -> {
            WeatherSetModel model = load();
            return model == null ? Observable.<WeatherSetModel>empty() : Observable.just(model);
        }).compose(transformer);
    }

    private WeatherSetModel load() {
        if (mParams.isEmpty()) {
            return null;
        }
        // Each entry is appended to the configured base url as an encoded query parameter, in map
        // iteration order; lat 51.5 and lon -0.1 add lat=51.5 and lon=-0.1.
        Uri.Builder uri = Uri.parse(mContext.getString(R.string.weather_api_url)).buildUpon();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                WeatherSetModel model = parse(new JSONObject(body.toString("UTF-8")));
                // Only reached after the full body has parsed without error, so a failed request
                // never replaces the stored answer.
                sWeatherSetModel = model;
                return model;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            // Timeouts, HTTP error codes that make getInputStream throw, and missing JSON keys all
            // end here and give no emission.
            Log.e(TAG, "request failed: " + e);
            return null;
        }
    }

    /**
     * Reads the service's answer: city, weatherDesc, weatherIconID, currentTemp and a daily list.
     */
    public static WeatherSetModel parse(JSONObject json) throws JSONException {
        // getString, getInt and getDouble throw JSONException when a key is missing or has the
        // wrong type, while a missing daily array only leaves the forecast empty.
        WeatherModel weather = new WeatherModel(json.getString("city"), json.getString("weatherDesc"),
                json.getInt("weatherIconID"), json.getDouble("currentTemp"));
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        JSONArray daily = json.optJSONArray("daily");
        for (int i = 0; daily != null && i < daily.length(); i++) {
            JSONObject day = daily.getJSONObject(i);
            days.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"), day.getDouble("tempMax"),
                    day.getDouble("tempMin"), day.getInt("weatherIconID")));
        }
        return new WeatherSetModel(weather, new WeatherDailyModel(days));
    }
}
