/*
 * Only DEVELOPER_KEY_INVALID exists here; the real enum has many more reasons.
 */
package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's reasons why a player did not initialize.
 */
public enum YouTubeInitializationResult {
	DEVELOPER_KEY_INVALID
}
