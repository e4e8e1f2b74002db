package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.Locale;

/**
 * A unit an impact is measured in, named by its unit type, e.g. "pound".
 */
public class ImpactUnit implements Serializable {
    private final String unitType;

    public ImpactUnit(String unitType) {
        this.unitType = unitType;
    }

    /**
     * A short label to put after the amount, e.g. "lb" for 1 pound and "lbs" for 3. A unit type
     * it does not know is shown as it is.
     */
    public String getShortDisplayName(Number amount) {
        if (unitType == null) {
            return "";
        }
        boolean one = amount != null && Math.abs(amount.doubleValue()) == 1.0;
        switch (unitType.toLowerCase(Locale.US)) {
            case "pound":
                return one ? "lb" : "lbs";
            case "gallon":
                return "gal";
            case "kilowatthour":
                return "kWh";
            default:
                return unitType;
        }
    }
}
