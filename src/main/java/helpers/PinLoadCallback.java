package helpers;

/**
 * Told when a pin's data has loaded; the type says which stage finished, e.g. "pin_finished".
 */
public interface PinLoadCallback {

    void onLoaded(String type);
}
