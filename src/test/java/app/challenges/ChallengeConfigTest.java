/*
 * Checks that ChallengeConfig's discard-changes title and message match the app's string
 * resources, read through AppState.context under Robolectric.
 */
package app.challenges;

import static org.junit.Assert.assertEquals;

import com.ikea.pbj.bl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.AppState;

@RunWith(RobolectricTestRunner.class)
public class ChallengeConfigTest {

    @Test
    public void stringsComeFromTheResourcesOnceTheAppStarted() {
        // Both fields are compared to resource text, not to fixed strings.
        assertEquals(AppState.context.getString(R.string.discard_changes), ChallengeConfig.discardChangesTitle);
        assertEquals(AppState.context.getString(R.string.your_changes_will_be_lost), ChallengeConfig.discardChangesMessage);
    }
}
