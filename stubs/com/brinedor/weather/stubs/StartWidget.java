package com.brinedor.weather.stubs;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.weather.WeatherRequestBuilder;
import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: places one widget in the Robolectric host the way a phone does, on the input given
 * as -D options (web.data, lat, lon, main.data, main.unit, out), lets the system run until
 * weather is drawn or 20 s pass, then prints what the widget shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWidget {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        try (WeatherWebService web = new WeatherWebService(app, System.getProperty("web.data", "stubs/weather-places.json"))) {
            if (System.getProperty("lat") != null) {
                host.locate(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
            }
            String mainData = System.getProperty("main.data");
            if (mainData != null) {
                String json = new String(Files.readAllBytes(Paths.get(mainData)), StandardCharsets.UTF_8);
                new WeatherRemoteService(WeatherRequestBuilder.parse(new JSONObject(json)),
                        new WeatherConfig(Integer.getInteger("main.unit", 0)), 1).install();
            }
            View widget = host.placeWidget();
            if (!host.runUntil(() -> widget.findViewById(R.id.loading_error).getVisibility() == View.GONE, 20000)) {
                System.out.println("No weather was drawn.");
            }
            System.out.println("City: " + Host.text(widget, R.id.city));
            System.out.println("Weather: " + Host.text(widget, R.id.weather_des) + " (" + Host.icon(widget, R.id.icon_weather) + ")");
            System.out.println("Today max/min: " + Host.text(widget, R.id.max_min));
            ViewGroup rows = widget.findViewById(R.id.linearLayout);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("Forecast: " + Host.text(row, R.id.item_week) + " " + Host.icon(row, R.id.item_weather)
                        + " " + Host.text(row, R.id.item_temp));
            }
            System.out.println("Setting slot: " + Host.icon(widget, R.id.iv_setting));
            String out = System.getProperty("out", "target/widget.png");
            int width = Math.round(320 * app.getResources().getDisplayMetrics().density);
            widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            widget.layout(0, 0, widget.getMeasuredWidth(), widget.getMeasuredHeight());
            Bitmap picture = Bitmap.createBitmap(widget.getMeasuredWidth(), widget.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            widget.draw(new Canvas(picture));
            try (FileOutputStream file = new FileOutputStream(out)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, file);
            }
            System.out.println("Picture: " + out);
        }
    }
}
