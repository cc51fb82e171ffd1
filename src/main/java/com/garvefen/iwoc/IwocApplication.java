/*
 * Builds the app-wide dependency graph once, when the process starts, and keeps it in a static
 * field. Activities fetch the graph from that field to inject their own fields.
 */
package com.garvefen.iwoc;

import android.app.Application;

import com.garvefen.iwoc.injection.components.ApplicationComponent;
import com.garvefen.iwoc.injection.components.DaggerApplicationComponent;
import com.garvefen.iwoc.injection.modules.ApplicationModule;

public class IwocApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    private static ApplicationComponent sApplicationComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();
    }

    public static ApplicationComponent getApplicationComponent() {
        return sApplicationComponent;
    }
}
