/*
 * Robolectric tests that build PlayerActivity before each test and pause it afterwards. They drive
 * it with clicks, key events and life-cycle calls, then check views, the MediaPlayer,
 * notifications, dialogs and started intents. ShadowMediaPlayer only prepares sources registered
 * with addMediaInfo, so playableStation must run before Play for playback to start. Private state
 * is read by reflection, and buttons are found by their visible text.
 */
package com.elnevex.radiosyiartauhid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnevex.radiosyiartauhid.info.Info;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The player screen, its buttons and its life cycle, as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	ActivityController<PlayerActivity> controller;
	PlayerActivity player;
	/**
	 * The system AudioManager, used as the reference for the volume bar.
	 */
	AudioManager audio;

	@Before
	public void start() {
		Info.StationURL = NowPlayingTest.STATION;
		controller = Robolectric.buildActivity(PlayerActivity.class).setup();
		player = controller.get();
		audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
	}

	@After
	public void cancelTimer() {
		// Pausing stops the activity's repeating fetch before the next test.
		controller.pause();
	}

	/**
	 * findViewsWithText matches views whose text contains the label, ignoring case, and the first
	 * match is clicked. get(0) throws when nothing matches. Idling afterwards runs the work the
	 * click posted.
	 */
	static void click(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * play_rremake must go with the label "Play" and any other drawable with "Stop". The
	 * drawable's resource id is returned so tests can compare states.
	 */
	int playButton() {
		Button play = (Button) player.findViewById(R.id.play);
		int shown = shadowOf(play.getBackground()).getCreatedFromResId();
		assertEquals(shown == R.drawable.play_rremake ? "Play" : "Stop", play.getText().toString());
		return shown;
	}

	MediaPlayer media() {
		// Reads the activity's private field "mp" by reflection, so renaming that field breaks
		// these tests.
		return ReflectionHelpers.getField(player, "mp");
	}

	void playableStation() {
		// Registers a 60000 ms duration and a preparation delay of 0 for the station URI. Without
		// this, setting the data source throws IllegalArgumentException, as the logging test
		// shows.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, Uri.parse(Info.StationURL)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@Test
	public void startShowsThePlayer() {
		assertEquals(Info.StationName, ((TextView) player.findViewById(R.id.radioTitle)).getText().toString());
		SeekBar volume = (SeekBar) player.findViewById(R.id.seekBar1);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
		assertEquals(View.GONE, player.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(R.drawable.play_rremake, playButton());
	}

	@Test
	public void playStartsTheStreamWhenPreparedAndStopStopsIt() {
		playableStation();
		player.findViewById(R.id.play).performClick();
		// The spinner shows right after the click, before the looper has delivered the prepared
		// callback.
		assertEquals(View.VISIBLE, player.findViewById(R.id.progressBar1).getVisibility());
		// Idling delivers onPrepared, which starts playback and hides the spinner.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(media().isPlaying());
		assertEquals(View.GONE, player.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(R.drawable.stop_rremake, playButton());

		player.findViewById(R.id.play).performClick();
		assertFalse(media().isPlaying());
		assertEquals(R.drawable.play_rremake, playButton());

		player.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate destroys this instance, and media() still reads it, so its player must have
		// been released (END) on destroy.
		controller.recreate();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(media()).getState());
	}

	@Test
	public void streamThatCannotBePlayedIsLogged() {
		// The station is not registered, so the shadow rejects the source, the player stays IDLE,
		// and the exception text is logged under the tag PlayerActivity.
		player.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(media()).getState());
		assertTrue(ShadowLog.getLogsForTag("PlayerActivity").get(0).msg.startsWith("java.lang.IllegalArgumentException"));

		// One click comes before the station is made playable; the next click plays it.
		player.findViewById(R.id.play).performClick();
		playableStation();
		player.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// MEDIA_ERROR_SERVER_DIED is 100, and the extra is 0; the last log line must carry both
		// numbers in this form.
		shadowOf(media()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PlayerActivity");
		assertEquals("Media Player Error: Server Died (100) 0", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void volumeBarSetsTheMusicVolume() {
		SeekBar volume = (SeekBar) player.findViewById(R.id.seekBar1);
		// setProgress also calls the change listener, so the activity applies the value to
		// STREAM_MUSIC.
		volume.setProgress(volume.getMax() - 1);
		assertEquals(volume.getMax() - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void playingInTheBackgroundShowsANotificationUntilReturn() {
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE));
		playableStation();
		player.findViewById(R.id.play).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Going to the background while playing must post an ongoing notification with id 0.
		controller.pause().stop();
		Notification playing = notifications.getNotification(0);
		assertEquals(R.drawable.launcher_icon, playing.icon);
		assertEquals(Info.StationName, shadowOf(playing).getContentTitle());
		assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Returning cancels that notification and keeps the stream playing.
		controller.restart().resume();
		assertNull(notifications.getNotification(0));
		assertTrue(media().isPlaying());
		assertEquals(R.drawable.stop_rremake, playButton());

		// After a stop, going to the background posts no notification, and returning shows Play.
		player.findViewById(R.id.play).performClick();
		controller.pause().stop();
		assertNull(notifications.getNotification(0));
		controller.restart().resume();
		assertFalse(media().isPlaying());
		assertEquals(R.drawable.play_rremake, playButton());
	}

	@Test
	public void backAsksBeforeExitAndNoKeepsTheAppRunning() {
		// Pressing Back opens a confirmation dialog instead of finishing the activity.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Info.StationName, shadowOf(exit).getTitle());
		assertEquals("Are you sure want to exit?", shadowOf(exit).getMessage());

		// "No" is the negative button; it closes the dialog and leaves the activity running.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(player.isFinishing());
	}

	@Test
	public void aboutShowsTheStationAndHomeGoesBack() {
		click(player, "About");
		// Robolectric does not launch started activities itself, so the recorded intent is used to
		// build the About screen by hand. The web test does the same.
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		assertEquals(Info.StationName, ((TextView) about.findViewById(R.id.stationName)).getText().toString());

		click(about, "Home");
		Intent home = shadowOf(about).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), home.getComponent().getClassName());
		// The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with no others set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void webButtonsOpenTheirPagesInTheWebView() {
		// Each row pairs a button label with the URL its web view must have loaded last.
		String[][] pages = { { "Facebook", "https://www.facebook.com/ExampleStationPage" },
				{ "Twitter", "" }, { "Website", "www.station-site.example" } };
		for (String[] page : pages) {
			click(player, page[0]);
			PskWebViewActivity web = Robolectric.buildActivity(PskWebViewActivity.class,
					shadowOf(player).getNextStartedActivity()).setup().get();
			assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
		}
	}

	@Test
	public void shareEmailAndSmsHandTheStationsDetailsOn() {
		click(player, "Share");
		// Share and Email start a chooser, so the real intent is read from its EXTRA_INTENT; SMS
		// is started directly.
		Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(Info.StationName, share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Info.GooglePlayURL, share.getStringExtra(Intent.EXTRA_TEXT));

		click(player, "Email");
		Intent email = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		assertArrayEquals(new String[] { Info.EmailId }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Info.EmailSubject, email.getStringExtra(Intent.EXTRA_SUBJECT));

		click(player, "SMS");
		Intent sms = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS intent carries the recipient in the "address" extra.
		assertEquals(Info.MobileNo, sms.getStringExtra("address"));
	}
}
