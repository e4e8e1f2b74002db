package com.lanretro.joulebug.activity;

/**
 * The feed screen is not rebuilt here; CommentActivity only names it as the class of the intent
 * it returns as its result.
 */
public class FeedActivity extends BaseActivity {
}
