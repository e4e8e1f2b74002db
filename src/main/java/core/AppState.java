package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;

import java.util.ArrayList;

import helpers.EventParams;

/**
 * The app's shared state: the application context, the signed-in user, the session and the game
 * data, plus the preferences and the request manager that every screen uses.
 */
public class AppState {
    /** Settings that a run or test gives: the API's base address and the session token. */
    public static final String API_BASE_URL = "api_base_url";
    public static final String VIDEO_API_BASE_URL = "video_api_base_url";
    public static final String SESSION_TOKEN = "session_token";

    private static final String TAG = "AppState";

    /** The application context, set by the application class when the app starts. */
    public static Context context;
    /** The signed-in user's profile. */
    public static Profile currentUser;
    /** The signed-in user's answer as it was loaded. */
    public static Profile userData;
    /** The session token, from the settings (SESSION_TOKEN). */
    public static String session;
    public static NewGameData gameData;
    public static ArrayList<ImpactConversion> impactConversions = new ArrayList<>();

    private static RequestManager requestManager;

    public static SharedPreferences getPrefs() {
        return context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static synchronized RequestManager getRequestManager() {
        if (requestManager == null) {
            requestManager = new RequestManager();
        }
        return requestManager;
    }

    /** A pin of the game data, or null when it is not loaded or has no such pin. */
    public static Pin getPin(String id) {
        return gameData != null ? gameData.getPinFromId(id) : null;
    }

    public static boolean isTransitionsEnabled() {
        return getPrefs().getBoolean("transitions_enabled", false);
    }

    public static void logMessage(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /** Shows the message in a toast, from any thread. */
    public static void showError(String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /** Records an analytics event in the log. */
    public static void trackEvent(String name, EventParams params) {
        Log.i("event", name + " " + params);
    }
}
