package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube Android Player API's player view, a renderer that can't be had here.
 * It draws nothing: an empty developer key fails to initialize; a loaded video starts at once and
 * ends after VIDEO_LENGTH_MILLIS of the main looper's time.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	public static final long VIDEO_LENGTH_MILLIS = 60000;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// The real view checks the key with the YouTube service and calls back later. Here any
		// non-empty key succeeds within this call, with wasRestored false.
		if (TextUtils.isEmpty(developerKey)) {
			listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
			return;
		}
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			private final Handler handler = new Handler(Looper.getMainLooper());
			private PlayerStateChangeListener stateListener = null;

			@Override
			public void loadVideo(String videoId) {
				handler.removeCallbacksAndMessages(null);
				if (stateListener == null) {
					return;
				}
				final PlayerStateChangeListener started = stateListener;
				started.onVideoStarted();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						started.onVideoEnded();
					}
				}, VIDEO_LENGTH_MILLIS);
			}

			@Override
			public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
				stateListener = listener;
			}
		}, false);
	}
}
