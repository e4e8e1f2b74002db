package com.lanretro.joulebug;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanretro.joulebug.activity.LaunchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.AppState;
import stubs.ApiServer;

/**
 * Runs the app against the API server replacement on a free port: the settings point the app at
 * it, and the real launcher signs in with the seed's session token.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        start(new ApiServer());
    }

    /** Restarts the server replacement on the seed as the test changes it. */
    protected void reseed(Consumer<JsonObject> change) throws Exception {
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of(ApiServer.DEFAULT_SEED))).getAsJsonObject();
        change.accept(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        server.stop();
        start(new ApiServer(file));
    }

    private void start(ApiServer replacement) throws Exception {
        server = replacement;
        server.start(0);
        AppState.getPrefs().edit()
                .putString(AppState.API_BASE_URL, server.getBaseUrl())
                .putString(AppState.VIDEO_API_BASE_URL, server.getBaseUrl())
                .putString(AppState.SESSION_TOKEN, "test-token").commit();
        System.setProperty("facebook.graph.base", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app through its launcher and waits for the signed-in user and game data. */
    protected Intent launch() {
        AppState.currentUser = null;
        AppState.gameData = null;
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Runs the UI thread until the condition holds; answers arrive from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }
}
