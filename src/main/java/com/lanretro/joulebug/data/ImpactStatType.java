package com.lanretro.joulebug.data;

import java.io.Serializable;

import units.ImpactQuantity;

/**
 * One figure of an action's impact, e.g. 120 gallons of water.
 */
public class ImpactStatType implements Serializable {
    /**
     * For example "water".
     */
    public String impactType;
    public float value;
    /**
     * The unit type value is in, e.g. "gallon".
     */
    public String unit;

    public ImpactQuantity getQuantity() {
        return new ImpactQuantity(value, unit);
    }
}
