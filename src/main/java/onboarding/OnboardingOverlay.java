package onboarding;

import java.io.Serializable;

/**
 * One onboarding hint: the message shown over a highlighted view, the shape cut out around that
 * view ("round_rect" or "circle"), and the preference that records that the hint was seen. It is
 * handed to OverlayActivity in an Intent.
 */
public class OnboardingOverlay implements Serializable {
    private final String preferenceKey;
    private final String shape;
    private final float cornerRadius;
    private final String message;
    private int position;
    /** Extra space left around the highlighted view. */
    private int margin;

    public OnboardingOverlay(String preferenceKey, String shape, float cornerRadius, String message) {
        this.preferenceKey = preferenceKey;
        this.shape = shape;
        this.cornerRadius = cornerRadius;
        this.message = message;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public String getMessage() {
        return message;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }
}
