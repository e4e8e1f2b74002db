/*
 * Shows one feed post with its comments and lets the user comment, edit their own comments, like
 * or unlike, report, edit or remove the post, and then hands the changed feed back to the caller.
 * The screen starts either from a serialized feed page and an index into it, or from a bare target
 * id whose activity is fetched first; init binds every view once buzz is known. Replies from the
 * request manager come back through onComplete, keyed by tag. updateFeedFromResponse merges the
 * returned activity into feed and refreshes the views on the UI thread. onPrepareOptionsMenu
 * rebuilds the menu from isLiked and from which headers are visible, so binding has to run before
 * the menu is meaningful. The mention helpers, the text watcher and tag extraction all share
 * mentionedProfiles.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.MessageTag;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.ui.ColorProgressBar;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.ikea.pbj.bl.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import adapters.ViewHolderAdapter;
import app.multipart.ApiRequests;
import core.AppState;
import core.AppUtils;
import dialogs.DialogUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

public class CommentActivity extends BaseActivity {

    /**
     * Local like state for the post. setLiked changes it before its request is answered, and
     * onError turns it back for tag 800.
     */
    private boolean isLiked;
    /**
     * True when the signed-in user wrote the post. It chooses between the edit/remove options and
     * the report option in the menus.
     */
    private boolean isOwnPost;
    /**
     * position and pageIndex are only passed through from the launching intent so that
     * returnToFeed can send them back unchanged.
     */
    private int position;
    private int pageIndex;
    /**
     * The whole feed page that was passed in, or a one-page feed built from the first fetched
     * reply. The page is updated in place and returned as the result.
     */
    private UserFeed feed;
    /**
     * The pin found among the post's actions by bindPostHeader. It stays null when no pin is
     * found, and the header menu then has no edit option.
     */
    private Pin pin;
    /**
     * Kept apart from buzz because the target_id path has only the id until the fetched activity
     * arrives.
     */
    private String buzzId;
    private BuzzData buzz;
    /**
     * Non-null while the user edits an existing comment. Sending then edits that comment instead
     * of posting a new one, and tag 778 clears it again.
     */
    private BuzzData.ActivityComment editingComment;
    private MultiAutoCompleteTextView commentText;
    /**
     * Profiles picked through mention autocomplete. The same list is filled by the autocomplete,
     * kept in step by the text watcher, and read when tags are extracted for sending.
     */
    private ArrayList<Profile> mentionedProfiles = new ArrayList<>();
    /**
     * A single shared listener, so the drawer and the list both hide the keyboard on touch.
     */
    private final View.OnTouchListener hideKeyboardListener = this::hideKeyboardOnTouch;

    @Override
    public void onError(int tag, String message, String details) {
        // A failed like or unlike leaves the post as it was, so the state set before sending
        // goes back.
        if (tag == 800) {
            isLiked = !isLiked;
        }
        super.onError(tag, message, details);
    }

    /**
     * Reads the launch extras and, when a feed page came with them, binds the screen at once; with
     * only a target id, binding waits for the fetched reply.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initActivity is called in place of a direct super.onCreate, which is why the
        // missing-super lint check is suppressed.
        super.initActivity(savedInstanceState, true, R.layout.activity_comments, R.menu.activity_comments);
        commentText = findViewById(R.id.comment_text);
        AppUtils.setUpMentionAutocomplete(this, commentText, mentionedProfiles);

        Bundle extras = getIntent().getExtras();
        // When both extras are present, response wins over target_id.
        if (extras != null && getIntent().hasExtra("response")) {
            feed = (UserFeed) extras.getSerializable("response");
            position = extras.getInt("position");
            pageIndex = extras.getInt("pageIndex");

            // With a null activities list nothing is bound and no fetch is sent, so the screen
            // stays unbound.
            if (feed.activities != null) {
                int activityIndex = extras.getInt("activityIndex");
                // getInt returns 0 when the key is missing. A negative index, such as the -1 that
                // indexOf gives for an unknown item, is also mapped to the first activity.
                if (activityIndex < 0) {
                    activityIndex = 0;
                }
                buzz = feed.activities.get(activityIndex);
                buzzId = buzz.id;
                String currentUserId = AppState.currentUser.id;
                // AppState.currentUser must be non-null on this path, or this comparison throws.
                isOwnPost = currentUserId.equals(buzz.user.id);
                isLiked = buzz.isLikedBy(currentUserId);

                init();
            }
        } else if (extras != null && getIntent().hasExtra("target_id")) {
            // Only the id is known here. If the reply arrives with tag 374, updateFeedFromResponse
            // builds feed from it and refreshAfterUpdate runs init.
            buzzId = extras.getString("target_id");
            AppState.getRequestManager().sendRequest(ApiRequests.fetchActivity(buzzId), this);
        }

        // The input is set up on both paths, even before any post is bound, so the user can start
        // typing right away.
        if (commentText != null) {
            AppUtils.configureKeyboard(this, commentText, false);
            commentText.requestFocus();
        }
    }

    /**
     * Runs again after every supportInvalidateOptionsMenu. It reads the header visibility set by
     * loadPostPicture and bindMessageHeader, so those must have run for the items to be correct.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (AppState.currentUser != null && buzz != null && buzz.user != null) {
            View postPictureHeader = findViewById(R.id.post_picture_header_layout);
            View messageHeader = findViewById(R.id.message_header_layout);

            boolean hasPostPicture = postPictureHeader != null && postPictureHeader.getVisibility() == View.VISIBLE;
            boolean hasCaption = messageHeader != null && messageHeader.getVisibility() == View.VISIBLE;

            // Exactly one of like and unlike is shown, following isLiked.
            menu.findItem(R.id.like_post).setVisible(!isLiked);
            menu.findItem(R.id.unlike_post).setVisible(isLiked);

            if (isOwnPost) {
                if (hasCaption) {
                    menu.findItem(R.id.remove_comment).setVisible(true);
                }
                menu.findItem(R.id.edit_post).setVisible(true);
                menu.findItem(R.id.remove_post).setVisible(true);
            } else {
                if (hasCaption || hasPostPicture) {
                    menu.findItem(R.id.report_inappropriate).setVisible(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each item only starts a dialog or a request; the screen itself is updated later from
     * onComplete. The superclass still gets every item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.report_inappropriate:
                showReportPostDialog(buzzId);
                break;
            case R.id.like_post:
                // buzz.id and buzzId hold the same id once buzz is bound; here the bound post must
                // exist, or this throws.
                setLiked(buzz.id, true);
                break;
            case R.id.unlike_post:
                setLiked(buzz.id, false);
                break;
            case R.id.remove_comment:
                confirmRemoveCaptionOrComment(buzzId, null);
                break;
            case R.id.edit_post:
                openEditActivity();
                break;
            case R.id.remove_post:
                confirmRemovePost(buzzId);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds every part of the bound post. Comment list setup comes first so the header view is in
     * the list before the header views are looked up by id.
     */
    void init() {
        setupCommentList();
        bindPostHeader();
        setHeaderClickListener();
        setupLikesLayout();
        setupPinClick();
        setupCommentInput();
        bindMessageHeader();
        
        // Touching the drawer or the comment list hides the keyboard.
        findViewById(R.id.drawer_layout).setOnTouchListener(hideKeyboardListener);
        findViewById(R.id.list_view).setOnTouchListener(hideKeyboardListener);
    }

    /**
     * Returns false so the touch is not consumed and scrolling and item clicks still work.
     */
    private boolean hideKeyboardOnTouch(View view, MotionEvent event) {
        View focused = getCurrentFocus();
        AppUtils.hideKeyboard(CommentActivity.this, focused);
        return false;
    }

    /**
     * Sets up the comment box: at most ten visible lines, the separator filter, and a send button
     * that is enabled only while the text is worth sending.
     */
    void setupCommentInput() {
        commentText.setMaxLines(10);
        commentText.setFilters(new InputFilter[]{CommentActivity::filterMentionInput});
        Button sendButton = findButton(R.id.post_comment);
        // Disabled until onTextChanged finds text to send.
        sendButton.setEnabled(false);

        commentText.addTextChangedListener(new TextWatcher() {
            // Reads the box at click time and routes to an edit of editingComment or to a new
            // comment.
            private void postCommentFromInput() {
                Editable content = commentText.getText();
                if (editingComment != null) {
                    postCommentOrReply(content, editingComment.id);
                } else {
                    postComment(content);
                }
            }

            private void onSendClick(final View view) {
                // Posting is queued on the UI thread so it runs after the click callback has
                // returned.
                runOnUiThread(this::postCommentFromInput);
            }

            // The click listener is attached only once the box has held non-empty text.
            // Reattaching on every change just replaces the same handler.
            @Override
            public void afterTextChanged(Editable editable) {
                String text = commentText.getText().toString();
                if (StringUtils.isNotEmpty(text)) {
                    sendButton.setOnClickListener(this::onSendClick);
                }
            }

            // Mention spans are adjusted from the pending edit before it applies, so the start,
            // count and after values still match the old text. Any edit of non-empty text disables
            // sending until onTextChanged checks the result.
            @Override
            public void beforeTextChanged(CharSequence buffer, int start, int count, int after) {
                AppUtils.updateMentionTags(commentText, mentionedProfiles, start, count, after);

                String text = commentText.getText().toString();
                if (StringUtils.isNotEmpty(text)) {
                    sendButton.setEnabled(false);
                }
            }

            // Enables sending if the text does not start with a space, or if it contains a letter.
            // Example: " " stays disabled, " a" is enabled by the 'a', and "1" is enabled because
            // it does not start with a space. Clearing "a" to "" leaves the button disabled,
            // because beforeTextChanged disabled it and empty text skips this check.
            @Override
            public void onTextChanged(CharSequence buffer, int start, int before, int count) {
                String text = commentText.getText().toString();
                if (StringUtils.isNotEmpty(text)) {
                    try {
                        for (char c : commentText.getText().toString().toCharArray()) {
                            if (!commentText.getText().toString().startsWith(" ") || Character.isLetter(c)) {
                                sendButton.setEnabled(true);
                            }
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        // On an index error the button stays disabled and the exception is logged
                        // instead of thrown.
                        sendButton.setEnabled(false);
                        AppState.logException(ex);
                    }
                }
            }
        });
    }

    // Strips the separator from new input once it would appear three times in a row.
    private static CharSequence filterMentionInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Rebuilds the text as it would read after the edit: the kept prefix, the inserted source,
        // then the kept suffix.
        StringBuilder changed = new StringBuilder();
        changed.append(dest.subSequence(0, dstart));
        changed.append(source);
        changed.append(dest.subSequence(dend, dest.length()));
        String currentText = changed.toString();

        // If the result would hold the separator three times in a row, only the separators in the
        // inserted text are dropped. The rest of the insertion is kept.
        if (currentText.contains(AppUtils.getSeparator() + AppUtils.getSeparator() + AppUtils.getSeparator())) {
            return source.toString().replaceAll(AppUtils.getSeparator(), "");
        }

        // Null tells the input filter framework to accept the insertion unchanged.
        return null;
    }

    /**
     * Builds the comment list under a header view, and scrolls to the newest comment when the
     * layout shrinks.
     */
    void setupCommentList() {
        View comment_header = View.inflate(this, R.layout.comment_header, null);
        ListView listview_comments = findViewById(R.id.list_view);
        // Adding a header makes the list wrap its adapter in a HeaderViewListAdapter, which
        // refreshAfterUpdate unwraps to replace the items.
        listview_comments.addHeaderView(comment_header);
        listview_comments.smoothScrollToPosition(0);
        // addHeaderView with no data makes the header row return null from getItemAtPosition, so
        // onCommentClicked ignores taps on it.
        listview_comments.setOnItemClickListener(this::onCommentClicked);

        // With no activities the list keeps only the header and no adapter is set.
        if (!feed.activities.isEmpty()) {
            ViewHolderAdapter<BuzzData.ActivityComment, CommentViewHolder> adapter = new ViewHolderAdapter<BuzzData.ActivityComment, CommentViewHolder>(this, buzz.comments, R.layout.comment_item) {
                @Override
                public CommentViewHolder createViewHolder(View convertView) {
                    CommentViewHolder viewHolder = new CommentViewHolder();
                    viewHolder.postTime = convertView.findViewById(R.id.post_time);
                    viewHolder.userName = convertView.findViewById(R.id.comment_1_user);
                    viewHolder.message = convertView.findViewById(R.id.comment_1_message);
                    viewHolder.profileView = convertView.findViewById(R.id.profile_view);
                    viewHolder.profilePic = viewHolder.profileView.findViewById(R.id.profile_pic);
                    return viewHolder;
                }

                @Override
                public void bindViewHolder(BuzzData.ActivityComment item, CommentViewHolder viewHolder, int position) {
                    viewHolder.postTime.setText(AppUtils.formatPostTime(new org.joda.time.DateTime(item.postedOn)));
                    viewHolder.userName.setText(item.user.name);
                    viewHolder.message.setText(item.message);
                    AppUtils.applyMessageTags(CommentActivity.this, viewHolder.message, item.messageTags);
                    viewHolder.message.setFocusable(false);

                    // Comment avatars are requested at 24 dp converted to pixels for this display,
                    // with the profile placeholder until they load.
                    int size = AppUtils.dpToPx(24.0F, CommentActivity.this.getResources().getDisplayMetrics());
                    viewHolder.profilePic.loadImage(item.user.imageSizes, R.drawable.content_pic_profile, size);

                    // The avatar and the name both open the commenter's profile.
                    View.OnClickListener listener = CommentActivity.this.makeProfileClickListener(item.user.id);
                    viewHolder.profilePic.setOnClickListener(listener);
                    viewHolder.userName.setOnClickListener(listener);
                }
            };

            listview_comments.setAdapter(adapter);

            View drawerLayout = findViewById(R.id.drawer_layout);
            ViewTreeObserver viewTree = drawerLayout.getViewTreeObserver();
            // The check runs on every global layout pass of the drawer, so the list jumps to its
            // end each time the drawer's height falls well below the root's.
            viewTree.addOnGlobalLayoutListener(() -> scrollToEndOnKeyboard(drawerLayout, listview_comments, adapter));
        }
    }

    /**
     * Makes the likes row open the likes list, tints its icon and shows the current count.
     */
    void setupLikesLayout() {
        View likesLayout = findViewById(R.id.likes_layout);
        likesLayout.setOnClickListener(this::openLikesActivity);

        ImageView chatBubble = findViewById(R.id.comment_likes_icon);
        if (chatBubble != null) {
            Drawable d = AppUtils.tintDrawable(chatBubble.getDrawable(), this, R.color.ic_dark_inactive);
            chatBubble.setImageDrawable(d);
        }

        updateLikesView(likesLayout);
    }

    /**
     * Passes the whole feed and the post's index so the likes screen can find the same activity.
     */
    private void openLikesActivity(View v) {
        Intent intent = new Intent(CommentActivity.this, LikesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("response", feed);
        // indexOf gives -1 if buzz is no longer the same object in feed, and the receiving side
        // then falls back to the first activity.
        bundle.putInt("activityIndex", feed.activities.indexOf(buzz));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Binds the post's author, picture, subtitle and pin image, and finds the pin. This needs
     * buzz.user and at least one entry in buzz.actions.
     */
    void bindPostHeader() {
        RelativeLayout profileView = findViewById(R.id.profile_view);
        DensityImageView profilePic = profileView.findViewById(R.id.profile_pic);

        RelativeLayout imgProfileView = findViewById(R.id.message_profile_view);
        DensityImageView imgProfilePic = imgProfileView.findViewById(R.id.profile_pic);

        DensityImageView pinPic = findViewById(R.id.pin);
        RoundedImageView imgPin = findViewById(R.id.pin_background);
        TextView postTitle = findTextView(R.id.post_title);
        TextView postSubtitle = findTextView(R.id.post_subtitle);

        // The avatar and the title both open the author's profile; the caption-side avatar gets
        // the same listener.
        View.OnClickListener profileClickListener = makeProfileClickListener(buzz.user.id);
        profilePic.setOnClickListener(profileClickListener);
        postTitle.setOnClickListener(profileClickListener);

        int profilePicSize = AppUtils.dpToPx(40.0F, getResources().getDisplayMetrics());
        profilePic.setOnClickListener(profileClickListener);
        profilePic.loadImage(buzz.user.imageSizes, R.drawable.content_pic_profile, profilePicSize);
        imgProfileView.setOnClickListener(profileClickListener);
        imgProfilePic.loadImage(buzz.user.imageSizes, R.drawable.content_pic_profile, profilePicSize);

        // The first action drives the subtitle and the pin image. get(0) throws on an empty list,
        // so a post must have at least one action.
        BuzzData.ActivityAction action = buzz.actions.get(0);
        if (action != null && action.content != null && action.content.imageSizes != null && pinPic != null) {
            int pinSize = AppUtils.dpToPx(48.0F, getResources().getDisplayMetrics());
            pinPic.loadImage(action.content.imageSizes, R.drawable.content_pin, pinSize);
            // When the first action is not a pin, the first later action with content type Pin
            // supplies the pin. If none has one, pin keeps its earlier value, and the background
            // image is loaded only in the pin branch.
            if (!action.content.contentType.equals("Pin")) {
                for (BuzzData.ActivityAction act : buzz.actions) {
                    if (act.content.contentType.equals("Pin")) {
                        pin = AppState.getPin(act.content.id);
                        break;
                    }
                }
            } else {
                pin = AppState.getPin(action.content.id);
                if (pin != null && pin.headlinePhoto != null && pin.headlinePhoto.photoSizes != null && imgPin != null) {
                    imgPin.loadPhotoSizes(pin.headlinePhoto.photoSizes, R.drawable.empty, pinSize);
                }
            }
        }

        // This sets the picture header's visibility, which the menus read to decide whether
        // reporting is offered.
        loadPostPicture(buzz.photoSizes);

        postTitle.setText(buzz.user.name);
        postSubtitle.setText(AppUtils.describeAction(action));
        ImageView imgPinContent = findImageView(R.id.pin);
        // The same pin view is loaded again through Picasso, sized by the view's layout width.
        // When getPinDensityUrl returns null, the earlier loadImage result stays.
        if (action != null && action.content != null && action.content.imageSizes != null
                && action.content.imageSizes.size() > 0 && imgPinContent != null) {
            int pinContentSize = imgPinContent.getLayoutParams().width;
            String closestPinURL = ImageSize.getPinDensityUrl(action.content.imageSizes, pinContentSize);
            if (closestPinURL != null) {
                Picasso.get().load(closestPinURL).into(imgPinContent);
            }
        }
    }

    void setHeaderClickListener() {
        RelativeLayout header = findViewById(R.id.header_layout);
        header.setOnClickListener(this::showHeaderMenu);
    }

    /**
     * Builds the options for a tap on the post header. The author gets edit (only when a pin is
     * known) and remove; others get report, and only when there is a picture or caption to report.
     */
    private void showHeaderMenu(View v) {
        boolean isSelf = AppState.currentUser.id.equals(buzz.user.id);

        ArrayList<String> options = new ArrayList<>();
        if (isSelf) {
            if (pin != null) {
                options.add(getString(R.string.edit_post));
            }
            options.add(getString(R.string.remove_post));
        } else {
            View postPictureHeader = findViewById(R.id.post_picture_header_layout);
            View messageHeader = findViewById(R.id.message_header_layout);

            boolean hasPostPicture = postPictureHeader != null && postPictureHeader.getVisibility() == View.VISIBLE;
            boolean hasCaption = messageHeader != null && messageHeader.getVisibility() == View.VISIBLE;

            if (hasPostPicture || hasCaption) {
                options.add(getString(R.string.report_inappropriate));
            }
        }

        // The label is chosen from isLiked, and onDialogItemSelected toggles whichever of the two
        // is picked.
        options.add(getString(isLiked ? R.string.unlike : R.string.like));

        showOptionsDialog(options);
    }

    /**
     * Posts a new comment, never an edit.
     */
    void postComment(Spannable text) {
        postCommentOrReply(text, null);
    }

    /**
     * Sends the text as a new comment, or as an edit of commentId. Empty text does nothing, and a
     * signed-in user without credentials only gets a message.
     */
    void postCommentOrReply(Spannable text, final String commentId) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // A null current user is not stopped here and goes on to send.
        if (AppState.currentUser != null && !AppState.currentUser.isCredentialed) {
            DialogUtils.buildMessageDialog(CommentActivity.this, CommentActivity.this.getString(R.string.you_must_be_logged_in_comment)).show();
            return;
        }

        // Tags are taken before the box is cleared, because clearing runs the text watcher, which
        // passes that edit to updateMentionTags.
        ArrayList<MessageTag> messageTags = AppUtils.extractMessageTags(text, mentionedProfiles);

        if (commentText != null) {
            commentText.setText("");
        }

        // A non-null commentId edits that existing comment. Null adds a new comment.
        if (commentId != null) {
            AppState.getRequestManager().sendRequest(ApiRequests.editComment(buzzId, commentId, text.toString(), messageTags), this);
        } else {
            AppState.getRequestManager().sendRequest(ApiRequests.addComment(buzzId, text.toString(), messageTags), this);
        }
    }

    /**
     * Handles each reply by tag. Most tags merge the returned activity into feed, and UI work goes
     * through runOnUiThread because the caller's thread is not assumed. The superclass always sees
     * the reply afterwards.
     */
    @Override
    public void onComplete(int tag, String response) {
        switch (tag) {
            case 374:
            case 800:
                updateFeedFromResponse(response, tag, false);
                break;

            // Tags 888 and 26 fall through on purpose: after the removed toast they also clear the
            // box and merge the reply, like 777.
            case 888:
            case 26:
                runOnUiThread(this::showCommentRemovedToast);
            case 777:
                runOnUiThread(this::clearCommentAndHideKeyboard);
                updateFeedFromResponse(response, tag, false);
                break;

            case 22:
            case 24:
                runOnUiThread(this::showReportResponseToast);
                break;

            // Leaves edit mode, so the next send posts a new comment, and restores the send label
            // that startEditComment changed.
            case 778:
                updateFeedFromResponse(response, tag, false);
                editingComment = null;
                runOnUiThread(this::resetCommentInput);
                break;

            // Drops the post from feed and finishes with the updated feed; the headers are not
            // rebound.
            case 27:
                updateFeedFromResponse(response, tag, true);
                runOnUiThread(this::showPostRemovedToast);
                returnToFeed();
                break;

            default:
                break;
        }
        super.onComplete(tag, response);
    }

    private void clearCommentAndHideKeyboard() {
        commentText.setText("");
        AppUtils.hideKeyboard(CommentActivity.this, getCurrentFocus());
    }

    private void showReportResponseToast() {
        String reportToast = getString(R.string.report_inappropriate_response)
                .replace("APP_NAME", getString(R.string.app_name));
        Toast.makeText(CommentActivity.this, reportToast, Toast.LENGTH_SHORT).show();
    }

    private void showCommentRemovedToast() {
        Toast.makeText(CommentActivity.this, R.string.removed, Toast.LENGTH_SHORT).show();
    }

    private void showPostRemovedToast() {
        Toast.makeText(CommentActivity.this, R.string.removed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the box, hides the keyboard and sets the send label back from edit to post.
     */
    private void resetCommentInput() {
        commentText.setText("");
        AppUtils.hideKeyboard(CommentActivity.this, commentText);
        Button sendButton = findButton(R.id.post_comment);
        sendButton.setText(getString(R.string.post));
    }

    /**
     * Applies a merged reply to the views. Tag 374 rebinds the whole screen; other tags keep the
     * existing adapter and refresh the comments, likes and headers.
     */
    private void refreshAfterUpdate(int tag, boolean returnToFeed) {
        if (tag == 374) {
            isOwnPost = AppState.currentUser.id.equals(buzz.user.id);
            isLiked = buzz.isLikedBy(AppState.currentUser.id);
            init();
        } else {
            ListView listView = findViewById(R.id.list_view);
            if (listView != null) {
                // The list adapter is the header wrapper added in setupCommentList, so the comment
                // adapter is its wrapped adapter. If no adapter was ever set, getAdapter returns
                // null and this throws.
                @SuppressWarnings("unchecked")
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                ViewHolderAdapter<BuzzData.ActivityComment, CommentViewHolder> adapter = (ViewHolderAdapter<BuzzData.ActivityComment, CommentViewHolder>) headerAdapter.getWrappedAdapter();
                if (adapter != null) {
                    adapter.setItems(buzz.comments);
                }

                // Tag 800 only changes the like count. Any other tag jumps to the last row;
                // getCount includes the header, so with 3 comments it selects row 3.
                if (tag == 800) {
                    updateLikesView(findViewById(R.id.likes_layout));
                } else {
                    listView.setSelection(listView.getCount() - 1);
                }

                // When the post is being removed the headers are left alone, since the screen is
                // about to finish.
                if (!returnToFeed) {
                    refreshHeaders();
                }

                TextView postTime = findTextView(R.id.post_time);
                postTime.setText(AppUtils.formatPostTime(new org.joda.time.DateTime(buzz.created)));
            }
        }
        // Makes onPrepareOptionsMenu run again with the new isLiked and header visibility.
        supportInvalidateOptionsMenu();
    }

    /**
     * Returns the feed with the original position and pageIndex as an OK result and closes the
     * screen.
     */
    public void returnToFeed() {
        Intent intent = new Intent(this, FeedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("updated_user_feed", feed);
        bundle.putInt("position", position);
        bundle.putInt("pageIndex", pageIndex);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Back goes through returnToFeed so the caller always gets the changed feed; the default back
     * handling is not called.
     */
    @Override
    public void onBackPressed() {
        returnToFeed();
    }

    /**
     * Holds a comment row's views, found once per row view by createViewHolder.
     */
    class CommentViewHolder {
        public TextView postTime;
        public TextView userName;
        public DensityImageView profilePic;
        public TextView message;
        public RelativeLayout profileView;
    }

    /**
     * Only the editor started by openEditActivity uses request code 111, and its reply is merged
     * only for result code 194 with a feed_response extra. data must be non-null when those codes
     * match.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111 && resultCode == 194) {
            if (data.hasExtra("feed_response")) {
                updateFeedFromResponse(data.getStringExtra("feed_response"), requestCode, false);
            }
        }
    }

    /**
     * Parses a reply and merges its first activity into feed by id, either replacing it or
     * removing it. An empty or unparsable reply changes nothing and refreshes nothing.
     */
    private void updateFeedFromResponse(String response, int tag, boolean removePost) {
        FeedResponse feedRep = AppUtils.fromJson(FeedResponse.class, response, false);
        if (feedRep != null && feedRep.response != null && feedRep.response.activities != null && !feedRep.response.activities.isEmpty()) {
            // On the target_id path feed is null, so the reply's own list becomes feed and the
            // loop then finds buzz at index 0.
            if (feed == null) {
                feed = new UserFeed();
                feed.activities = feedRep.response.activities;
            }
            // Example: feed ids [a, b, c] and a reply whose first activity is b. Index 1 is
            // replaced by the new b, or removed to leave [a, c]. An id not in feed still replaces
            // buzz, but feed is left unchanged.
            buzz = feedRep.response.activities.get(0);
            for (int i = 0; i < feed.activities.size(); i++) {
                BuzzData currentBuzz = feed.activities.get(i);
                if (buzz.id.equals(currentBuzz.id)) {
                    if (removePost) {
                        feed.activities.remove(i);
                    } else {
                        feed.activities.set(i, buzz);
                    }
                    break;
                }
            }
        } else {
            return;
        }
        // The refresh is posted to the UI thread, so it runs after buzz and feed are already
        // updated here.
        runOnUiThread(() -> refreshAfterUpdate(tag, removePost));
    }

    /**
     * Each listener captures one user id, so rows can share the same profile handler.
     */
    private View.OnClickListener makeProfileClickListener(final String userId) {
        return v -> openProfile(userId, v);
    }

    private void openProfile(String userId, View v) {
        Intent intent = new Intent(CommentActivity.this, ProfileActivity.class);
        Profile profile = new Profile(userId, getString(R.string.profile), -1);
        intent.putExtra("profile_key", profile);
        startActivity(intent);
    }

    private AlertDialog showOptionsDialog(ArrayList<String> options) {
        return showActionDialog(options, null, null);
    }

    /**
     * Shows the options as a list dialog. commentItem and userName are null for post-level menus,
     * and that null tells onDialogItemSelected to act on the post.
     */
    private AlertDialog showActionDialog(ArrayList<String> options, BuzzData.ActivityComment commentItem, String userName) {
        ListAdapter dialogAdapter = new ArrayAdapter<>(CommentActivity.this, android.R.layout.select_dialog_item, android.R.id.text1, options);

        AlertDialog.Builder builder = new AlertDialog.Builder(CommentActivity.this);
        builder.setAdapter(dialogAdapter, (dialogInterface, which) -> onDialogItemSelected(dialogAdapter, commentItem, userName, dialogInterface, which));
        return builder.show();
    }

    /**
     * Matches the picked option by its localized text. Each label must therefore differ from the
     * others, and the menus must add exactly these strings.
     */
    private void onDialogItemSelected(ListAdapter listAdapter, BuzzData.ActivityComment commentItem, String userName, DialogInterface dialogInterface, int position) {
        Object item = listAdapter.getItem(position);
        if (item == null) {
            return;
        }
        // The post, photo and caption edit options all open the same editor.
        if (item.equals(getString(R.string.edit_post))) {
            openEditActivity();
        } else if (item.equals(getString(R.string.edit_photo))) {
            openEditActivity();
        } else if (item.equals(getString(R.string.edit_caption))) {
            openEditActivity();
        } else if (item.equals(getString(R.string.remove_post))) {
            confirmRemovePost(buzzId);
        } else if (item.equals(getString(R.string.like)) || item.equals(getString(R.string.unlike))) {
            // Both labels toggle the current state, so the action does not depend on which label
            // was shown.
            setLiked(buzzId, !isLiked);
        } else if (item.equals(getString(R.string.edit_caption))) {
            openEditActivity();
        } else if (item.equals(getString(R.string.remove_caption))) {
            confirmRemoveCaptionOrComment(buzzId, null);
        } else if (item.equals(getString(R.string.remove_photo))) {
            confirmRemovePhoto(buzzId);
        } else if (item.equals(getString(R.string.report_inappropriate))) {
            // The same report option reports the comment when the menu came from a row, and
            // otherwise reports the post.
            if (commentItem == null) {
                showReportPostDialog(buzzId);
            } else {
                showReportCommentDialog(buzzId, commentItem.id, userName);
            }
        } else if (commentItem != null) {
            // Comment edit and remove are honored only for menus opened from a row.
            if (item.equals(getString(R.string.remove_comment))) {
                confirmRemoveCaptionOrComment(buzzId, commentItem.id);
            } else if (item.equals(getString(R.string.edit_comment))) {
                startEditComment(commentItem);
            }
        }
        // A picked option always closes the dialog; only a null item returns early and leaves it
        // open.
        dialogInterface.dismiss();
    }

    /**
     * Opens a row's options. The header row gives a null item and is skipped; a real row is cast
     * to a comment.
     */
    private void onCommentClicked(AdapterView adapterView, View view, int position, long id) {
        Object item = adapterView.getItemAtPosition(position);
        if (item != null) {
            BuzzData.ActivityComment commentItem = (BuzzData.ActivityComment) item;
            UserMicro user = commentItem.user;

            boolean isCommentByMe = user.id.equals(AppState.currentUser.id);
            boolean isPostByMe = buzz.user.id.equals(AppState.currentUser.id);

            showCommentMenu(commentItem, user.name, isCommentByMe, isPostByMe, view);
        }
    }

    /**
     * Scrolls to the end when the root view is more than 100 pixels taller than the drawer layout.
     * Example: root 1920 and drawer 1100 give 820, so the list scrolls. adapter.getCount() equals
     * the last row index, because the header sits at 0.
     */
    private static void scrollToEndOnKeyboard(View parentView, final ListView listView, ViewHolderAdapter<BuzzData.ActivityComment, CommentViewHolder> adapter) {
        int heightDiff = parentView.getRootView().getHeight() - parentView.getHeight();
        if (heightDiff > 100) {
            listView.smoothScrollToPosition(adapter.getCount());
        }
    }

    /**
     * Shows the like count, or hides the row when there are no likes. Example: 1 gives "1 LIKE", 3
     * gives "3 LIKES" and 0 hides it.
     */
    private void updateLikesView(View likesLayout) {
        if (likesLayout != null) {
            int likeCount = buzz.liked.size();

            if (likeCount > 0) {
                likesLayout.setVisibility(View.VISIBLE);
                String likesText = likeCount > 1 ? likeCount + " LIKES" : likeCount + " LIKE";
                TextView likesTextView = findTextView(R.id.likes_text);
                if (likesTextView != null) {
                    likesTextView.setText(likesText);
                }
            } else {
                likesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the post picture in a square header as wide as the screen, or hides the header when
     * there are no sizes. A missing header view skips all of this.
     */
    private void loadPostPicture(ArrayList<ImageSize> imageSizes) {
        ColorProgressBar progressLoading = findViewById(R.id.post_picture_progress);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        View postPictureHeaderLayout = findViewById(R.id.post_picture_header_layout);
        ImageView postPicture = findImageView(R.id.post_picture);

        if (imageSizes != null && !imageSizes.isEmpty()) {
            if (postPictureHeaderLayout != null) {
                postPictureHeaderLayout.setVisibility(View.VISIBLE);
                postPictureHeaderLayout.setOnClickListener(this::showPhotoMenu);

                // Example: a 1080-pixel-wide screen sets the header height to 1080 and asks
                // Picasso for a 1080×1080 image, using the size URL that getDensityUrl picks for
                // 1080.
                int imgSize = metrics.widthPixels;
                ViewGroup.LayoutParams layoutParams = postPictureHeaderLayout.getLayoutParams();

                if (layoutParams != null) {
                    layoutParams.height = metrics.widthPixels;
                    String closestImageURL = ImageSize.getDensityUrl(imageSizes, imgSize);
                    // The spinner appears only when a URL and the progress view both exist. It is
                    // hidden again on success and on failure, and failure leaves the gray
                    // placeholder.
                    if (StringUtils.isNotEmpty(closestImageURL) && progressLoading != null) {
                        progressLoading.setVisibility(View.VISIBLE);
                        Picasso.get().load(closestImageURL).resize(imgSize, imgSize).placeholder(R.color.gray_light).into(postPicture
                                , new Callback() {
                            @Override
                            public void onSuccess() {
                                progressLoading.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                progressLoading.setVisibility(View.INVISIBLE);
                                postPicture.setImageResource(R.color.gray_light);
                            }
                        });
                    }
                }
            }
        } else if (postPictureHeaderLayout != null) {
            postPictureHeaderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the caption header with tagged text, author and time, and wires its taps; a visible
     * caption is also what enables the caption-related menu items.
     */
    void bindMessageHeader() {
        View messageHeader = findViewById(R.id.message_header_layout);

        // A post with no caption hides the caption header.
        if (TextUtils.isEmpty(buzz.message)) {
            messageHeader.setVisibility(View.GONE);
            return;
        }
        messageHeader.setVisibility(View.VISIBLE);

        TextView messageText = findTextView(R.id.message_text);
        TextView messageUser = findTextView(R.id.message_user);
        TextView postTime = findTextView(R.id.post_time);

        messageText.setText(buzz.message);
        AppUtils.applyMessageTags(this, messageText, buzz.messageTags);
        messageUser.setText(buzz.user.name);

        // The post time comes from buzz.created; comment rows use their own postedOn.
        postTime.setText(AppUtils.formatPostTime(new org.joda.time.DateTime(buzz.created)));

        RelativeLayout headerLayout = findViewById(R.id.header_layout);
        headerLayout.setVisibility(View.VISIBLE);

        // Tapping the caption header or the caption text opens the caption menu. The author's name
        // opens their profile instead.
        View.OnClickListener captionClickListener = this::showCaptionMenu;
        messageHeader.setOnClickListener(captionClickListener);
        messageText.setOnClickListener(captionClickListener);
        messageUser.setOnClickListener(makeProfileClickListener(buzz.user.id));
    }

    /**
     * The author may edit or remove the caption; everyone else may report it, and like or unlike
     * the post.
     */
    private void showCaptionMenu(View v) {
        ArrayList<String> options = new ArrayList<>();
        if (isOwnPost) {
            options.add(getString(R.string.edit_caption));
            options.add(getString(R.string.remove_caption));
        } else {
            options.add(getString(R.string.report_inappropriate));
            options.add(getString(isLiked ? R.string.unlike : R.string.like));
        }
        showOptionsDialog(options);
    }

    /**
     * Same choice as the caption menu, but for the photo: the author gets edit and remove photo.
     */
    private void showPhotoMenu(View view) {
        ArrayList<String> options = new ArrayList<>();
        if (isOwnPost) {
            options.add(getString(R.string.edit_photo));
            options.add(getString(R.string.remove_photo));
        } else {
            options.add(getString(R.string.report_inappropriate));
            options.add(getString(isLiked ? R.string.unlike : R.string.like));
        }

        AlertDialog dialog = showOptionsDialog(options);
        // When the dialog closes, the caption header's activated state is cleared.
        dialog.setOnDismissListener(this::onCaptionMenuDismissed);
    }

    private void onCaptionMenuDismissed(DialogInterface dialog) {
        View headerLayout = findViewById(R.id.message_header_layout);
        if (headerLayout != null) {
            headerLayout.setActivated(false);
        }
    }

    void setupPinClick() {
        DensityImageView pinPic = findViewById(R.id.pin);
        pinPic.setOnClickListener(this::openPinDetail);
    }

    /**
     * Opens the detail for the first action's content. A pin opens the pin screen only when pin
     * was found; any other content type opens the trophy view with the content id as badge id.
     */
    private void openPinDetail(View v) {
        Intent intent = null;
        BuzzData.ActivityAction action = buzz.actions.get(0);

        if (action == null || action.content == null) {
            return;
        }

        // Nothing opens without a content id or without loaded user data.
        if (TextUtils.isEmpty(action.content.id) || AppState.userData == null) {
            return;
        }

        if (action.content.contentType.equals("Pin")) {
            if (pin != null) {
                intent = new Intent(this, PinDetailActivity.class);
                intent.putExtra("pinData", pin);
            }
        } else {
            intent = new Intent(this, TrophyCaseFullViewActivity.class);
            intent.putExtra("is_own_content", isOwnPost);
            intent.putExtra("badgeID", action.content.id);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Sets the like state before the reply arrives. The string "true" or "false" is sent, and the
     * menu updates when the reply is merged.
     */
    void setLiked(String buzzId, boolean state) {
        isLiked = state;
        AppState.getRequestManager().sendRequest(ApiRequests.setLike(0, buzzId, Boolean.toString(state)), this);
    }

    /**
     * Rebinds the caption, subtitle and picture after a merge. buzz.photoSizes must be non-null
     * here, unlike in loadPostPicture.
     */
    void refreshHeaders() {
        if (buzz == null) {
            return;
        }
        bindMessageHeader();
        if (!buzz.actions.isEmpty()) {
            findTextView(R.id.post_subtitle).setText(AppUtils.describeAction(buzz.actions.get(0)));
        }
        if (buzz.photoSizes.isEmpty()) {
            View postPictureHeaderLayout = findViewById(R.id.post_picture_header_layout);
            if (postPictureHeaderLayout != null) {
                postPictureHeaderLayout.setVisibility(View.GONE);
            }
        } else {
            loadPostPicture(buzz.photoSizes);
        }
    }

    /**
     * Opens the post editor with the post and its pin; its result comes back to onActivityResult
     * under request code 111.
     */
    void openEditActivity() {
        Intent intent = new Intent(this, ShareBuzzActivity.class);
        intent.putExtra("buzz_data", buzz);
        intent.putExtra("pin", pin);
        startActivityForResult(intent, 111);
    }

    /**
     * Enters edit mode: the comment's text, with its mentions rebuilt into mentionedProfiles,
     * fills the box, and the send button reads edit. The cursor is placed at the stored message's
     * length.
     */
    void startEditComment(BuzzData.ActivityComment commentItem) {
        editingComment = commentItem;
        CharSequence message = AppUtils.buildTaggedMessage(this, commentItem.message, commentItem.messageTags, mentionedProfiles);
        commentText.setText(message);
        commentText.setSelection(commentItem.message.length());
        commentText.requestFocus();

        Button sendButton = findButton(R.id.post_comment);
        sendButton.setText(getString(R.string.edit));

        AppUtils.configureKeyboard(this, commentText, true);
    }

    /**
     * Reports one comment after confirmation; the title names the commenter when a name is given.
     */
    void showReportCommentDialog(final String postId, final String commentID, String userName) {
        AlertDialog dialog = buildReportDialog(userName, (dialogInterface, which)
                -> confirmReportComment(postId, commentID, dialogInterface, which));
        dialog.show();
    }

    private void confirmReportComment(final String postId, final String commentID, DialogInterface dialogInterface, int which) {
        AppState.getRequestManager().sendRequest(ApiRequests.reportInappropriate(postId, commentID), CommentActivity.this);
    }

    /**
     * Reports the post, naming its author in the title.
     */
    void showReportPostDialog(String buzzId) {
        DialogInterface.OnClickListener listener = (dialogInterface, which)
                -> confirmReportPost(buzzId, dialogInterface, which);
        AlertDialog dialog = buildReportDialog(buzz.user.name, listener);
        dialog.show();
    }

    private void confirmReportPost(String buzzId, DialogInterface dialogInterface, int which) {
        AppState.getRequestManager().sendRequest(ApiRequests.reportInappropriate(buzzId, null), CommentActivity.this);
    }

    /**
     * An empty or null name falls back to the generic title instead of a title with a blank name
     * in it.
     */
    private AlertDialog buildReportDialog(String userName, DialogInterface.OnClickListener listener) {
        String titleText = TextUtils.isEmpty(userName)
                ? getString(R.string.report_inappropriate_title)
                : getString(R.string.report_inappropriate_title_with_source, userName);

        return DialogUtils.buildDialog(titleText, getString(R.string.report_inappropriate_message),
                getString(R.string.report_item),
                getString(R.string.cancel),
                CommentActivity.this, listener, null);
    }

    /**
     * A null commentId targets the post's caption, both in the confirmation text and in the
     * request.
     */
    void confirmRemoveCaptionOrComment(final String postId, final String commentId) {
        int msgResId = commentId != null ? R.string.confirm_remove_comment : R.string.confirm_remove_caption;

        AlertDialog.OnClickListener onDialogClick = (dialogInterface, which)
                -> confirmRemoveComment(postId, commentId, dialogInterface, which);

        AlertDialog dialog = DialogUtils.buildDialog(getString(R.string.are_you_sure_title),
                getString(msgResId),
                getString(R.string.dialog_yes),
                getString(R.string.dialog_no),
                CommentActivity.this, onDialogClick, null);
        dialog.show();
    }

    /**
     * Sends the removal, closes the dialog and shows a progress indicator while the reply is
     * pending.
     */
    private void confirmRemoveComment(String postId, String commentId, DialogInterface dialogInterface, int which) {
        AppState.getRequestManager().sendRequest(ApiRequests.removeCaptionOrComment(postId, commentId), CommentActivity.this);
        dialogInterface.dismiss();
        DialogUtils.showProgress(R.string.loading, CommentActivity.this);
    }

    /**
     * Asks before removing the whole post; a confirmed removal ends in the tag 27 path, which
     * returns to the feed.
     */
    void confirmRemovePost(String postId) {
        AlertDialog.OnClickListener onDialogClick = (dialogInterface, which)
                -> confirmRemovePostAction(postId, dialogInterface, which);

        AlertDialog dialog = DialogUtils.buildDialog(
                getString(R.string.are_you_sure_title),
                getString(R.string.confirm_remove_post),
                getString(R.string.dialog_yes),
                getString(R.string.dialog_no),
                CommentActivity.this, onDialogClick, null);
        dialog.show();
    }

    /**
     * Same order as the other removals: send, dismiss, then show progress.
     */
    private void confirmRemovePostAction(String postId, DialogInterface dialogInterface, int which) {
        AppState.getRequestManager().sendRequest(ApiRequests.removePost(postId), CommentActivity.this);
        dialogInterface.dismiss();
        DialogUtils.showProgress(R.string.loading, CommentActivity.this);
    }

    /**
     * Asks before removing only the post's photo.
     */
    void confirmRemovePhoto(String postId) {
        AlertDialog.OnClickListener onDialogClick = (dialogInterface, which)
                -> confirmRemovePhotoAction(postId, dialogInterface, which);

        AlertDialog dialog = DialogUtils.buildDialog(getString(R.string.are_you_sure_title),
                getString(R.string.confirm_remove_photo),
                getString(R.string.dialog_yes),
                getString(R.string.dialog_no),
                CommentActivity.this, onDialogClick, null);
        dialog.show();
    }

    private void confirmRemovePhotoAction(String postId, DialogInterface dialogInterface, int which) {
        AppState.getRequestManager().sendRequest(ApiRequests.removePhoto(postId), CommentActivity.this);
        dialogInterface.dismiss();
        DialogUtils.showProgress(R.string.loading, CommentActivity.this);
    }

    /**
     * The commenter may edit or remove their own comment; anyone else may only report it. The row
     * stays activated while the dialog is open.
     */
    void showCommentMenu(final BuzzData.ActivityComment commentItem, String userName, boolean isCommentByMe, boolean isPostByMe, View view) {
        ArrayList<String> options = new ArrayList<>();
        if (!isCommentByMe) {
            options.add(getString(R.string.report_inappropriate));
        } else {
            options.add(getString(R.string.edit_comment));
            options.add(getString(R.string.remove_comment));
        }
        view.setActivated(true);
        AlertDialog dialog = showActionDialog(options, commentItem, userName);
        dialog.setOnDismissListener(dialogInterface -> deactivateView(view, dialogInterface));
    }

    /**
     * Clears the row's activated state once its dialog is dismissed, whatever option was picked.
     */
    private static void deactivateView(View v, DialogInterface dialog) {
        v.setActivated(false);
    }
}
