/*
 * Plays a bundled intro video with pause and replay controls. onResume looks up the views, wires
 * the click listeners, loads the raw video resource and starts playback. Tapping the video frame
 * pauses playback and reveals the replay frame, and tapping the replay frame starts playback
 * again. Back first pauses a playing video and finishes the activity only when nothing was
 * playing, and onPause also pauses. The hardware volume keys adjust the music stream through the
 * audio manager that onResume fetches.
 */
package com.torvora.android.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.torvora.android.R;
import com.torvora.android.base.NewBaseActivity;

public class AboutActivity extends NewBaseActivity {

	public static String TAG = "AboutActivity";

	private VideoView videoView;
	private LinearLayout videoFrame;
	private LinearLayout rePlayFrame;

	private AudioManager audioManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// The portrait lock applies only to layouts that contain llNormalScreen; other layout
		// variants keep the default orientation.
		if (findViewById(R.id.llNormalScreen) != null) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The action bar up button and the home menu item both lead to the same place.
		case android.R.id.home:
			startHomeActivity(this);
			break;
		case R.id.action_home:
			startHomeActivity(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		if (!pauseVideo())
			finish();
	}

	/**
	 * Returning true consumes the key; any key other than back and the two volume keys returns
	 * false, so the system handles it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// audioManager is assigned in onResume, so volume handling depends on onResume having
			// run.
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			result = false;
		}
		return result;
	}

	@Override
    public void onResume() {
        super.onResume();
        
        // Views and listeners are looked up again on every resume, and each resume replaces the
        // listeners set by the previous one.
        videoView = (VideoView) findViewById(R.id.videoView);
		videoFrame = (LinearLayout) findViewById(R.id.videoFrame);
		rePlayFrame = (LinearLayout) findViewById(R.id.rePlayFrame);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		findViewById(R.id.rePlayFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startVideo();
			}
		});

		findViewById(R.id.videoFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseVideo();
			}
		});

		try {

			// An android.resource URI addresses the raw video by this package name and its
			// generated resource id.
			String uriPath = "android.resource://" + getPackageName() + "/" + R.raw.introvideomp4;
			videoView.setVideoURI(Uri.parse(uriPath));
			videoView.requestFocus();

			// Completion only reveals the replay frame; the video frame stays visible.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					rePlayFrame.setVisibility(View.VISIBLE);
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.toString());
		}

		// This call sits outside the try, so playback is attempted even if setting the URI failed.
		startVideo();

    }

	private void startVideo() {
		videoFrame.setVisibility(View.VISIBLE);
		// The replay frame is hidden while the video plays; an exception from start is only logged
		// and leaves the frames as set here.
		rePlayFrame.setVisibility(View.INVISIBLE);
		try {
			videoView.start();
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.toString());
		}	}

	private void endAnimation() {
		Animation animFade = AnimationUtils.loadAnimation(this, R.anim.animation_fade_out);

		animFade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				videoFrame.setVisibility(View.VISIBLE);
				rePlayFrame.setVisibility(View.VISIBLE);
			}
		});

		videoFrame.startAnimation(animFade);
	}

	/**
	 * Returns true only when a video was playing and has now been paused. A null view, a video
	 * that is not playing, or any exception gives false, and onBackPressed uses that result to
	 * decide whether to finish.
	 */
	private Boolean pauseVideo() {
		try {
			if (videoView != null && videoView.isPlaying()) {
				videoView.pause();
				rePlayFrame.setVisibility(View.VISIBLE);
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	@Override
    public void onPause() {
        super.onPause();
        pauseVideo();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
