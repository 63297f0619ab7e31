package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity, which is not served by any
 * package registry. The real one hosts YouTubePlayerViews; this one is a plain Activity.
 */
public class YouTubeBaseActivity extends Activity {
}
