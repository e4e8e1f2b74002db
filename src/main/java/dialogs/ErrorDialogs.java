package dialogs;

import android.app.Activity;

import com.ikea.pbj.bl.R;

import core.AppState;

/**
 * Tells the user that a request failed. Request listeners hear of errors off the UI thread, so
 * the dialog is put up on it.
 */
public class ErrorDialogs {

    /**
     * The URL goes to the log only; the user sees a plain message. Nothing is shown once the
     * activity is finishing.
     */
    public static void show(int requestId, String url, Activity activity) {
        AppState.logMessage("ErrorDialogs", "request " + requestId + " failed: " + url);
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            DialogUtils.buildMessageDialog(activity, activity.getText(R.string.error_dialog_title),
                    activity.getText(R.string.error_dialog_message)).show();
        });
    }
}
