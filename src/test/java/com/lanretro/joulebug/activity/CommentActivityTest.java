/*
 * Drives CommentActivity against the API server replacement: a post opened from the signed-in
 * user's feed or by target id, comments with mentions, editing, deleting, liking and reporting,
 * and failed requests. Short helpers find views by id, tap rows and dialog items, and check the
 * server's state for saved text.
 */
package com.lanretro.joulebug.activity;

import static com.ikea.pbj.bl.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.*;
import androidx.appcompat.widget.Toolbar;
import com.lanretro.joulebug.ServerTest;
import com.lanretro.joulebug.data.*;
import org.junit.Test;
import org.robolectric.shadows.*;

public class CommentActivityTest extends ServerTest {
    CommentActivity a;
    boolean started;

    /**
     * The launcher runs once per test so the user is signed in before any screen opens.
     */
    void start() { if (!started) launch(); started = true; }
    void go(Intent i) {
        start();
        // Started activities are drained so later next() calls see only those a tap starts.
        a = open(CommentActivity.class, i).get(); while (next() != null);
        waitFor(() -> lv().getAdapter() != null);
    }
    void go(String id) { go(new Intent().putExtra("target_id", id)); }
    /** The Intent that a tap on the row of the signed-in user's posts sends. */
    Intent fromFeed(int row) {
        start();
        var f = open(FeedActivity.class, new Intent().putExtra("profile_key", core.AppState.currentUser)).get();
        ListView l = f.findViewById(list_view);
        waitFor(() -> l.getCount() > row);
        l.performItemClick(null, row, row);
        // The feed starts the post for a result; its Intent is returned.
        return shadowOf(f).getNextStartedActivityForResult().intent;
    }
    UserFeed fed() { return (UserFeed) shadowOf(a).getResultIntent().getSerializableExtra("updated_user_feed"); }
    ListView lv() { return a.findViewById(list_view); }
    <T extends View> T v(int id) { return a.findViewById(id); }
    TextView row(int p, int id) { return lv().getAdapter().getView(p, null, lv()).findViewById(id); }
    String tx(int id) { return ((TextView) v(id)).getText().toString(); }
    boolean gone(int id) { return v(id).getVisibility() == View.GONE; }
    void click(int id) { v(id).performClick(); }
    /**
     * Taps the row at p and picks item i from the dialog that opens.
     */
    void menu(int p, int i) { lv().performItemClick(row(p, comment_1_user), p, 0); pick(i); }
    AlertDialog dlg() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    void pick(int i) { shadowOf(dlg()).clickOnItem(i); }
    void yes() { dlg().getButton(-1).performClick(); }
    void sel(int id) { a.onOptionsItemSelected(((Toolbar) v(toolbar)).getMenu().findItem(id)); }
    /**
     * Looks for the text in the server state's JSON.
     */
    boolean saved(String s) { return server.getState().toString().contains(s); }
    MultiAutoCompleteTextView in() { return v(comment_text); }
    Intent next() { return shadowOf(a).getNextStartedActivity(); }

