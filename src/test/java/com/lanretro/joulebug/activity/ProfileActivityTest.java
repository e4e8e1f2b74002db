/*
 * Exercises the profile screen for own, user, community and team profiles against the test server,
 * with native graphics so a real bitmap can be encoded and shown. go opens the activity into field
 * a and then calls ready, which waits until the stats layout is VISIBLE and the membership button
 * is enabled; the other view helpers read from a. has searches the server state as text, with
 * expected JSON written in single quotes that are swapped for double quotes. answer passes a
 * hand-built response straight to the first StatsPage inside profile_content.
 */
package com.lanretro.joulebug.activity;

import static android.graphics.Bitmap.*;
import static android.view.View.*;
import static com.ikea.pbj.bl.R.id.*;
import static core.AppState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.*;
import android.widget.*;
import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pages.StatsPage;
import java.io.*;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest extends ServerTest {
	ProfileActivity a;
	final int M = community_membership_button;

	void go(Intent i) { a = open(ProfileActivity.class, i).get(); ready(); }
	/**
	 * Passes a Profile built from an id and content type as the profile_key extra.
	 */
	void go(String id, String t) { go(new Intent().putExtra("profile_key", new Profile(id, t, -1))); }
	void ready() { waitFor(() -> vis(stats_page_layout) == 0 && v(M).isEnabled()); }
	<T extends View> T v(int id) { return a.findViewById(id); }
	String s(int id) { return "" + ((TextView) v(id)).getText(); }
	int vis(int id) { return v(id).getVisibility(); }
	/**
	 * Both click and btn idle the main looper afterwards, so work posted by the click runs before
	 * the next assertion.
	 */
	void click(int id) { v(id).performClick(); ShadowLooper.idleMainLooper(); }
	void btn(int b) { alert().getButton(b).performClick(); ShadowLooper.idleMainLooper(); }
	AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }
	Dialog dlg() { return ShadowDialog.getLatestDialog(); }
	Intent next() { return shadowOf(a).getNextStartedActivity(); }
	/**
	 * For example, has("'u1':'Hidden'") looks for "u1":"Hidden" anywhere in the state text.
	 */
	boolean has(String t) { return server.getState().toString().contains(t.replace('\'', '"')); }
	void answer(int id, String j) { ((StatsPage) ((ViewGroup) v(profile_content)).getChildAt(0)).onComplete(id, ("{'response':{" + j + "}}").replace('\'', '"')); }
	/**
	 * Sets the text, presses the given save button, and returns the field so a caller can read its
	 * error.
	 */
	EditText edit(Dialog d, int f, String t, int save) { EditText e = d.findViewById(f); e.setText(t); d.findViewById(save).performClick(); return e; }

	@Test
	public void ownProfileAndSuggestion() {
		Intent own = launch(); go(own);
		// innerText joins the texts of the layout's child views in order.
		assertEquals("Alice Green Commuting by bike since 2019 3\nFollowers 2\nFollowing Join Invite Hide Dismiss OK Impact 3 actions buzzed",
				shadowOf((View) v(stats_page_layout)).innerText());
		click(followers_button);
		assertEquals("Followers", next().getStringExtra("follow_type"));
		// A headline of a single space is expected to be stored on the server as an empty string.
		getRequestManager().sendRequest(app.multipart.ApiRequests.updateHeadline(" "), a);
		waitFor(() -> has("Green','headline':''"));
		go(own);
		// After the suggestion's action and dismiss, reopening the profile shows the suggestion
		// cell GONE.
		click(suggestion_action_button);
		click(suggestion_dismiss_button);
		go(own);
		assertEquals(GONE, vis(suggestion_cell_profile));
	}
	@Test
	public void followUnfollowAndRevert() {
		launch(); go("u6", "User");
		assertEquals(VISIBLE, vis(overlay_private));
		go("u5", "User");
		// For u5 the follow button is disabled and the following button is not clickable.
		assertFalse(v(follow_button).isEnabled() || v(following_button).isClickable());
		go("u4", "User");
		Button f = v(follow_button);
		f.performClick();
		// Right after the injected answer the label still reads Follow; it changes only later,
		// which waitFor checks.
		answer(208, "'users':[{'id':'u4','activeStatus':'Active'}]");
		assertEquals("Follow", s(follow_button));
		waitFor(() -> s(follow_button).equals("Following"));
		f.performClick();
		answer(209, "'users':[{'id':'u4','activeStatus':'Active','followers':[{'id':'u1'}]}]");
		assertEquals("Following", s(follow_button));
		waitFor(() -> s(follow_button).equals("Follow"));
	}
	@Test
	public void joinWithPassword() {
		launch(); go("c1", "Community");
		click(M);
		AlertDialog p = alert();
		// -1 and -2 are the positive and negative dialog buttons; confirming an empty password
		// brings up an alert asking for one.
		btn(-1);
		assertEquals("Please enter a password.", shadowOf(alert()).getMessage());
		p.getButton(-2).performClick(); ShadowLooper.idleMainLooper();
		click(M);
		assertNotNull((p = alert()).findViewById(dialog_edit_text));
		// Each join attempt opens a new dialog, and only the right password records u1 as
		// ManuallyJoined on the server.
		edit(p, dialog_edit_text, "bad", android.R.id.button1); ready();
		click(M);
		assertNotSame(p, p = alert());
		edit(p, dialog_edit_text, "leaf123", android.R.id.button1); ready();
		assertTrue(has("'u1':'ManuallyJoined'"));
	}
	@Test
	public void joinLeaveAndInvite() {
		launch(); go("c2", "Community");
		click(community_invite_button);
		assertTrue(next().hasExtra("profile_key"));
		// Joins, then cancels one leave and confirms a second; afterwards the server holds no
		// entry for u1.
		click(M); ready();
		click(M); btn(-2);
		click(M); btn(-1); ready();
		assertFalse(has("'u1':"));
		// With no following and no followers, invite starts a share chooser instead of an intent
		// with a profile_key.
		currentUser.following.clear();
		currentUser.followers.clear();
		click(community_invite_button);
		assertEquals(Intent.ACTION_CHOOSER, next().getAction());
	}
	@Test
	public void membershipRulesAndHide() {
		launch(); go("c2", "Community");
		answer(100, "'communities':[{'id':'c2','contentType':'Community','joinEligibility':{'shortReason':'Full'}}]");
		// The expected text joins to "Full8false": the label shows the short reason, invite is
		// GONE and the button is disabled.
		assertEquals("Full" + GONE + false, s(M) + vis(community_invite_button) + v(M).isEnabled());
		click(community_hide_button); btn(-1);
		waitFor(a::isFinishing);
		assertTrue(has("'u1':'Hidden'"));
	}
	@Test
	public void team() {
		launch(); go("t1", "Team");
		// A bitwise AND of two visibilities equals GONE (8) only when both are GONE, since VISIBLE
		// is 0 and INVISIBLE is 4.
		assertEquals(GONE, vis(follow_buttons_container) & vis(community_buttons_container));
		click(suggestion_action_button);
		assertTrue(next().getComponent().getClassName().endsWith("FindFriendsActivity"));
	}
	@Test
	public void editNameHeadlineAndPicture() throws IOException {
		Intent own = launch(); go(own);
		click(user_name);
		Dialog d = dlg();
		// A blank name gets an error on the field; the latest dialog stays the same one, so the
		// headline click opens no new dialog while it is up.
		assertNotNull(edit(d, profile_username, " ", utility_signin).getError());
		click(profile_headline);
		assertSame(d, dlg());
		// Surrounding spaces are trimmed: " Al G " shows as "Al G" and " Hi " as "Hi".
		edit(d, profile_username, " Al G ", utility_signin);
		click(profile_headline);
		edit(dlg(), profile_headline, " Hi ", utility_headline);
		assertEquals("Al G Hi", s(user_name) + " " + s(profile_headline));
		waitFor(() -> has("'Al G','headline':'Hi'"));
		click(profile_pic);
		File f = File.createTempFile("pic", ".png");
		// Writes a 20x20 PNG to a temp file and returns it as the picker result (-1 is RESULT_OK),
		// then waits for an uploads path on the server.
		createBitmap(20, 20, Config.ARGB_8888).compress(CompressFormat.PNG, 0, new FileOutputStream(f));
		shadowOf(a).receiveResult(next(), -1, new Intent().setData(Uri.fromFile(f)));
		waitFor(() -> has("/uploads/"));
		go(own);
		ImageView q = v(profile_pic);
		// Idles the looper 50 ms per poll and accepts only a subclass of BitmapDrawable whose
		// bitmap is 20 pixels wide; a plain BitmapDrawable fails.
		waitFor(() -> { ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			return q.getDrawable() instanceof BitmapDrawable b && b.getClass() != BitmapDrawable.class && b.getBitmap().getWidth() == 20; });
	}
}
