/*
 * Always answers true, so every check of this switch passes.
 */
package com.brinedor.weather.widget;

/**
 * The switch for periodic refreshing and for binding to the main app.
 */
public class FeatureFlags {

    public static boolean isEnabled() {
        return true;
    }
}
