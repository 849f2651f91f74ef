package com.game.store.allview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.game.store.res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreGameActivityTest {

	/** Runs the main looper until the load task has ended and the overlay is gone. */
	static MoreGameActivity waitForLoading(MoreGameActivity activity) throws InterruptedException {
		View overlay = activity.findViewById(R.id.main_Longing);
		long deadline = System.currentTimeMillis() + 30000;
		while ((activity.isLoading || overlay.getVisibility() == View.VISIBLE)
				&& System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return activity;
	}

	@Test
	public void openingTheScreenHidesTheLoadingOverlayOnceLoaded() throws Exception {
		MoreGameActivity activity = waitForLoading(Robolectric.buildActivity(MoreGameActivity.class).setup().get());

		assertFalse(activity.isLoading);
		assertEquals(View.GONE, activity.findViewById(R.id.main_Longing).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loging_img).getVisibility());
	}
}
