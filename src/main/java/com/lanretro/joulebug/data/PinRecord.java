package com.lanretro.joulebug.data;

/**
 * A user's record on one pin, kept in Profile.pins under the pin's id.
 */
public class PinRecord extends GameRecord {
}
