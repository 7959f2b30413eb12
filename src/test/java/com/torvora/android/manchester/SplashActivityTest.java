package com.torvora.android.manchester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torvora.android.TestSupport;
import com.torvora.android.activity.CabmaniaMainMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() {
		TestSupport.server();
	}

	@Test
	public void withNoStoredCustomerTheSplashOpensTheMapWithItsBookingForm() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(CabmaniaMainMapActivity.class.getName(), next.getComponent().getClassName());

		CabmaniaMainMapActivity map = Robolectric.buildActivity(CabmaniaMainMapActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, map.findViewById(R.id.btnGetQuotes).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.tvFrom).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.tvTo).getVisibility());
	}
}
