package com.dalretix.activity;

import android.app.Application;
import android.content.res.Configuration;

import app.prefs.AppPreferences;

import com.dalretix.network.ConnectivityReceiver;

import java.util.Locale;

/**
 * Holds the app's locale and the listener that ConnectivityReceiver reports to.
 */
public class SwachhBaratApplication extends Application {
    private static SwachhBaratApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because NetworkChecker reaches the system services through
        // getInstance(), which returns null until this line has run.
        instance = this;

        // A cold start shows the language saved by the landing screen.
        AppPreferences prefs = AppPreferences.getInstance(this);
        // With no saved language the system locale stays in use.
        if (AppPreferences.prefs.contains(AppPreferences.languageKey)) {
            setLocale(prefs.getString(AppPreferences.languageKey));
        }
    }

    public static SwachhBaratApplication getInstance() {
        return instance;
    }

    /**
     * Switches the app's resources to the given language code; screens created afterwards show
     * their strings in it.
     */
    public void setLocale(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // Copies the current configuration so that only the locale differs from it.
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        ConnectivityReceiver.connectivityListener = listener;
    }
}
