/*
 * Sends an update by provider to each of that provider's widget ids, and merges a partial update
 * into each widget's last views before applying it.
 */
package com.brinedor.weather.stubs;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Part of the Android host that Robolectric lacks: its AppWidgetManager ignores an update by
 * provider, which applies the views to every widget of that provider on a phone, and a partial
 * update, which a phone merges into the views it keeps for the widget and then shows.
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int id : appWidgetIds) {
            RemoteViews kept = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
            if (kept != null) {
                kept.mergeRemoteViews(views);
            }
            updateAppWidget(id, kept != null ? kept : views);
        }
    }
}
