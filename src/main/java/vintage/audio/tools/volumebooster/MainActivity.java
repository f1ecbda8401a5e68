/*
 * Runs the booster's single screen: a rotary knob sets one volume level on a 0..1000 scale,
 * applied in proportion to each enabled stream's maximum, and a speaker button toggles the boost
 * mode. The enabled streams, the level and the boost flag are kept in the "VATVolAds" preferences
 * file, which VolumeBoosterService also reads for "boosted". Every change to the boost flag is
 * followed by checkService, which asks the alarm manager to start the service now, and
 * checkNotification, which adds or removes the ongoing notification. Turning the knob always
 * switches boost off; the speaker button flips it and resets the saved level to 1000.
 */
package vintage.audio.tools.volumebooster;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import hundred.five.tools.ads.HfAds;

import java.util.Calendar;

public class MainActivity extends Activity {

	private AudioManager audio;
	private ImageView boostBtn = null;
	/**
	 * Must match the length of every per-stream array below; index 0 is media, 1 ring, 2 alarm.
	 */
	private final int streamCount = 3;
	private int[] checkBoxIds = { R.id.mediaCheckBox, R.id.ringCheckBox,
			R.id.alarmCheckBox };
	private int[] buttonIds = { R.drawable.media_button,
			R.drawable.ring_button, R.drawable.alarm_button };
	private int[] buttonOnIds = { R.drawable.media_button_on,
			R.drawable.ring_button_on, R.drawable.alarm_button_on };
	private int[] buttonOffIds = { R.drawable.media_button_off,
			R.drawable.ring_button_off, R.drawable.alarm_button_off };
	private boolean[] streams = { true, true, true };
	/**
	 * The ring entry at index 1 drives STREAM_SYSTEM.
	 */
	private int[] streamIds = { AudioManager.STREAM_MUSIC,
			AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM };
	/**
	 * Placeholders until getMaxVolumes fills them; setVolume scales by these values, so it gives
	 * wrong levels if called earlier.
	 */
	private int[] maxVolumes = { 1, 1, 1 };
	private int minVolume = 1000;
	private SharedPreferences mySettings;
	private Boolean boosted = false;
	private PotentiometerView potentiometer = null;
	private ImageView mediaButton = null;
	private ImageView ringButton = null;
	private ImageView alarmButton = null;
	private AppRater appRater = null;
	private HfAds hfAds = null;
	private Vibrator vib = null;
	private boolean showAppOfTheDay = true;

