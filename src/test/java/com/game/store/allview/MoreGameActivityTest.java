/*
 * Tests the more-games screen under Robolectric with no store server running. The open helper
 * builds and sets up the activity, then waitForLoading pumps the main looper until loading has
 * finished. writeLocalStore puts a game list into the store directory before the screen opens, so
 * the screen shows those entries; without it, the first run unpacks the bundled store. The grid
 * helpers read views straight from the grid's adapter. StoreSyncTest and MoreGameExample reuse
 * these static helpers.
 */
package com.game.store.allview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.game.store.res.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The screen's jobs with the store server out of reach. */
@RunWith(RobolectricTestRunner.class)
public class MoreGameActivityTest {

	/** Runs the main looper until the load task has ended and the overlay is gone. */
	static MoreGameActivity waitForLoading(MoreGameActivity activity) throws InterruptedException {
		// The loop checks both the loading flag and the overlay's visibility, so it keeps going
		// until the task has ended and the overlay is hidden.
		View overlay = activity.findViewById(R.id.main_Longing);
		// The 30-second cap stops a load that never ends from hanging the run; the method then
		// returns anyway and the test's asserts fail instead.
		long deadline = System.currentTimeMillis() + 30000;
		while ((activity.isLoading || overlay.getVisibility() == View.VISIBLE)
				&& System.currentTimeMillis() < deadline) {
			// idle runs the tasks posted to the main looper, such as the load's result handling;
			// the short sleep gives the background work time to move on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return activity;
	}

	static MoreGameActivity open() throws InterruptedException {
		// setup takes the activity through create, start and resume before the wait begins.
		return waitForLoading(Robolectric.buildActivity(MoreGameActivity.class).setup().get());
	}

	static File storeFile(String name) {
		return new File(StoreConfig.getStoreDirectory(RuntimeEnvironment.getApplication()), name);
	}

	/** Writes a local ArcadeGame.xml with an entry for each {title, package, newFlag}. */
	static void writeLocalStore(String[]... games) throws IOException {
		// An empty name resolves to the store directory itself, so this creates that directory
		// before the file is written.
		storeFile("").mkdirs();
		try (Writer out = new FileWriter(storeFile("ArcadeGame.xml"))) {
			out.write("<ArcadeGames>");
			for (int i = 0; i < games.length; i++) {
				// Ids count from 1 and icon names from g0.png; the icon files themselves are never
				// written. For example, {"New One", "com.example.one", "1"} at index 0 becomes id
				// 1, Gname New One, Iconname g0.png, NewFlag 1. Values go in unescaped, so they
				// must not contain XML markup characters.
				out.write("<ArcadeGame id=\"" + (i + 1) + "\"><Gname>" + games[i][0] + "</Gname><Iconname>g" + i
						+ ".png</Iconname><Pgname>" + games[i][1] + "</Pgname><Devname>Dev</Devname><NewFlag>"
						+ games[i][2] + "</NewFlag></ArcadeGame>");
			}
			out.write("</ArcadeGames>");
		}
	}

	static GridView grid(MoreGameActivity activity) {
		return activity.findViewById(R.id.gv_moregame);
	}

	static View item(MoreGameActivity activity, int position) {
		// Passing no view to reuse makes the adapter build a fresh item each time, so reading one
		// position never depends on a recycled view.
		return grid(activity).getAdapter().getView(position, null, grid(activity));
	}

	static List<String> titles(MoreGameActivity activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid(activity).getAdapter().getCount(); i++) {
			titles.add(((TextView) item(activity, i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void openingTheScreenHidesTheLoadingOverlayOnceLoaded() throws Exception {
		MoreGameActivity activity = open();

		assertFalse(activity.isLoading);
		// Both the overlay and its loading image must end up gone, not just one of them.
		assertEquals(View.GONE, activity.findViewById(R.id.main_Longing).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loging_img).getVisibility());
	}

	@Test
	public void firstRunUnpacksTheBundledStoreAndListsItsGames() throws Exception {
		MoreGameActivity activity = open();

		assertTrue(storeFile("ArcadeGame.xml").exists());
		assertTrue(storeFile("starrunner.png").exists());
		assertTrue(storeFile("newIcon.png").exists());
		// The bundled store lists these three titles in this order, and with games present the
		// refresh text stays hidden.
		assertEquals(List.of("Star Runner", "Block Drop", "Cave Quest"), titles(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.txt_moregame_refresh).getVisibility());
	}

	@Test
	public void gridShowsBadgesByNewFlagAndLeavesOutTheAppItself() throws Exception {
		// The middle entry uses the app's own package name, and it is left out of the expected
		// titles.
		writeLocalStore(new String[] {"New One", "com.example.one", "1"},
				new String[] {"Me", RuntimeEnvironment.getApplication().getPackageName(), "1"},
				new String[] {"Old Two", "com.example.two", "0"});
		MoreGameActivity activity = open();

		assertEquals(List.of("New One", "Old Two"), titles(activity));
		assertEquals(View.VISIBLE, item(activity, 0).findViewById(R.id.img_new).getVisibility());
		assertEquals(View.GONE, item(activity, 1).findViewById(R.id.img_new).getVisibility());
		// Three columns is the portrait count; the next test uses the land qualifier to get five.
		assertEquals(3, grid(activity).getNumColumns());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeGridHasFiveColumns() throws Exception {
		assertEquals(5, grid(open()).getNumColumns());
	}

	@Test
	public void tappingAGameOpensItsMarketPageOrNothingWithoutAMarket() throws Exception {
		MoreGameActivity activity = open();
		// Position 1 is Block Drop, so the market URI is built from its package name.
		grid(activity).performItemClick(null, 1, 0);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.example.blockdrop", started.getDataString());

		// With checkActivities on, an intent that no activity resolves is not started. The null
		// result shows the screen then starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		grid(activity).performItemClick(null, 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyListShowsRefreshTextThatLoadsAgain() throws Exception {
		// With no arguments this writes only the empty root element, so the list has no games.
		writeLocalStore();
		MoreGameActivity activity = open();
		View refresh = activity.findViewById(R.id.txt_moregame_refresh);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals(0, grid(activity).getAdapter().getCount());

		// The file is rewritten before the click so that the new load reads the single game.
		writeLocalStore(new String[] {"Back Again", "com.example.back", "0"});
		refresh.performClick();
		// The refresh starts another load, so the test has to wait again before reading the grid.
		waitForLoading(activity);

		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(List.of("Back Again"), titles(activity));
	}

	@Test
	public void closeButtonFinishesTheScreen() throws Exception {
		MoreGameActivity activity = open();
		activity.findViewById(R.id.btn_close).performClick();

		assertTrue(activity.isFinishing());
	}
}
