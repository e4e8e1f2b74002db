package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A way of showing an amount of one impact type in everyday terms.
 */
public class ImpactConversion implements Serializable {
    /**
     * The impact type this conversion applies to, e.g. "water".
     */
    public String impactType;

    /**
     * The conversions whose impact type appears among the stats' impact types, in the order
     * given. Empty when either is missing.
     */
    public static ArrayList<ImpactConversion> conversionsForImpactStats(ImpactStats stats,
                                                                         ArrayList<ImpactConversion> conversions) {
        ArrayList<ImpactConversion> matching = new ArrayList<>();
        if (stats == null || stats.impactStatTypes == null || conversions == null) {
            return matching;
        }
        for (ImpactConversion conversion : conversions) {
            if (conversion == null || conversion.impactType == null) {
                continue;
            }
            for (ImpactStatType statType : stats.impactStatTypes) {
                if (statType != null && conversion.impactType.equals(statType.impactType)) {
                    matching.add(conversion);
                    break;
                }
            }
        }
        return matching;
    }
}
