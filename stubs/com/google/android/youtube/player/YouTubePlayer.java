package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's player: the members this project calls.
 */
public interface YouTubePlayer {

	void loadVideo(String videoId);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	/**
	 * The real listener also has loading, loaded, ad-started and error callbacks.
	 */
	interface PlayerStateChangeListener {
		void onVideoStarted();

		void onVideoEnded();
	}
}
