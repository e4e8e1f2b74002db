package com.lanretro.joulebug.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.ikea.pbj.bl.R;

/**
 * Invites friends to the app by email or any other sharing app, or by text message: the final
 * intent is a chooser over both.
 */
public class InviteFriendsIntent {
    private final Activity activity;
    private String emailSubject = "";
    private String emailBody = "";
    private String smsBody = "";

    public InviteFriendsIntent(Activity activity) {
        this.activity = activity;
    }

    public void setEmailContents(String subject, String body) {
        this.emailSubject = subject;
        this.emailBody = body;
    }

    public void setSmsContents(String body) {
        this.smsBody = body;
    }

    /**
     * A chooser of the share intent (subject and text from the email contents), with the text
     * message (from the SMS contents) offered as an extra choice.
     */
    public Intent getFinalIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body", smsBody);

        Intent chooser = Intent.createChooser(sendIntent, activity.getString(R.string.invite_friends));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{smsIntent});
        return chooser;
    }
}