    @Test
    public void feedOpensPost() {
        var i = fromFeed(0);
        ((UserFeed) i.getSerializableExtra("response")).activities.get(0).actions.get(0).content.contentType = "Badge";
        go(i.putExtra("pageIndex", 2));
        assertEquals("Alice Green|buzzed a Badge|Unplugged everything before the weekend|1 LIKE|Bob Rivers", tx(post_title)
                + "|" + tx(post_subtitle) + "|" + tx(message_text) + "|" + tx(likes_text) + "|" + row(1, comment_1_user).getText());
        assertEquals(320, v(post_picture_header_layout).getLayoutParams().height);
        click(message_user); assertEquals("u1", ((Profile) next().getSerializableExtra("profile_key")).id);
        click(pin); assertEquals("p2", next().getStringExtra("badgeID"));
        click(likes_layout);
        assertEquals("Bob Rivers", open(LikesActivity.class, next()).get().<ListView>findViewById(list_view).getItemAtPosition(0));
        // The pageIndex passed in comes back in the result on back press.
        a.onBackPressed(); assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("pageIndex", 0));
    }

    @Test
    public void targetIdPost() {
        go("a3");
        assertTrue(gone(message_header_layout) && gone(post_picture_header_layout) && gone(likes_layout));
        in().append(" 1"); assertFalse(v(post_comment).isEnabled());
        // Another @ after @@ is refused, so the length stays at 2.
        in().setText("@@"); in().append("@"); assertEquals(2, in().length());
        in().setText(""); in().append("Hi @Bo"); in().showDropDown(); waitFor(in()::isPopupShowing);
        in().setListSelection(0); in().performCompletion(); click(post_comment); waitFor(() -> lv().getCount() == 2);
        // The mention starts after the three characters of Hi and a space, at offset 3, and @Bob
        // Rivers spans 11.
        assertTrue(saved("u2\",\"offset\":3,\"length\":11"));
        assertNotNull(row(1, comment_1_message).getMovementMethod());
        core.AppState.currentUser.isCredentialed = false;
        // Without credentials the text stays put and a dialog shows instead of a post.
        in().setText("Hi"); click(post_comment); assertTrue(in().length() == 2 && dlg().isShowing());
    }

    @Test
    public void othersPost() {
        go("a1");
        // Item 0 on row 1 switches the button to edit mode.
        menu(1, 0); assertEquals("Edit", tx(post_comment));
        in().getText().insert(0, "So "); click(post_comment); waitFor(() -> tx(post_comment).equals("Post"));
        // Three characters are inserted before the mention; its saved offset is expected to be 13.
        assertTrue(saved("u2\",\"offset\":13"));
        in().setText("N"); click(post_comment); waitFor(() -> lv().getCount() == 4);
        menu(1, 1); yes(); waitFor(() -> lv().getCount() == 3);
        sel(like_post); waitFor(() -> tx(likes_text).equals("3 LIKES"));
        // Item 1 of the header's dialog takes the like back.
        click(header_layout); pick(1); waitFor(() -> tx(likes_text).equals("2 LIKES"));
        // After the deletion row 1 holds another comment, whose first item is confirmed and ends
        // in a Thanks toast; the server records cm2.
        menu(1, 0); yes(); waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Thanks"));
        assertTrue(saved("commentId\":\"cm2"));
    }

    @Test
    public void ownPost() {
        go(fromFeed(0));
        in().setText("draft"); sel(remove_comment); yes(); waitFor(() -> gone(message_header_layout));
        // Removing the message also clears the draft.
        assertEquals("Removed|", ShadowToast.getTextOfLatestToast() + "|" + in().getText());
        in().setText("x"); click(post_picture_header_layout); pick(1); yes();
        waitFor(() -> gone(post_picture_header_layout) && in().length() == 0);
        sel(remove_post); yes(); waitFor(a::isFinishing);
        // The result's feed keeps only a3 once the post is removed.
        assertEquals("a3", fed().activities.get(0).id);
        assertEquals(1, fed().activities.size());
    }

    @Test
    public void editPost() {
        go("a3");
        click(pin); assertEquals("p1", ((Pin) next().getSerializableExtra("pinData")).id);
        sel(edit_post);
        var e = shadowOf(a).getNextStartedActivityForResult().intent;
        var s = open(ShareBuzzActivity.class, e).get();
        s.<EditText>findViewById(share_message).setText("2024");
        s.findViewById(share_button).performClick(); waitFor(s::isFinishing);
        // The edit screen's result is handed back by hand with receiveResult.
        shadowOf(a).receiveResult(e, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        waitFor(() -> !gone(message_header_layout) && tx(message_text).equals("2024"));
    }

    @Test
    public void failedRequestsUndo() {
        go("a1");
        server.stop();
        sel(like_post);
        // With the server down the like fails, and a log line starting with request 800 marks it.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("request 800")));
        menu(1, 1); yes(); waitFor(() -> !dlg().isShowing());
        click(header_layout);
        // The header's item still reads Like, so the failed like was undone.
        assertEquals("Like", shadowOf(dlg()).getItems()[1]);
    }
}
