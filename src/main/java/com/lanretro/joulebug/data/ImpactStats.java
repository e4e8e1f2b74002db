package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What doing an action saves over a year, by impact type.
 */
public class ImpactStats implements Serializable {
    public ArrayList<ImpactStatType> impactStatTypes = new ArrayList<>();
    /**
     * Explains how the figures were worked out; the stats are shown only when there is one.
     */
    public String infoMessage = "";
}
