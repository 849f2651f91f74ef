/*
 * Checks the screen's store sync against a local HTTPS server that serves a temporary folder,
 * which each test fills through publish. Before each test the server starts and takes over the
 * JVM's HTTPS proxy, and after each test it stops. Tests publish a version record and optionally a
 * store zip, open the screen, and then check the shown titles, the store files and the version
 * saved in shared preferences. Two tests call the extractor and downloader directly.
 */
package com.game.store.allview;

import static com.game.store.allview.MoreGameActivityTest.open;
import static com.game.store.allview.MoreGameActivityTest.storeFile;
import static com.game.store.allview.MoreGameActivityTest.titles;
import static com.game.store.allview.MoreGameActivityTest.writeLocalStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.game.store.stubs.StoreServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store sync against the store server's stand-in, serving a folder that each test fills. */
@RunWith(RobolectricTestRunner.class)
public class StoreSyncTest {

	@Rule
	public TemporaryFolder published = new TemporaryFolder();

	private StoreServer server;

	@Before
	public void startServer() throws IOException {
		// start also points the JVM's HTTPS proxy at this server, so the app's own store URLs
		// reach this folder.
		server = StoreServer.start(published.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void publish(String name, byte[] content) throws IOException {
		// The server maps the request path onto its root, so this file is served at /arcade/
		// followed by its name.
		File file = new File(published.getRoot(), "arcade/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	private void publishVersion(String xml) throws IOException {
		publish("ArcadeGameVersion.xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static String version(int v) {
		// The v attribute carries the number that getVersion returns, as the last test checks with
		// 50; the inner elements are the same for every record.
		return "<ArcadeGameVersion v=\"" + v + "\"><showflag>1</showflag><version>2</version><startflag>1</startflag></ArcadeGameVersion>";
	}

	/** A zip holding each {name, text} pair. */
	private static byte[] zip(String[]... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, and toByteArray is called only
		// after that; before the close the bytes are not a complete zip.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (String[] entry : entries) {
				out.putNextEntry(new ZipEntry(entry[0]));
				out.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] storeZip(String title) throws IOException {
		// Produces one store file holding a single game with the given title and NewFlag 1; the
		// named icon is not included.
		return zip(new String[] {"ArcadeGame.xml", "<ArcadeGames><ArcadeGame id=\"1\"><Gname>" + title
				+ "</Gname><Iconname>a.png</Iconname><Pgname>com.example.server</Pgname><Devname>Dev</Devname>"
				+ "<NewFlag>1</NewFlag></ArcadeGame></ArcadeGames>"});
	}

	private static int savedVersion() {
		// The -1 default means no version has been saved yet.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MORE_GAME_SP_TITLE", Context.MODE_PRIVATE)
				.getInt("MORE_GAME_SP_VERSION", -1);
	}

	@Test
	public void newerServerVersionIsSavedAndItsStoreReplacesTheOldOne() throws Exception {
		writeLocalStore(new String[] {"Local Game", "com.example.local", "0"});
		// old.png is the old store's file; its removal shows the old files are gone after the
		// replacement.
		Files.write(storeFile("old.png").toPath(), new byte[] {1});
		// The screen treats 44 as newer, while 43 in a later test is not.
		publishVersion(version(44));
		publish("moregames.zip", storeZip("Server Game"));

		List<String> shown = titles(open());

		assertEquals(44, savedVersion());
		assertFalse(storeFile("old.png").exists());
		assertEquals(List.of("Server Game"), shown);
	}

	@Test
	public void failedDownloadKeepsTheSavedVersionSoTheNextLoadTriesAgain() throws Exception {
		publishVersion(version(44));
		// No zip is published, so the download gets a 404 and the saved version stays at -1.
		open();
		assertEquals(-1, savedVersion());

		publish("moregames.zip", storeZip("Server Game"));
		// The second open sees 44 still above the saved value, so it tries again and this time
		// succeeds.
		assertEquals(List.of("Server Game"), titles(open()));
		assertEquals(44, savedVersion());
	}

	@Test
	public void serverVersionNotAboveTheSavedOneKeepsTheLocalStore() throws Exception {
		writeLocalStore(new String[] {"Local Game", "com.example.local", "0"});
		// Because 43 does not count as newer, the published zip is ignored and nothing is saved.
		publishVersion(version(43));
		publish("moregames.zip", storeZip("Server Game"));

		assertEquals(List.of("Local Game"), titles(open()));
		assertEquals(-1, savedVersion());
	}

	@Test
	public void unzipSkipsEntriesThatWouldLandOutsideTheStore() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The first entry's name would resolve to the store directory's parent; only the second
		// entry is written.
		GameStoreExtractor.unzipToStore(new ByteArrayInputStream(zip(new String[] {"../outside.txt", "x"},
				new String[] {"inside.txt", "y"})), context);

		assertTrue(storeFile("inside.txt").exists());
		// The check looks in the store directory's parent, where the skipped entry would have
		// landed.
		assertFalse(new File(storeFile("").getParentFile(), "outside.txt").exists());
	}

	@Test
	public void fetchVersionGivesNullWithoutAVersionFileAndTheFirstEntryOtherwise() throws Exception {
		// Nothing is published yet, so the server answers 404 and the result is null.
		assertNull(GameStoreDownloader.fetchVersion(StoreConfig.getVersionUrl()));

		// The two records are wrapped in one root element, and only the first one, version 50, is
		// returned.
		publishVersion("<Versions>" + version(50) + version(60) + "</Versions>");
		assertEquals(50, GameStoreDownloader.fetchVersion(StoreConfig.getVersionUrl()).getVersion());
	}
}
