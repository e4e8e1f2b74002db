package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import com.ikea.pbj.bl.R;

import java.lang.ref.WeakReference;

/**
 * Builds and shows the app's dialogs, and keeps track of the progress dialog that is up so that a
 * request's answer can take it down without holding a reference to it.
 */
public class DialogUtils {

    /** The progress dialog shown last, until it is dismissed, and the activity it is shown in. */
    private static ProgressDialog currentProgress;
    private static WeakReference<Activity> currentProgressActivity = new WeakReference<>(null);

    /**
     * A dialog with a positive and a negative button, not yet shown. A null listener just closes
     * the dialog.
     */
    public static AlertDialog buildDialog(String title, String message, String positive, String negative,
                                          Context context, DialogInterface.OnClickListener onPositive,
                                          DialogInterface.OnClickListener onNegative) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .create();
    }

    public static ProgressDialog showProgress(int messageRes, Activity activity) {
        return showProgress(activity.getString(messageRes), activity);
    }

    /**
     * Shows a spinner with the message that the user cannot cancel, and remembers it as the
     * current one. An earlier current one is taken down first, so they never stack up.
     */
    public static ProgressDialog showProgress(String message, Activity activity) {
        dismissProgress(activity, null);

        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
        currentProgress = progressDialog;
        currentProgressActivity = new WeakReference<>(activity);
        return progressDialog;
    }

    /**
     * Dismisses the given dialog, or with null the current one when it belongs to the activity,
     * so one screen's answer never takes down another screen's progress. Safe to call when the
     * dialog is already gone.
     */
    public static void dismissProgress(Activity activity, ProgressDialog progressDialog) {
        ProgressDialog target = progressDialog;
        if (target == null) {
            target = currentProgress;
            if (target == null || currentProgressActivity.get() != activity) {
                return;
            }
        }
        if (target == currentProgress) {
            currentProgress = null;
            currentProgressActivity = new WeakReference<>(null);
        }
        if (target.isShowing()) {
            try {
                target.dismiss();
            } catch (IllegalArgumentException detached) {
                // The window went away with its activity
            }
        }
    }

    public static void showMessage(Context context, String message) {
        buildMessageDialog(context, message).show();
    }

    /**
     * The message with an OK button, not yet shown.
     */
    public static AlertDialog buildMessageDialog(Context context, String message) {
        return buildMessageDialog(context, null, message);
    }

    /**
     * The message under the title (none when null) with an OK button, not yet shown.
     */
    public static AlertDialog buildMessageDialog(Context context, CharSequence title, CharSequence message) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    /**
     * Asks for a password in a field with the id dialog_edit_text. Submitting does not close the
     * dialog by itself: onSubmit gets the dialog, reads the field and dismisses it once the
     * password will do. A null onCancel just closes it.
     */
    public static AlertDialog showPasswordDialog(Activity activity, String title, String message, String submitText,
                                                 DialogInterface.OnClickListener onSubmit,
                                                 DialogInterface.OnClickListener onCancel) {
        EditText passwordText = new EditText(activity);
        passwordText.setId(R.id.dialog_edit_text);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordText.setSingleLine(true);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(passwordText)
                .setPositiveButton(submitText, null)
                .setNegativeButton(R.string.cancel, onCancel)
                .create();

        // A listener given to the builder would close the dialog on every click, so the
        // positive button gets its own once the dialog is up.
        dialog.setOnShowListener(shown -> {
            Button submitButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            submitButton.setOnClickListener(v -> onSubmit.onClick(dialog, DialogInterface.BUTTON_POSITIVE));
        });
        dialog.show();
        return dialog;
    }

    /**
     * Explains the impact numbers of a pin, not yet shown.
     */
    public static AlertDialog createDialog(Context context) {
        return buildMessageDialog(context, context.getText(R.string.impact),
                context.getText(R.string.impact_info_message));
    }

    /**
     * Shows a dialog with an OK button. A null onOk just closes the dialog; onCancel is not used.
     */
    public static AlertDialog showDialog(Context context, String title, String message, String okText,
                                         DialogInterface.OnClickListener onOk,
                                         DialogInterface.OnClickListener onCancel) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, onOk)
                .show();
    }
}
