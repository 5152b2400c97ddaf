/*
 * Plays a looping alarm sound at full volume and stops it after a set delay, forcing the ringer to
 * normal while it plays. onStartCommand saves the current ringer mode in a static field and picks
 * a raw sound from the "RingType" extra. It then starts the player and posts a timed stop to
 * NixService.handler; the delay is 5000 ms for a remote buzz, otherwise
 * SMSReceiver.shoutDelayMillis. stopAndRestoreRinger, onError and onDestroy all release the shared
 * player field, but only stopAndRestoreRinger puts the saved ringer mode back.
 */
package com.lordalia.smsservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import app.util.FileLogger;

import com.lordalia.NixService;
import com.lordalia.R;

public class MusicService extends Service implements MediaPlayer.OnErrorListener {

	private MediaPlayer player;
	/**
	 * Static, so one saved mode is shared by every start of the service; it is written in
	 * onStartCommand and read back only by stopAndRestoreRinger.
	 */
	private static int previousRingerMode;
	private final IBinder binder = new LocalBinder();

	private class LocalBinder extends Binder {


	}

	/**
	 * The ringer is restored before the player is touched, so the saved mode comes back even if
	 * player is already null and the stop throws; any error is only logged.
	 */
	private void stopAndRestoreRinger()
	{
		try
		{
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audio.setRingerMode(previousRingerMode);


			player.stop();
			player.release();
			player = null;
		}
		catch (Throwable e)
		{
			FileLogger.logError(e);
		}

	}


	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// The finally clears the field even when stop throws, for example on a player in an
			// invalid state.
			if (player != null) {
				try {
					player.stop();
					player.release();
				} finally {
					player = null;
				}
			}
		}
		catch (Throwable e)
		{
			FileLogger.logError(e);
		}
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		try
		{
			Toast.makeText(this, "Remote buzz failed to play", Toast.LENGTH_SHORT).show();

			if (player != null) {
				try {
					player.stop();
					player.release();
				} finally {
					player = null;
				}
			}
			stopSelf();
		}
		catch (Throwable e)
		{
			FileLogger.logError(e);
		}
		return false;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (player != null) {
				stopAndRestoreRinger();
			}
			previousRingerMode = audio.getRingerMode();
			// Only silent and vibrate are raised to normal so the alarm can be heard; a ringer
			// already on normal is left alone.
			if(previousRingerMode == AudioManager.RINGER_MODE_SILENT || previousRingerMode == AudioManager.RINGER_MODE_VIBRATE)
			{
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}


			final String ringType = intent.getStringExtra("RingType");
			if(ringType !=null && ringType.equals("RemoteBuzz")) {
				player = MediaPlayer.create(this, R.raw.loud_alarm_clock_buzzer);
			}
			else {
				player = MediaPlayer.create(this, R.raw.scream);
			}

			player.setOnErrorListener(this);
			// Replaces the listener set on the line above, adding a warning log before delegating
			// to this service's onError.
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					FileLogger.logWarning("onError in MediaPlayer");
					MusicService.this.onError(mediaPlayer, what, extra);
					return true;
				}
			});

			player.start();
			player.setLooping(true); // Set looping
			player.setVolume(1.0f, 1.0f);

			// MediaPlayer.create returns the player already prepared, so the timed stop is set up now.
			new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {

					// Delay example: a remote buzz stops after 5000 ms; a shout uses the seconds
					// from the SMS times 1000, for example 30 gives 30000 ms, or 20000 ms by
					// default.
					NixService.handler.postDelayed(new Runnable() {
						public void run() {
							try {
								stopAndRestoreRinger(); // Stop Service
								stopSelf();
							} catch (Throwable e) {
								FileLogger.logError(e);
							}
						}
					}, ringType!=null && ringType.equals("RemoteBuzz")?5000:SMSReceiver.shoutDelayMillis);

				}
			}.onPrepared(player);
		}
		catch (Throwable e)
		{
			FileLogger.logError(e);
		}


		// START_STICKY asks the system to recreate the service if it is killed while the sound is
		// playing.
		return Service.START_STICKY;
	}

}
