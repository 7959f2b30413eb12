/*
 * Drives the about screen under Robolectric and checks its intro video through the state
 * ShadowVideoView records. A tap pauses the video and shows the replay frame, and the frame
 * restarts it. The first Back only pauses the video, and the Home menu item opens the map and
 * finishes the screen.
 */
package com.torvora.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.torvora.android.R;
import com.torvora.android.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private AboutActivity about;

	@Before
	public void setUp() {
		// Called before the screen is built, so the app's host settings already point at the local
		// server.
		TestSupport.server();
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	@Test
	public void theIntroVideoPlaysATapPausesItAndTheReplayFramePlaysItAgain() {
		assertEquals("android.resource://" + about.getPackageName() + "/" + R.raw.introvideomp4, video().getVideoURIString());
		assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
		assertEquals(View.INVISIBLE, replayFrame().getVisibility());

		// A touch sent through the window rather than performClick, so whatever touch handling the
		// video view has is what runs.
		tap(about.findViewById(R.id.videoView));
		assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
		assertEquals(View.VISIBLE, replayFrame().getVisibility());

		replayFrame().performClick();
		assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
		assertEquals(View.INVISIBLE, replayFrame().getVisibility());
	}

	@Test
	public void backPausesAPlayingVideoBeforeItClosesTheScreen() {
		// While the video plays, Back pauses it and leaves the screen open; only the second Back
		// finishes.
		about.onBackPressed();
		assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
		assertEquals(View.VISIBLE, replayFrame().getVisibility());
		assertFalse(about.isFinishing());

		about.onBackPressed();
		assertTrue(about.isFinishing());
	}

	@Test
	public void theMenusHomeOpensTheMap() {
		shadowOf(about).clickMenuItem(R.id.action_home);

		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(CabmaniaMainMapActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(about.isFinishing());
	}

	/** A finger down and up on the middle of the view, given to the window as the screen would. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The view's centre in window coordinates: a view at 0,100 that is 200 wide and 80 high is
		// tapped at 100,140.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		// Stops the test early for a view with no size, whose centre would be only its corner.
		assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event keeps the down time and comes 50 ms later, so the pair reads as one short
		// tap.
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the touch handlers posted to the main looper before any state is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowVideoView video() {
		return shadowOf((VideoView) about.findViewById(R.id.videoView));
	}

	private View replayFrame() {
		return about.findViewById(R.id.rePlayFrame);
	}
}
