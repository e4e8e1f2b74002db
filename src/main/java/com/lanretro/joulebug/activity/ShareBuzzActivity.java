package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.Pin;

import app.multipart.ApiRequests;
import core.AppState;

/**
 * Buzzes a pin ("pin") with an optional message, or, when handed a post ("buzz_data"), edits
 * that post's message. The server's answer goes back to the caller as the result.
 */
public class ShareBuzzActivity extends BaseActivity {
    /** The result an edit answers with; CommentActivity reloads the post from "feed_response". */
    private static final int RESULT_POST_EDITED = 194;
    private static final int BUZZ_REQUEST = 193;
    private static final int EDIT_POST_REQUEST = 195;

    private Pin pin;
    private BuzzData buzz;
    private EditText messageText;
    private Button shareButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initActivity(savedInstanceState, true, R.layout.activity_share_buzz, 0);

        pin = (Pin) getIntent().getSerializableExtra("pin");
        buzz = (BuzzData) getIntent().getSerializableExtra("buzz_data");
        if (pin == null && buzz == null) {
            finish();
            return;
        }

        messageText = findViewById(R.id.share_message);
        shareButton = findButton(R.id.share_button);
        if (buzz != null) {
            setTitle(R.string.edit_post);
            messageText.setText(buzz.message);
            shareButton.setText(R.string.save);
        } else {
            setTitle(pin.name);
        }
        shareButton.setOnClickListener(v -> share());
    }

    /** The button stays disabled until the answer, so the request is not sent twice. */
    private void share() {
        String message = messageText.getText().toString().trim();
        shareButton.setEnabled(false);
        if (buzz != null) {
            AppState.getRequestManager().sendRequest(ApiRequests.editPost(buzz.id, message), this);
        } else {
            AppState.getRequestManager().sendRequest(ApiRequests.buzzPin(pin.id, message), this);
        }
    }

    @Override
    public void onComplete(int requestId, String response) {
        super.onComplete(requestId, response);
        runOnUiThread(() -> {
            Intent intent = new Intent();
            if (requestId == EDIT_POST_REQUEST) {
                intent.putExtra("feed_response", response);
                setResult(RESULT_POST_EDITED, intent);
                finish();
            } else if (requestId == BUZZ_REQUEST) {
                intent.putExtra("buzz_response", response);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onError(int requestId, String url, String message) {
        super.onError(requestId, url, message);
        showErrorAndEnable(message, R.id.share_button);
    }
}
