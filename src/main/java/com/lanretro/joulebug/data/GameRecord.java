package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * A user's record on one piece of game content.
 */
public class GameRecord implements Serializable {
}
