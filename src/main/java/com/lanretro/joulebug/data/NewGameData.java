package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The game's content: every pin and challenge, and the impact conversions.
 */
public class NewGameData implements Serializable {
    public ArrayList<Pin> pins = new ArrayList<>();
    public ArrayList<Challenge> challenges = new ArrayList<>();
    public ArrayList<ImpactConversion> impactConversions = new ArrayList<>();

    /**
     * The first pin with that id, or null.
     */
    public Pin getPinFromId(String id) {
        if (id == null) {
            return null;
        }
        for (Pin pin : pins) {
            if (pin != null && id.equals(pin.id)) {
                return pin;
            }
        }
        return null;
    }
}
