/*
 * Holds the running Application in the static field app, set in onCreate and null until then.
 */
package ru.dorrotec.vzljotmonitor.utilities;

import android.app.Application;

/**
 * Класс приложения; App.app даёт контекст тем, у кого его нет (Files, ExportUtility).
 */
public class App extends Application {

    public static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
