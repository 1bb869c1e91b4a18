/*
 * Builds PlayerActivity through its full start against the test station, then waits for the first
 * fetch. It draws the window's decor view into an ARGB bitmap, writes it out as a PNG, and prints
 * the station name with the song.
 */
package com.elnevex.radiosyiartauhid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.elnevex.radiosyiartauhid.info.Info;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as Android does, waits for its first now-playing fetch and shows its screen in target/player.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Info.StationURL = NowPlayingTest.STATION;
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		// A null expected value accepts any text, so this returns as soon as the first fetch is
		// done, or after the wait runs out.
		String nowPlaying = NowPlayingTest.nowPlaying(player, null);

		View screen = player.getWindow().getDecorView();
		// setup() has already laid the window out, so its width and height are nonzero, as
		// createBitmap requires.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream png = new FileOutputStream("target/player.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		System.out.println(((TextView) player.findViewById(R.id.radioTitle)).getText() + ": " + nowPlaying);
	}
}
