package core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.MessageTag;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.VideoData;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import units.ImpactQuantity;

/**
 * Helpers shared by the screens: sizes, keyboard, text formats, JSON, and the mentions typed in
 * comments, where a separator followed by a followed user's name becomes a message tag.
 */
public class AppUtils {
    private static final String SEPARATOR = "@";
    private static final Gson gson = new Gson();

    public static int dpToPx(float dp, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static float dp(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                AppState.context.getResources().getDisplayMetrics());
    }

    /** A tinted copy of the drawable; null stays null. */
    public static Drawable tintDrawable(Drawable drawable, Context context, int colorRes) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        return tinted;
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Shows the keyboard for the view, or keeps it hidden until the view is touched. */
    public static void configureKeyboard(Activity activity, View view, boolean show) {
        if (show) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /** Lets the search view fill the toolbar, with or without a submit button. */
    public static void configureSearchView(Activity activity, SearchView searchView, boolean submitButton) {
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setSubmitButtonEnabled(submitButton);
    }

    /** How long ago: "now", "5m", "3h", "2d", then the date. */
    public static String formatPostTime(DateTime time) {
        long minutes = (DateTime.now().getMillis() - time.getMillis()) / DateUtils.MINUTE_IN_MILLIS;
        if (minutes < 1) {
            return "now";
        } else if (minutes < 60) {
            return minutes + "m";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "h";
        } else if (minutes < 7 * 24 * 60) {
            return minutes / (24 * 60) + "d";
        }
        return time.toString("MMM d, yyyy", Locale.getDefault());
    }

    /** An ISO-8601 duration such as PT1M5S shown as 1:05, or 1:02:03 with hours. */
    public static String formatVideoDuration(Activity activity, VideoData.VideoItem videoItem) {
        Period period = ISOPeriodFormat.standard().parsePeriod(videoItem.contentDetails.duration)
                .normalizedStandard();
        int hours = period.getDays() * 24 + period.getHours();
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, period.getMinutes(), period.getSeconds());
        }
        return String.format(Locale.US, "%d:%02d", period.getMinutes(), period.getSeconds());
    }

    /** What a post did, for its subtitle: the pin's name when the action is on a known pin. */
    public static String describeAction(BuzzData.ActivityAction action) {
        if (action == null || action.content == null) {
            return "";
        }
        Pin pin = "Pin".equals(action.content.contentType) ? AppState.getPin(action.content.id) : null;
        if (pin != null) {
            return AppState.context.getString(R.string.buzzed_pin, pin.name);
        }
        return AppState.context.getString(R.string.buzzed_content, action.content.contentType);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** True when the scroll view's content is wider than the view. */
    public static boolean isScrollable(HorizontalScrollView scrollView) {
        View child = scrollView.getChildAt(0);
        return child != null && child.getWidth() > scrollView.getWidth()
                - scrollView.getPaddingLeft() - scrollView.getPaddingRight();
    }

    /** Without a credentialed signed-in user the app is used as a guest. */
    public static boolean isGuest() {
        return AppState.currentUser == null || !AppState.currentUser.isCredentialed;
    }

    /** Shows the error that an answer carries, if it carries one. */
    public static void showErrorMessage(Activity activity, String response) {
        JsonObject json = fromJson(JsonObject.class, response, true);
        if (json != null && json.has("error")) {
            JsonElement error = json.get("error");
            String message = error.isJsonPrimitive() ? error.getAsString() : error.toString();
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Takes the signed-in user's communities from a join, leave or hide answer, so their
     * membership statuses are the server's.
     */
    public static void updateCommunities(ArrayList<Profile> communities, boolean joined) {
        if (AppState.currentUser != null) {
            AppState.currentUser.communities = communities;
            AppState.logMessage("AppUtils", (joined ? "joined; " : "left; ") + communities.size() + " communities");
        }
    }

    /** The quantity as it is shown. */
    public static ImpactQuantity toImpactQuantity(ImpactQuantity quantity) {
        return quantity;
    }

    /**
     * Parses JSON into the type; null for null, empty or malformed text. Lenient parsing also
     * takes JSON that is not quite standard, as foreign APIs may send.
     */
    public static <T> T fromJson(Class<T> type, String json, boolean lenient) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setStrictness(lenient ? Strictness.LENIENT : Strictness.LEGACY_STRICT);
            return gson.fromJson(reader, type);
        } catch (RuntimeException e) {
            AppState.logException(e);
            return null;
        }
    }

    public static String getSeparator() {
        return SEPARATOR;
    }

    /**
     * Offers the followed users' names after the separator; a picked name is remembered in
     * mentionedProfiles.
     */
    public static void setUpMentionAutocomplete(Activity activity, MultiAutoCompleteTextView textView,
                                                ArrayList<Profile> mentionedProfiles) {
        ArrayList<Profile> following = AppState.currentUser != null ? AppState.currentUser.following : new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Profile profile : following) {
            names.add(profile.name);
        }
        textView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, names));
        textView.setThreshold(1);
        textView.setTokenizer(new MentionTokenizer());
        textView.setOnItemClickListener((parent, view, position, id) -> {
            Object name = parent.getItemAtPosition(position);
            for (Profile profile : following) {
                if (profile.name.equals(name) && !mentionedProfiles.contains(profile)) {
                    mentionedProfiles.add(profile);
                    break;
                }
            }
        });
    }

    /**
     * Before text changes: a mention that loses characters is no longer a mention, so its
     * profile is forgotten.
     */
    public static void updateMentionTags(MultiAutoCompleteTextView textView, ArrayList<Profile> mentionedProfiles,
                                         int start, int count, int after) {
        if (count == 0) {
            return;
        }
        String text = textView.getText().toString();
        for (MessageTag tag : extractMessageTags(text, mentionedProfiles)) {
            if (start < tag.offset + tag.length && start + count > tag.offset) {
                for (int i = mentionedProfiles.size() - 1; i >= 0; i--) {
                    if (mentionedProfiles.get(i).id.equals(tag.id)) {
                        mentionedProfiles.remove(i);
                    }
                }
            }
        }
    }

    /**
     * A tag for every place where a mentioned profile's name stands, with the separator when it is
     * typed before the name (saved tags may cover the name alone).
     */
    public static ArrayList<MessageTag> extractMessageTags(CharSequence text, ArrayList<Profile> mentionedProfiles) {
        ArrayList<MessageTag> tags = new ArrayList<>();
        String message = text.toString();
        for (Profile profile : mentionedProfiles) {
            String name = profile.name;
            for (int i = name.isEmpty() ? -1 : message.indexOf(name); i >= 0; i = message.indexOf(name, i + 1)) {
                int start = message.startsWith(SEPARATOR, i - SEPARATOR.length()) ? i - SEPARATOR.length() : i;
                MessageTag tag = new MessageTag();
                tag.id = profile.id;
                tag.offset = start;
                tag.length = i + name.length() - start;
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * A message to edit, with its tags shown and their users remembered as mentioned again.
     */
    public static CharSequence buildTaggedMessage(Context context, String message, ArrayList<MessageTag> tags,
                                                  ArrayList<Profile> mentionedProfiles) {
        mentionedProfiles.clear();
        for (MessageTag tag : tags) {
            if (tag.offset >= 0 && tag.offset + tag.length <= message.length() && tag.length > 1) {
                Profile profile = new Profile(tag.id, "User", -1);
                String tagged = message.substring(tag.offset, tag.offset + tag.length);
                profile.name = tagged.startsWith(SEPARATOR) ? tagged.substring(SEPARATOR.length()) : tagged;
                mentionedProfiles.add(profile);
            }
        }
        SpannableString tagged = new SpannableString(message);
        setTagSpans(context, tagged, tags);
        return tagged;
    }

    /** Shows the text view's tags in the accent colour; tapping one opens that user's profile. */
    public static void applyMessageTags(Context context, TextView textView, ArrayList<MessageTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return;
        }
        SpannableString tagged = new SpannableString(textView.getText());
        setTagSpans(context, tagged, tags);
        textView.setText(tagged);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void setTagSpans(Context context, Spannable text, ArrayList<MessageTag> tags) {
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        for (MessageTag tag : tags) {
            if (tag.offset < 0 || tag.offset + tag.length > text.length()) {
                continue;
            }
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("profile_key", new Profile(tag.id, "User", -1));
                    context.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(color);
                }
            }, tag.offset, tag.offset + tag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Tokens start after the separator and end at the next space. */
    private static class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != SEPARATOR.charAt(0)) {
                i--;
            }
            return i > 0 ? i : cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = text.toString().indexOf(' ', cursor);
            return i >= 0 ? i : text.length();
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text + " ";
        }
    }
}
