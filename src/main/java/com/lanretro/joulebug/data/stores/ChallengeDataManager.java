package com.lanretro.joulebug.data.stores;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.NewGameData;

import java.util.ArrayList;

import core.AppState;

/**
 * Looks up challenges in the loaded game data.
 */
public class ChallengeDataManager {

    /**
     * The active challenges that the pin counts toward, in game data order. Empty when there are
     * none or no game data is loaded.
     */
    public static ArrayList<Challenge> activeChallengesForPinId(String pinId) {
        ArrayList<Challenge> challenges = new ArrayList<>();
        NewGameData gameData = AppState.gameData;
        if (pinId == null || gameData == null || gameData.challenges == null) {
            return challenges;
        }
        for (Challenge challenge : gameData.challenges) {
            if (challenge != null && challenge.active && challenge.pinIds != null
                    && challenge.pinIds.contains(pinId)) {
                challenges.add(challenge);
            }
        }
        return challenges;
    }
}
