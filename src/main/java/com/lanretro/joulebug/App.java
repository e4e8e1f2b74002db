package com.lanretro.joulebug;

import android.app.Application;

import com.squareup.picasso.Picasso;

import core.AppState;

/**
 * The application: sets AppState's context before any screen or ChallengeConfig is touched, and
 * gives Picasso its instance.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppState.context = this;
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // Picasso keeps the instance it was given first.
        }
    }
}
