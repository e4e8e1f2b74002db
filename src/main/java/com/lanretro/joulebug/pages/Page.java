package com.lanretro.joulebug.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;

import app.multipart.ApiRequests;
import app.multipart.PinLoadListener;

/**
 * A screen's page: builds its own layout, sends its requests under its own request id and
 * receives their answers.
 */
public class Page extends RelativeLayout implements PinLoadListener {
    /** The team the page shows, handed in by its activity. */
    public Profile team;
    private int requestID = ApiRequests.PROFILE_REQUEST;
    private boolean isLayoutSetup;
    private int[] layouts = new int[0];

    public Page(Context context) {
        super(context);
    }

    public Page(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public boolean isLayoutSetup() {
        return isLayoutSetup;
    }

    public void setIsLayoutSetup(boolean isLayoutSetup) {
        this.isLayoutSetup = isLayoutSetup;
    }

    public void buildLayout() {
    }

    public void init() {
    }

    public void load(boolean reload) {
    }

    /** The views that showLayout switches between. */
    public void setLayouts(int[] layouts) {
        this.layouts = layouts;
    }

    /** Shows the given view and hides the other views set by setLayouts. */
    public void showLayout(View view) {
        for (int id : layouts) {
            View other = findViewById(id);
            if (other != null) {
                other.setVisibility(id == view.getId() ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Hides the activity's action bar while the page scrolls up and shows it again when it
     * scrolls down. The header is not used.
     */
    public void setupScrollView(ObservableScrollView scrollView, BaseActivity activity, View header) {
        if (scrollView == null) {
            return;
        }
        scrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    if (scrollState == ScrollState.UP) {
                        actionBar.hide();
                    } else if (scrollState == ScrollState.DOWN) {
                        actionBar.show();
                    }
                }
            }
        });
    }

    public Button findButton(int id) {
        return findViewById(id);
    }

    public TextView findTextView(int id) {
        return findViewById(id);
    }

    @Override
    public void onComplete(int requestId, String response) {
    }

    @Override
    public void onError(int requestId, String url, String message) {
    }
}
