package com.lanretro.joulebug.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;

import core.AppUtils;

/**
 * The impact section of the profile stats page (profile_stats_page's impact_page). A profile
 * carries no impact figures of its own, so the section shows how many actions it has buzzed.
 */
public class ImpactPage extends Page {
    private TextView buzzesText;

    public ImpactPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds the label and the figure once; StatsPage calls it on every profile it shows. */
    public void setupLayout(BaseActivity activity) {
        if (isLayoutSetup()) {
            return;
        }
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(16, getResources().getDisplayMetrics());
        column.setPadding(padding, padding, padding, padding);

        TextView label = new TextView(activity);
        label.setText(R.string.impact);
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.text_secondary));
        column.addView(label);

        buzzesText = new TextView(activity);
        buzzesText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
        buzzesText.setTextSize(18);
        column.addView(buzzesText);

        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setIsLayoutSetup(true);
    }

    /** A negative count means not known yet, and shows as 0. */
    public void setContent(Profile profile) {
        if (buzzesText == null || profile == null) {
            return;
        }
        buzzesText.setText(getResources().getString(R.string.impact_buzzes, Math.max(0, profile.buzzes)));
    }
}
