/*
 * Hosts the YouTube player for one video and routes each way out through finishWithPid. onCreate
 * sets the system UI flags and layout, wires the close button and starts player initialization
 * with the developer id. A successful initialization loads the video, and onVideoStarted arms the
 * timers that show the close button and, if set, end playback early. The static pausedListener is
 * the link back to the dialog whose web views paused for playback.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.Resource;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays a promotion video through the YouTube player. Extras: videoId, developerId, pid, uiFlags,
 * showAfter (seconds of playback before the close button shows) and hideAfter (seconds of
 * playback after which the video is hidden and closed; 0 or none: it plays to its end).
 * It finishes with the pid in its result: RESULT_OK when the video ended or was hidden,
 * RESULT_CANCELED when the user closed it or it could not play. The promotion views that paused
 * for it hear onPlaybackFinish with a matching ResultAPI.
 */
public class PromotionVideoActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {

	static PromotionView.PromotionViewRequirementListener pausedListener = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private View closeButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setSystemUiVisibility(getIntent().getIntExtra("uiFlags", 0));
		setContentView(Resource.getLayoutId(this, "promotion_video_main"));

		closeButton = findViewById(Resource.getViewId(this, "iv_close_button"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithPid(RESULT_CANCELED);
			}
		});

		// Without a video id the activity ends at once as canceled, before the player is
		// initialized.
		if (TextUtils.isEmpty(getIntent().getStringExtra("videoId"))) {
			finishWithPid(RESULT_CANCELED);
			return;
		}
		YouTubePlayerView playerView = (YouTubePlayerView) findViewById(Resource.getViewId(this, "vv_youtube"));
		playerView.initialize(getIntent().getStringExtra("developerId"), this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		player.setPlayerStateChangeListener(this);
		player.loadVideo(getIntent().getStringExtra("videoId"));
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		finishWithPid(RESULT_CANCELED);
	}

	@Override
	public void onVideoStarted() {
		// Both timers count from the start of playback, and a showAfter of 0 shows the button on
		// the next main-loop pass.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeButton.setVisibility(View.VISIBLE);
			}
		}, seconds("showAfter") * 1000L);

		int hideAfter = seconds("hideAfter");
		if (hideAfter > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finishWithPid(RESULT_OK);
				}
			}, hideAfter * 1000L);
		}
	}

	@Override
	public void onVideoEnded() {
		finishWithPid(RESULT_OK);
	}

	@Override
	public void onBackPressed() {
		finishWithPid(RESULT_CANCELED);
	}

	/**
	 * Parses a whole-second extra: " 5 " gives 5, "-3" gives 0, and a missing or non-numeric value
	 * throws and gives 0.
	 */
	private int seconds(String extra) {
		try {
			return Math.max(0, Integer.parseInt(getIntent().getStringExtra(extra).trim()));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private void finishWithPid(int resultCode) {
		// Dropping pending timers first keeps a hideAfter timer from finishing a second time after
		// the video already ended or was closed.
		handler.removeCallbacksAndMessages(null);
		setResult(resultCode, new Intent().putExtra("pid", getIntent().getStringExtra("pid")));
		finish();
		if (pausedListener != null) {
			pausedListener.onPlaybackFinish(resultCode == RESULT_OK ? new ResultAPI()
					: new ResultAPI(ResultAPI.Code.CANCELED, "the video was closed or could not play"));
			// Cleared after one call so a later finish can't resume the paused views twice.
			pausedListener = null;
		}
	}
}
