/*
 * Shared constants and one mutable flag for the challenges feature: permission name lists, dialog
 * text read from the app context at class load, the duration units used, event and key names, and
 * an ordered list of suggestion names.
 */
package app.challenges;

import com.ikea.pbj.bl.R;

import java.util.ArrayList;

import org.joda.time.DurationFieldType;

import core.AppState;

public class ChallengeConfig {
    public final static String[] readPermissions = {"email", "user_friends"};
    public final static String[] publishPermissions = {"publish_actions"};

    /**
     * Both strings are resolved once, when the class is first loaded, so AppState.context must
     * already be set by then.
     */
    public final static String discardChangesTitle = AppState.context.getString(R.string.discard_changes);
    public final static String discardChangesMessage = AppState.context.getString(R.string.your_changes_will_be_lost);

    /**
     * Not final, so other code can change it; it starts false.
     */
    public static boolean enabled = false;

    /**
     * Ordered largest to smallest, from years down to minutes, with no seconds.
     */
    public static final DurationFieldType[] fieldTypes = new DurationFieldType[]{
            DurationFieldType.years(),
            DurationFieldType.months(),
            DurationFieldType.weeks(),
            DurationFieldType.days(),
            DurationFieldType.hours(),
            DurationFieldType.minutes()
    };

    public static String challengeTeamJoinedEvent = "CHALLENGE_TEAM_JOINED";
    public static String quantityEnteredKey = "quantity_entered";
    public static String currentPinQuantityKey = "current_pin_quantity";

    /**
     * Filled by an instance initializer of an anonymous subclass; final fixes only the reference,
     * so the list itself can still be changed.
     */
    public final static ArrayList<String> suggestionNames = new ArrayList<String>() {{
      add("SuggestionCommunityMember");
      add("SuggestionChallengeOnTeam");
      add("SuggestionChallengeTeamFallingBehind");
      add("SuggestionGettingStarted");
      add("SuggestionNeedMoreFriends");
      add("SuggestionNeedsFriendsAndNotConnectedFacebook");
      add("SuggestionNeedsFriendsAndNotConnectedTwtitter");
      add("SuggestionProfileIncomplete");
      add("SuggestionCommunitySoftJoined");
      add("SuggestionChallengeNotJoined");
      add("SuggestionJoinIn");
      add("SuggestionKeepInSync");
      add("searchChallenge");
    }};
}
