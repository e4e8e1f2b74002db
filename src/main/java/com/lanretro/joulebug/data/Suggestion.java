package com.lanretro.joulebug.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;

import java.io.Serializable;

import app.challenges.ChallengeConfig;
import core.AppState;

/**
 * A hint shown on a stats page, suggesting one thing the user could do next. Its type is one of
 * ChallengeConfig.suggestionNames. Only the types that can be told from the shown profile's own
 * fields are ever eligible:
 * on "ProfileStats" (the user's own page) SuggestionProfileIncomplete when the name or headline
 * is missing and SuggestionKeepInSync when neither Facebook nor Twitter is connected; on
 * "TeamStats" SuggestionChallengeOnTeam for a team. A dismissed type is not suggested again.
 */
public class Suggestion implements Serializable {
    public static final String PROFILE_STATS = "ProfileStats";
    public static final String TEAM_STATS = "TeamStats";

    private static final String PROFILE_INCOMPLETE = "SuggestionProfileIncomplete";
    private static final String KEEP_IN_SYNC = "SuggestionKeepInSync";
    private static final String CHALLENGE_ON_TEAM = "SuggestionChallengeOnTeam";

    private final String type;
    private final String screen;
    private final Profile profile;
    private transient BaseActivity activity;

    private Suggestion(String type, String screen, Profile profile) {
        this.type = type;
        this.screen = screen;
        this.profile = profile;
    }

    /**
     * The first type, in the order of ChallengeConfig.suggestionNames, that is eligible for that
     * screen and profile; null when there is none.
     */
    public static Suggestion getBestSuggestion(String screen, Profile profile) {
        if (screen == null || profile == null) {
            return null;
        }
        for (String type : ChallengeConfig.suggestionNames) {
            Suggestion suggestion = new Suggestion(type, screen, profile);
            if (suggestion.isEligible()) {
                return suggestion;
            }
        }
        return null;
    }

    /**
     * True when this type applies to its screen and profile and has not been dismissed.
     */
    public boolean isEligible() {
        return applies() && !AppState.getPrefs().getBoolean(readKey(), false);
    }

    /**
     * Remembers that the user dismissed this type, so it is not suggested again.
     */
    public void markRead() {
        AppState.getPrefs().edit().putBoolean(readKey(), true).apply();
    }

    public String getType() {
        return type;
    }

    public String getTitleText() {
        return text(0);
    }

    public String getBodyText() {
        return text(1);
    }

    public String getButtonText() {
        return text(2);
    }

    /**
     * What the action button opens; null for a type whose action the page itself handles.
     */
    public Intent getIntent() {
        switch (type) {
            case KEEP_IN_SYNC:
            case CHALLENGE_ON_TEAM:
                return new Intent(context(), FindFriendsActivity.class);
            default:
                return null;
        }
    }

    /**
     * The activity that the action is started from.
     */
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens this suggestion's intent, if it has one.
     */
    public View.OnClickListener getActionListener() {
        return view -> {
            Intent intent = getIntent();
            if (intent != null) {
                Context context = activity != null ? activity : view.getContext();
                context.startActivity(intent);
            }
        };
    }

    private boolean applies() {
        switch (type) {
            case PROFILE_INCOMPLETE:
                return PROFILE_STATS.equals(screen)
                        && (TextUtils.isEmpty(profile.name) || TextUtils.isEmpty(profile.headline));
            case KEEP_IN_SYNC:
                return PROFILE_STATS.equals(screen) && !profile.facebook && !profile.twitter;
            case CHALLENGE_ON_TEAM:
                return TEAM_STATS.equals(screen) && "Team".equalsIgnoreCase(profile.contentType);
            default:
                return false;
        }
    }

    private String readKey() {
        return "suggestion_read_" + type;
    }

    /**
     * Title, body or button text (0, 1 or 2); empty for a type that is never suggested.
     */
    private String text(int part) {
        int[] ids;
        switch (type) {
            case PROFILE_INCOMPLETE:
                ids = new int[]{R.string.suggestion_profile_incomplete_title,
                        R.string.suggestion_profile_incomplete_body,
                        R.string.suggestion_profile_incomplete_button};
                break;
            case KEEP_IN_SYNC:
                ids = new int[]{R.string.suggestion_keep_in_sync_title,
                        R.string.suggestion_keep_in_sync_body,
                        R.string.suggestion_keep_in_sync_button};
                break;
            case CHALLENGE_ON_TEAM:
                ids = new int[]{R.string.suggestion_challenge_on_team_title,
                        R.string.suggestion_challenge_on_team_body,
                        R.string.suggestion_challenge_on_team_button};
                break;
            default:
                return "";
        }
        return context().getString(ids[part]);
    }

    private Context context() {
        return activity != null ? activity : AppState.context;
    }
}
