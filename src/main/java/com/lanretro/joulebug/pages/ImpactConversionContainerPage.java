package com.lanretro.joulebug.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Pin;

import java.util.ArrayList;

import core.AppState;

/**
 * The impact rows of a pin's detail page (buzz_detail_page's impact_conversion_container_page):
 * one row for each of the game's impact conversions that matches the pin's yearly impact stats,
 * with the pin's yearly figure of that impact type.
 */
public class ImpactConversionContainerPage extends Page {
    private Pin pin;
    private String impactType;
    private LinearLayout rows;
    private int impactConversionsCount;

    public ImpactConversionContainerPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * impactType is the pin's largest impact; its row is shown in bold. The label names what the
     * figures belong to (a pin) and is not shown on its own.
     */
    public void setup(Pin pin, String label, String impactType) {
        this.pin = pin;
        this.impactType = impactType;
    }

    /** Rebuilds the rows from scratch on each call. */
    public void render() {
        if (rows == null) {
            rows = new LinearLayout(getContext());
            rows.setOrientation(LinearLayout.VERTICAL);
            addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        rows.removeAllViews();
        impactConversionsCount = 0;
        if (pin == null) {
            return;
        }

        ArrayList<ImpactConversion> conversions =
                ImpactConversion.conversionsForImpactStats(pin.yearlyImpactStats, AppState.impactConversions);
        for (ImpactConversion conversion : conversions) {
            ImpactStatType statType = statTypeFor(conversion.impactType);
            float value = statType != null ? statType.value : 0;
            String unit = statType != null ? new ImpactUnit(statType.unit).getShortDisplayName(value) : "";

            TextView row = new TextView(getContext());
            row.setText(getResources().getString(R.string.impact_conversion_row,
                    conversion.impactType, String.valueOf(Math.round(value)), unit));
            row.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
            if (conversion.impactType.equals(impactType)) {
                row.setTypeface(Typeface.DEFAULT_BOLD);
            }
            rows.addView(row);
            impactConversionsCount++;
        }
    }

    public int getImpactConversionsCount() {
        return impactConversionsCount;
    }

    /** The pin's yearly figure of that impact type, or null. */
    private ImpactStatType statTypeFor(String type) {
        for (ImpactStatType statType : pin.yearlyImpactStats.impactStatTypes) {
            if (statType != null && type.equals(statType.impactType)) {
                return statType;
            }
        }
        return null;
    }
}
