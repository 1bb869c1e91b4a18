/*
 * Plays one internet radio stream with MediaPlayer and shows the current title and artist, which
 * are refreshed in the background. The parity of a counter records whether the user last chose
 * play or stop. The counter is saved to shared preferences on pause and read back on start, resume
 * and restart, so the button image, and on restart the playback itself, match it. A timer started
 * in onResume posts messages to a main-thread handler, which launches a metadata task once the
 * first one has finished. If the stream is playing when the screen pauses, an ongoing notification
 * is posted, and it is cleared when the screen returns.
 */
package com.elnevex.radiosyiartauhid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.elnevex.radiosyiartauhid.info.Info;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerActivity extends Activity implements
		OnCompletionListener, OnPreparedListener, OnErrorListener,
		OnBufferingUpdateListener {

	private String TAG = getClass().getSimpleName();

	private MediaPlayer mp = null;

	private SeekBar volumeBar = null;
	private AudioManager am = null;

	/**
	 * Set to this activity in onCreate and used as the context for the navigation intents.
	 */
	private static Context con;

	// even: stopped, odd: playing
	private int count = 0;
	String radioLink = Info.StationURL;
	/**
	 * Private shared-preferences file that holds the play/stop counter under the key "play".
	 */
	String file_name = "radio";
	TextView metaTitle;
	SharedPreferences shared;
	SharedPreferences.Editor edit;
	private Button play;
	EditText subject, message;
	TextView radioTitle;

	AlertDialog.Builder alt;

	private ProgressBar pro_bar;
	Timer timer;
	Handler mHandler;

	/**
	 * Stays false until the first metadata task finishes on the main thread, so timed fetches
	 * start only after the one launched in onCreate completes.
	 */
	boolean metadataFetched = false;
	NotificationManager notificationManager;
	Notification notification;

	/**
	 * Built once in onCreate. onPause posts it with id 0 and the lifecycle callbacks cancel that
	 * id. Its text is Info.metaDataNoti as read here, so later metadata updates do not change it.
	 */
	public void initNotification() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, PlayerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification = new Notification(R.drawable.launcher_icon,
				Info.StationName, System.currentTimeMillis());
		notification.setLatestEventInfo(this, Info.StationName,
				Info.metaDataNoti, contentIntent);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.defaults |= Notification.DEFAULT_SOUND;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the metadata refresh. onResume creates a new Timer because a cancelled one cannot
		// be scheduled again.
		timer.cancel();
		// Persists the counter so onStart, onResume and onRestart can restore the play/stop state.
		edit.putInt("play", count);
		edit.commit();
		if (mp.isPlaying())
			notificationManager.notify(0, notification);
	}

	@Override
	protected void onStart() {
		super.onStart();
		notificationManager.cancel(0);

		// An even count means stopped (play image) and an odd count means playing (stop image).
		// For example, 3 after three taps shows the stop image.
		count = shared.getInt("play", 0);
		if (count % 2 == 0)
			play.setBackgroundResource(R.drawable.play_rremake);
		else
			play.setBackgroundResource(R.drawable.stop_rremake);
	}

	@Override
	protected void onResume() {
		super.onResume();
		notificationManager.cancel(0);

		count = shared.getInt("play", 0);
		if (count % 2 == 0)
			play.setBackgroundResource(R.drawable.play_rremake);
		else
			play.setBackgroundResource(R.drawable.stop_rremake);
		play.setText(count % 2 == 0 ? "Play" : "Stop");

		// refresh the stream metadata periodically
		timer = new Timer();
		// The first message comes after 5 s and then one every 34 s. The TimerTask runs on a timer
		// thread, so it only posts message 1 to mHandler, which handles it on the main thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Message m = mHandler.obtainMessage(1);
				m.sendToTarget();
			}
		}, 5000,34000);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player's native resources, so mp must not be used after this.
		mp.release();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		notificationManager.cancel(0);

		count = shared.getInt("play", 0);
		// Brings playback back in line with the saved choice: an even count stops a playing
		// stream, and an odd count restarts one that is not playing.
		if (count % 2 == 0) {
			play.setBackgroundResource(R.drawable.play_rremake);
			if (mp.isPlaying()) {
				stop();
			}
		} else {
			play.setBackgroundResource(R.drawable.stop_rremake);
			if (!mp.isPlaying()) {
				play();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String dialog_message = "Are you sure want to exit?";
		// The back key shows a confirmation dialog instead of going to the superclass handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			AlertDialog.Builder exitAlert = new AlertDialog.Builder(this);
			exitAlert.setTitle(Info.StationName).setMessage(dialog_message)
					.setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Finishes the activity and then ends the whole process, which
									// also stops any playing stream.
									finish();
									System.exit(0);
								}
							})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player);
		initNotification();

		con = this;

		volumeBar = (SeekBar) findViewById(R.id.seekBar1);
		metaTitle = (TextView) findViewById(R.id.songTitle);
		play = (Button) findViewById(R.id.play);

		alt = new AlertDialog.Builder(this);

		shared = getSharedPreferences(file_name, MODE_PRIVATE);
		edit = shared.edit();
		// Resets the saved state to stopped on every creation, so a new instance does not pick up
		// a playing value from an earlier run.
		edit.putInt("play", 0);
		edit.commit();

		radioTitle = (TextView) findViewById(R.id.radioTitle);
		radioTitle.setText(Info.StationName);

		pro_bar = (ProgressBar) findViewById(R.id.progressBar1);
		pro_bar.setVisibility(View.GONE);

		am = (AudioManager) getSystemService(AUDIO_SERVICE);

		// The bar spans the music stream's volume steps and starts at the current volume. Each
		// change sets that volume directly, and flag 0 shows no system volume UI.
		volumeBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Timer messages start a new fetch only after a task has completed at least once.
				if (metadataFetched) {
					new MetadataTask().execute();
					Log.e("Data", "On thread");
				}

			}
		};

		mp = new MediaPlayer();
		// The first metadata fetch; when it completes it sets metadataFetched and so enables the
		// timed refreshes.
		new MetadataTask().execute();

		play.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tap on an even count starts the stream and a tap on an odd count stops it.
				// count++ then flips the parity, e.g. 0 plays and becomes 1, showing "Stop".
				if (count % 2 == 0) {
					play();
					play.setBackgroundResource(R.drawable.stop_rremake);
				} else {
					stop();
					play.setBackgroundResource(R.drawable.play_rremake);
					pro_bar.setVisibility(View.GONE);
				}
				count++;
				play.setText(count % 2 == 0 ? "Play" : "Stop");
			}
		});
	}

	/**
	 * Starts preparing the stream asynchronously. reset returns the player to the idle state that
	 * setDataSource needs. Playback begins only in onPrepared, which also hides the progress bar
	 * shown here. Any Throwable is logged and swallowed.
	 */
	private void play() {

		pro_bar.setVisibility(View.VISIBLE);
		Uri myUri = Uri.parse(radioLink);
		try {
			mp.stop();
			mp.reset();
			mp.setDataSource(this, myUri);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// This activity handles the prepared, buffering and error callbacks.
			mp.setOnPreparedListener(this);
			mp.setOnBufferingUpdateListener(this);
			mp.setOnErrorListener(this);
			mp.prepareAsync();
			Log.d(TAG, "LoadClip Done");
		} catch (Throwable t) {
			Log.d(TAG, t.toString());
		}
	}

	/**
	 * Called when prepareAsync finishes. The parameter hides the field but refers to the same
	 * player.
	 */
	public void onPrepared(MediaPlayer mp) {
		pro_bar.setVisibility(View.GONE);
		Log.d(TAG, "Stream is prepared");
		mp.start();
	}

	/** Called to pause mediaplayer */
	private void pause() {
		mp.pause();
	}

	/** Called to stop mediaplayer */
	private void stop() {
		mp.stop();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stop();
	}

	/**
	 * Builds a log line from the error kind and the extra code; for example, an unlisted code 7
	 * with extra 0 gives "Media Player Error:  Non standard (7) (7) 0". Returning true marks the
	 * error as handled, so MediaPlayer does not go on to call a completion callback.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		StringBuilder sb = new StringBuilder();
		sb.append("Media Player Error: ");
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			sb.append("Not Valid for Progressive Playback");
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			sb.append("Server Died");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			sb.append("Unknown");
			break;
		default:
			sb.append(" Non standard (");
			sb.append(what);
			sb.append(")");
		}
		sb.append(" (" + what + ") ");
		sb.append(extra);
		Log.e(TAG, sb.toString());
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "PlayerService onBufferingUpdate : " + percent + "%");
	}

	/**
	 * Reads title and artist from the stream off the main thread, then shows them on it in the
	 * Roboto Light font loaded from assets when the task is constructed. The text travels through
	 * the metadata field, and the return value is always null.
	 */
	protected class MetadataTask extends AsyncTask<String, Integer, String> {
		protected IcyStreamMeta streamMeta;
		Map<String, Drawable> imagesMap = new HashMap<String, Drawable>();
		String metadata = "";
		Typeface robotoLight = Typeface.createFromAsset(getAssets(), "fonts/ROBOTO-LIGHT.TTF");

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				metaTitle.setText(metadata);
				metaTitle.setTypeface(robotoLight);

				// Also set after a failed fetch, so timed refreshes begin after the first attempt
				// whether or not it succeeded.
				metadataFetched = true;
			} catch (Exception e) {
				Log.e(MetadataTask.class.toString(), e.getMessage());
			}

		}

		@Override
		public String doInBackground(String... params) {

			try {
				// Download meta data
				streamMeta = new IcyStreamMeta(new URL(radioLink));
				// Trims and joins the parts as "Title - Artist", e.g. " Song " and "Band" give
				// "Song - Band", and stores the same text in Info.metaDataNoti. Any exception
				// leaves metadata as the empty string and only publishes a progress value.
				metadata = streamMeta.getTitle().trim() + " - "
						+ streamMeta.getArtist().trim();
				Info.metaDataNoti = metadata;

			}

			catch (Exception e) {

				publishProgress(0);
			}
			return null;

		}

		/**
		 * Decodes a drawable from whatever URL.getContent returns, cast to a stream. A malformed
		 * URL or an I/O error gives null.
		 */
		public Drawable ImageOperations(String url) {
			Drawable d = null;
			try {
				InputStream is = (InputStream) this.fetch(url);
				d = Drawable.createFromStream(is, "src");

			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
			return d;
		}

		public Object fetch(String address) throws MalformedURLException,
				IOException {
			URL url = new URL(address);
			return url.getContent();
		}

	}

	/**
	 * Each web button passes its target through the static Info.WebviewURL rather than an intent
	 * extra, then opens PskWebViewActivity.
	 */
	public void btnFacebook(View v) {
		Intent nextfb = new Intent(con, PskWebViewActivity.class);
		Info.WebviewURL = "https://www.facebook.com/ExampleStationPage";
		nextfb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextfb);
	}

	public void btnTwitter(View v) {
		Intent nextt = new Intent(con, PskWebViewActivity.class);
		Info.WebviewURL = "";
		nextt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextt);
	}

	public void btnAbout(View v) {
		Intent nexta = new Intent(con, AboutUsActivity.class);
		nexta.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nexta);
	}

	public void btnWebsite(View v) {
		Intent nextw = new Intent(con, PskWebViewActivity.class);
		Info.WebviewURL = "www.station-site.example";
		nextw.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextw);
	}

	/**
	 * Offers the store link, through a chooser, to any app that accepts plain-text sends.
	 */
	public void btnShare(View v) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, Info.StationName);
		String shareBody = Info.GooglePlayURL;
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));
	}

	public void btnEmail(View v) {
		/* Create the Intent */
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);

		/* Fill it with Data */
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Info.EmailId });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, Info.EmailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Your Message");

		/* Send it off to the Activity-Chooser */
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
	}

	public void btnSMS(View v) {

		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.putExtra("sms_body", "Write Your SMS");
		smsIntent.putExtra("address", Info.MobileNo);
		// With ACTION_VIEW, this type opens the messaging app with the body and recipient filled
		// in.
		smsIntent.setType("vnd.android-dir/mms-sms");
		startActivity(smsIntent);
	}
}
