/*
 * Checks that launching signs in as u1, loads game pins and impact conversions, and returns an
 * intent for the user's own profile. The profile screen then shows the user's name once data
 * arrives, and the follower count and label on two lines.
 */
package com.lanretro.joulebug.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;

import org.junit.Test;

import core.AppState;

public class LaunchActivityTest extends ServerTest {

    @Test
    public void startLoadsUserAndGameDataThenOpensOwnProfile() {
        Intent next = launch();
        assertEquals("u1", AppState.currentUser.id);
        assertFalse(AppState.gameData.pins.isEmpty());
        assertFalse(AppState.impactConversions.isEmpty());
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());

        ProfileActivity profile = open(ProfileActivity.class, next).get();
        waitFor(() -> "Alice Green".contentEquals(((TextView) profile.findViewById(R.id.user_name)).getText()));
        assertEquals("3\nFollowers", ((TextView) profile.findViewById(R.id.followers_button)).getText().toString());
    }
}
