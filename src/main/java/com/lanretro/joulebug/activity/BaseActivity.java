package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ikea.pbj.bl.R;

import app.multipart.PinLoadListener;
import core.AppState;
import dialogs.DialogUtils;

/**
 * Base of every screen: sets up the content view, the toolbar and the options menu, switches
 * between the views listed in viewIds, and receives request answers.
 */
public class BaseActivity extends AppCompatActivity implements PinLoadListener {
    public static final int REQUEST_PICK_IMAGE = 1201;

    /** The views that displayViewAndHideOthers switches between. */
    protected int[] viewIds = new int[0];
    /** Class name of the screen that began this chain of screens; handed on to the next one. */
    public String rootActivity;
    private int menuId;

    /**
     * Sets the content view and the toolbar as the action bar, with an up button when showBack is
     * set. A menu id of 0 means no options menu.
     */
    protected void initActivity(Bundle savedInstanceState, boolean showBack, int layoutId, int menuId) {
        super.onCreate(savedInstanceState);
        this.menuId = menuId;
        rootActivity = getIntent().hasExtra("root_activity")
                ? getIntent().getStringExtra("root_activity") : getClass().getName();
        setContentView(layoutId);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuId != 0) {
            getMenuInflater().inflate(menuId, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the given view and hides every other view in viewIds. */
    public void displayViewAndHideOthers(View view) {
        for (int id : viewIds) {
            View other = findViewById(id);
            if (other != null) {
                other.setVisibility(id == view.getId() ? View.VISIBLE : View.GONE);
            }
        }
    }

    public Button findButton(int id) {
        return findViewById(id);
    }

    public TextView findTextView(int id) {
        return findViewById(id);
    }

    public ImageView findImageView(int id) {
        return findViewById(id);
    }

    /** Opens the system's picker for an image; the answer arrives in onActivityResult. */
    public void showImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    public String getSessionToken() {
        return AppState.session;
    }

    /** Takes down a progress dialog that a screen put up while it waited. */
    @Override
    public void onComplete(int requestId, String response) {
        runOnUiThread(() -> DialogUtils.dismissProgress(this, null));
    }

    @Override
    public void onError(int requestId, String url, String message) {
        Log.w(getLocalClassName(), "request " + requestId + " to " + url + " failed: " + message);
        runOnUiThread(() -> DialogUtils.dismissProgress(this, null));
    }

    /** Shows a failed request's message and enables the button that waited for the answer again. */
    protected void showErrorAndEnable(String message, int buttonId) {
        AppState.showError(message);
        runOnUiThread(() -> findButton(buttonId).setEnabled(true));
    }
}
