/*
 * Starts the local store server over a folder and opens the more-games screen with
 * IS_DOWNLOAD_GAMES set. It prints each listed title, marking visible badges as [new], along with
 * whether the refresh text shows and the column count. It then draws the window into a PNG. The
 * finally block stops the server, which also clears the JVM's HTTPS proxy properties and restores
 * the default socket factory.
 */
package com.game.store.allview;

import static com.game.store.allview.MoreGameActivityTest.grid;
import static com.game.store.allview.MoreGameActivityTest.item;
import static com.game.store.allview.MoreGameActivityTest.titles;
import static com.game.store.allview.MoreGameActivityTest.waitForLoading;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.game.store.res.R;
import com.game.store.stubs.StoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host game's part: opens the more-games screen against the store server's stand-in, prints what it
 * shows and saves it as target/moregame.png. Run: mvn -B test -Dtest=MoreGameExample [-Dstore.dir=folder]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGameExample {

	@Test
	public void openMoreGames() throws Exception {
		// The store.dir system property picks the folder; otherwise stubs/store, relative to the
		// working directory, is used.
		StoreServer server = StoreServer.start(new File(System.getProperty("store.dir", "stubs/store")));
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreGameActivity.class);
			intent.putExtra("IS_DOWNLOAD_GAMES", true);
			MoreGameActivity activity = waitForLoading(Robolectric.buildActivity(MoreGameActivity.class, intent).setup().get());

			List<String> titles = titles(activity);
			for (int i = 0; i < titles.size(); i++) {
				boolean badge = item(activity, i).findViewById(R.id.img_new).getVisibility() == View.VISIBLE;
				System.out.println("game: " + titles.get(i) + (badge ? " [new]" : ""));
			}
			System.out.println("refresh text shown: "
					+ (activity.findViewById(R.id.txt_moregame_refresh).getVisibility() == View.VISIBLE));
			System.out.println("columns: " + grid(activity).getNumColumns());

			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; native graphics mode makes drawing
			// produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory, so the target folder must already
			// exist.
			try (OutputStream out = new FileOutputStream("target/moregame.png")) {
				// PNG is lossless, so the quality argument of 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved: target/moregame.png");
		} finally {
			server.stop();
		}
	}
}
