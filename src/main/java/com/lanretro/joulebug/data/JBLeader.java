package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * One place on a pin's leaderboard.
 */
public class JBLeader implements Serializable {
    /**
     * The user in this place, with their buzz count.
     */
    public UserMicro item;
}
