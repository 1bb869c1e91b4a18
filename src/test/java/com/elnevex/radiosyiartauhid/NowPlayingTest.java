/*
 * Robolectric tests that run against a live station. setTitle changes the station's stream title,
 * and nowPlaying drives the main looper until PlayerActivity marks a fetch as done. The screen is
 * expected to show song then artist, the reverse of the stream's "artist - song". The last two
 * tests call IcyStreamMeta directly.
 */
package com.elnevex.radiosyiartauhid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.elnevex.radiosyiartauhid.info.Info;

import java.io.IOException;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** What is playing now, read from the station of station.sh. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	/** The station that the app listens to: a setting, this machine's by default. */
	static final String STATION = System.getProperty("station.url", "http://127.0.0.1:8000/radio");

	ActivityController<PlayerActivity> controller;

	@Before
	public void pointAtStation() {
		Info.StationURL = STATION;
		// Cleared so that a value left by an earlier test cannot satisfy the metaDataNoti check.
		Info.metaDataNoti = "";
	}

	@After
	public void cancelTimer() {
		// Pausing keeps the repeating fetch from running into the next test.
		if (controller != null)
			controller.pause();
	}

	static void setTitle(String song) throws Exception {
		// inheritIO sends the script's output to the test log; the test fails unless the script
		// exits with 0.
		assertEquals(0, new ProcessBuilder("./station.sh", "title", song).inheritIO().start().waitFor());
	}

	/** Runs the main looper until a fetch has come back with the expected text (any text: null). */
	static String nowPlaying(PlayerActivity player, String expected) throws InterruptedException {
		TextView songTitle = (TextView) player.findViewById(R.id.songTitle);
		// At most 150 rounds of idling plus 100 ms sleeps, about 15 seconds. On timeout it returns
		// whatever is shown and leaves the caller's assertEquals to report the mismatch.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String shown = songTitle.getText().toString();
			// metadataFetched is also required, so the empty text before the first fetch cannot
			// count as an answer when expected is null.
			if (player.metadataFetched && (expected == null || expected.equals(shown)))
				break;
			Thread.sleep(100);
		}
		return songTitle.getText().toString();
	}

	@Test
	public void showsTheStationsTitleAndFollowsItsChangesAfterAReturnToo() throws Exception {
		setTitle("Some Artist - Some Song");
		controller = Robolectric.buildActivity(PlayerActivity.class).setup();
		assertEquals("Some Song - Some Artist", nowPlaying(controller.get(), "Some Song - Some Artist"));
		assertEquals("Some Song - Some Artist", Info.metaDataNoti);

		setTitle("Other Artist - Other Song");
		assertEquals("Other Song - Other Artist", nowPlaying(controller.get(), "Other Song - Other Artist"));

		// Pausing and resuming checks that fetching starts again after the user returns.
		controller.pause().resume();
		setTitle("Third Artist - Third Song");
		assertEquals("Third Song - Third Artist", nowPlaying(controller.get(), "Third Song - Third Artist"));
	}

	@Test
	public void unreachableStationLeavesTheTitleEmpty() throws Exception {
		// An address on port 1 of this machine serves as the unreachable station.
		Info.StationURL = "http://127.0.0.1:1/radio";
		controller = Robolectric.buildActivity(PlayerActivity.class).setup();
		assertEquals("", nowPlaying(controller.get(), null));
	}

	@Test
	public void streamTitleWithoutArtistIsAllTitle() throws Exception {
		setTitle("Station Jingle");
		IcyStreamMeta meta = new IcyStreamMeta(new URL(STATION));
		assertEquals("Station Jingle", meta.getTitle());
		assertEquals("", meta.getArtist());
	}

	@Test
	public void streamWithoutMetadataIsAnIOException() throws Exception {
		try {
			// Resolving the absolute path keeps the station's host and port but asks for a page
			// expected to answer without icy-metaint.
			new IcyStreamMeta(new URL(new URL(STATION), "/status-json.xsl"));
			fail();
		} catch (IOException expected) {
		}
	}
}
