/*
 * Lets the user pick an image with the system content picker, copies it into app storage, records
 * its path in preferences and tells the widget to redraw. The preview on this page and the widget
 * both read that one stored path.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.ImageUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The change-background page: the picked image becomes the widget's background.
 */
public class HomeScreenActivity extends Activity {
    private static final String KEY_BACKGROUND = "KEY_LASTEST_WIDGET_BACKGROUND";
    private static final int REQUEST_PICK_IMAGE = 1;
    private ImageView mBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        mBackground = findViewById(R.id.iv_background);
        findViewById(R.id.btn_pick).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE));
        showBackground();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result returns here, leaving the stored path and the widget
        // unchanged, as the skin test checks.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Every pick uses the same file name, so a new image overwrites the last one.
        File file = new File(getFilesDir(), "widget_background");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Returning before putString keeps the preference and the widget on the previous
            // background when the copy fails.
            return;
        }
        PrefsUtils.putString(this, KEY_BACKGROUND, file.getAbsolutePath());
        // Sent after the path is stored, so the widget reads the new path when it handles the
        // broadcast.
        WidgetProvider.sendBroadcastAction(this, "com.weather.widget.DailyWeatherReportWidget.CLICK_SKIN");
        showBackground();
    }

    private void showBackground() {
        String path = PrefsUtils.getString(this, KEY_BACKGROUND, null);
        if (path != null) {
            mBackground.setImageBitmap(ImageUtils.loadBitmap(path));
        }
    }
}
