package stubs;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikea.pbj.bl.R;
import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start, for README's start command (not a test): starts the API server replacement on
 * 127.0.0.1, lets Robolectric, the app's host here, launch the manifest's launcher activity with
 * the settings pointing at the replacement, and prints what the first screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

    @Test
    public void start() {
        System.out.println("API server replacement at " + server.getBaseUrl());
        Intent first = launch();
        ProfileActivity screen = open(ProfileActivity.class, first).get();
        waitFor(() -> screen.findViewById(R.id.stats_page_layout).getVisibility() == View.VISIBLE);
        System.out.println("First screen: " + screen.getLocalClassName());
        print(screen.getWindow().getDecorView());
        // Picasso's drawable, once the picture has come from the replacement; Picasso hands it
        // over after a delay, so the clock is moved on.
        ImageView picture = screen.findViewById(R.id.profile_pic);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return picture.getDrawable() instanceof BitmapDrawable;
        });
        System.out.println("Profile picture: " + ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth()
                + " px wide, from " + core.AppState.currentUser.imageSizes.get(0).url);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
