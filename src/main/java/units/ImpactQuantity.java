package units;

import java.io.Serializable;

/**
 * An amount in a unit, e.g. 120 of "gallon".
 */
public class ImpactQuantity implements Serializable {
    private final Number value;
    private final String unitType;

    /**
     * A null value counts as zero.
     */
    public ImpactQuantity(Number value, String unitType) {
        this.value = value != null ? value : 0;
        this.unitType = unitType;
    }

    public Number getValue() {
        return value;
    }

    public String getUnitType() {
        return unitType;
    }
}