	/**
	 * Also lowers minVolume to the smallest of the three maxima, starting from 1000.
	 */
	protected void getMaxVolumes() {
		for (int i = 0; i < streamCount; i++) {
			maxVolumes[i] = audio.getStreamMaxVolume(streamIds[i]);
			// Find min max volume
			if (minVolume > maxVolumes[i]) {
				minVolume = maxVolumes[i];
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// appoftheday
		hfAds = new HfAds(this, null);
		setContentView(R.layout.activity_main);

		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Needs audio from the line above; it must run before the first setVolumes further down.
		getMaxVolumes();
		mySettings = getSharedPreferences("VATVolAds", Context.MODE_PRIVATE);

		// Needs both mySettings and the inflated layout, since it reads the saved flags and sets
		// each button's image.
		loadStreams();
		appRater = new AppRater(this, hfAds);

		// Boost counts as on when nothing is saved yet, so a first launch starts the service in
		// boosted mode.
		boosted = mySettings.getBoolean("boosted", true);
		
		checkService();
		checkNotification();

		int volume = mySettings.getInt("volume", 1000);

		boostBtn = findViewById(R.id.boostImageView);
		boostBtn.setImageResource(boosted ? R.drawable.button_enabled
				: R.drawable.button_disabled);

		potentiometer = findViewById(R.id.potentiometerView);
		potentiometer.setProgress(volume);

		potentiometer
				.setPotentiometerListener(new PotentiometerView.PotentiometerListener() {
					public void onPotentiometerChanged(int progress) {
						// Snaps the top of the knob's range to full level, since the knob's
						// step-wise angle may stop just short of 1000.
						if (990 < progress){
							progress = 1000;
						}
						setVolumes(progress);
						saveVolume(progress);
						// Any manual knob change ends boost mode and persists that, so the service
						// stops raising levels on its next run.
						boosted = false;
						SharedPreferences.Editor editor = mySettings.edit();
						editor.putBoolean("boosted", false);
						editor.commit();
						
						checkService();
						checkNotification();

						boostBtn.setImageResource(R.drawable.button_disabled);
					}
				});

		mediaButton = findViewById(R.id.mediaCheckBox);
		mediaButton
		.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing shows the neutral image and vibrates; releasing toggles the stream.
				// Returning true keeps the view receiving the whole gesture.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView) v)
							.setImageResource(buttonIds[0]);
					vib.vibrate(10);
					break;
				case MotionEvent.ACTION_UP:
					onMediaCheckboxClicked(v);
					
					break;
				}
				return true;
			}
		});

		ringButton = findViewById(R.id.ringCheckBox);
		ringButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView) v)
					.setImageResource(buttonIds[1]);
					vib.vibrate(10);
					break;
				case MotionEvent.ACTION_UP:
					onRingCheckboxClicked(v);
					break;
				}
				return true;
			}
		});
		
		alarmButton = findViewById(R.id.alarmCheckBox);
		alarmButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					((ImageView) v)
					.setImageResource(buttonIds[2]);
					vib.vibrate(10);
					break;
				case MotionEvent.ACTION_UP:					
					onAlarmCheckboxClicked(v);
					break;
				}
				return true;
			}
		});
		// Applies the saved level to the enabled streams at each start, after the touch handlers
		// are in place.
		setVolumes(volume);

		hfAds.onCreate();
	}

	protected void setVolume(int stream, int volume, int flags) {
		// Maps 0..1000 onto 0..max and truncates: level 500 with a maximum of 15 gives 7.5, set as
		// 7.
		float vol = volume / 1000f * maxVolumes[stream];
		audio.setStreamVolume(streamIds[stream], (int) vol, flags);
	}

	protected void setVolumes(int volume) {
		// Only the first enabled stream is set with FLAG_PLAY_SOUND; later ones get 0, so one
		// change of level plays at most one feedback sound.
		int flags = AudioManager.FLAG_PLAY_SOUND;
		for (int i = 0; i < streamCount; i++) {
			if (streams[i]) {
				setVolume(i, volume, flags);
				flags = 0;
			}
		}
	}

	protected void saveVolume(final int volume) {
		SharedPreferences.Editor editor = mySettings.edit();
		editor.putInt("volume", volume);
		editor.commit();
	}

	protected void loadStreams() {
		for (int i = 0; i < streamCount; i++) {
			ImageView iv = findViewById(checkBoxIds[i]);
			// A stream with no saved flag keeps its starting value from the streams array, which
			// is true for all three.
			Boolean checked = mySettings.getBoolean("stream_" + i, streams[i]);
			iv.setImageResource(checked ? buttonOnIds[i] : buttonOffIds[i]);
			streams[i] = checked;
		}
	}

	protected void saveStream(int stream, boolean checked) {
		SharedPreferences.Editor editor = mySettings.edit();
		// Updates the in-memory flag as well as the saved one, so setVolumes skips a disabled
		// stream right away.
		streams[stream] = checked;
		editor.putBoolean("stream_" + stream, checked);

		editor.commit();
	}

	/**
	 * Re-enabling a stream applies the saved volume at once, with a sound. Ring and alarm work the
	 * same way.
	 */
	public void onMediaCheckboxClicked(View view) {
		if (streams[0]) {
			saveStream(0, false);
			((ImageView) view).setImageResource(buttonOffIds[0]);
		} else {
			saveStream(0, true);
			setVolume(0, mySettings.getInt("volume", 1000), AudioManager.FLAG_PLAY_SOUND);
			((ImageView) view).setImageResource(buttonOnIds[0]);
		}
		vib.vibrate(10);
	}

	public void onRingCheckboxClicked(View view) {
		if (streams[1]) {
			saveStream(1, false);
			((ImageView) view).setImageResource(buttonOffIds[1]);
		} else {
			saveStream(1, true);
			setVolume(1, mySettings.getInt("volume", 1000), AudioManager.FLAG_PLAY_SOUND);
			((ImageView) view).setImageResource(buttonOnIds[1]);
		}
		vib.vibrate(10);
	}

	public void onAlarmCheckboxClicked(View view) {
		if (streams[2]) {
			saveStream(2, false);
			((ImageView) view).setImageResource(buttonOffIds[2]);
		} else {
			saveStream(2, true);
			setVolume(2, mySettings.getInt("volume", 1000), AudioManager.FLAG_PLAY_SOUND);
			((ImageView) view).setImageResource(buttonOnIds[2]);
		}		
		vib.vibrate(10);
	}

	/**
	 * Flips boost, saves level 1000 and moves the knob to the top. Only the knob's position
	 * changes here; the stream levels are set by the service while boost is on. The rate prompt is
	 * tried after each toggle, and its result is ignored.
	 */
	public void onSpeakersClick(View view) {
		boosted = !boosted;
		saveVolume(1000);
		potentiometer.setProgress(1000);
		boostBtn.setImageResource(boosted ? R.drawable.button_enabled
				: R.drawable.button_disabled);
		vib.vibrate(40);
		SharedPreferences.Editor editor = mySettings.edit();
		editor.putBoolean("boosted", boosted);
		editor.commit();
		checkService();
		checkNotification();
		Toast.makeText(this, (boosted ? "Boost ON" : "Boost OFF"), Toast.LENGTH_LONG).show();
		appRater.doRate();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		hfAds.onResume();
	}

	@Override
	public void onBackPressed() {
		// The first back press tries to show the ad; if it appears, the screen stays and the next
		// back press leaves. If no ad is shown, back acts normally.
		if(showAppOfTheDay) {
			if(hfAds.showAppOfTheDay()) {
				showAppOfTheDay = false;
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hfAds.onPause();
		
	}
	
	private void checkNotification() {
		NotificationManager notifier = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (boosted) {
			Notification notify = new Notification();
			notify.icon = R.drawable.ic_launcher;
			notify.when = System.currentTimeMillis();
			// FLAG_NO_CLEAR keeps the notice from being swiped or cleared while boost is on;
			// tapping it opens SplashActivity.
			notify.flags |= Notification.FLAG_NO_CLEAR;
			Intent backIntent = new Intent(getBaseContext(), SplashActivity.class);
			PendingIntent intentBack = PendingIntent.getActivity(this, 0, backIntent, 0);
			notify.setLatestEventInfo(this, "Volume Booster", "Booster enabled", intentBack);
			notifier.notify(710927, notify);
		} else {
			// Removes every notification this app has posted, not just the boost notice.
			notifier.cancelAll();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Schedules the service for the current time, so it starts almost at once and reads the boost
	 * flag itself; this runs whether boost is on or off, which lets the service turn the equalizer
	 * off.
	 */
	private void checkService() {
		Intent intent = new Intent(this, VolumeBoosterService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				pendingIntent);
	}

}
