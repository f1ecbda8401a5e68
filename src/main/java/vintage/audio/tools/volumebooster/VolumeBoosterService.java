/*
 * Applies boost mode in the background. Each start reads the "boosted" flag from the "VATVolAds"
 * preferences file shared with MainActivity. When it is set, the service raises every equalizer
 * band to its top level, sets music to its maximum volume, and asks the alarm manager to start it
 * again two seconds later, so the boost is renewed in a loop. When the flag is cleared, no new
 * alarm is set, the loop ends, and the equalizer is disabled.
 */
package vintage.audio.tools.volumebooster;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.IBinder;

import java.util.Calendar;

public class VolumeBoosterService extends Service {
	private AudioManager audio = null;
	/**
	 * Null when the platform refuses to create the effect; each use creates it again if needed.
	 */
	private Equalizer equalizer = null;
	private Calendar calendar = null;
	private AlarmManager alarmManager = null;
	private SharedPreferences mySettings = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public void onCreate() {
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Creation can fail and leave null; checkBoost and boostEqualizer retry later.
		equalizer = getEqualizer();
		mySettings = getSharedPreferences("VATVolAds", Context.MODE_PRIVATE);
		calendar = Calendar.getInstance();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		checkBoost();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		checkBoost();
		// START_STICKY asks the system to restart the service after it is killed; checkBoost does
		// not read the intent, so a restart with a null intent works the same.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (equalizer != null) equalizer.release();
	}

	private void checkBoost() {
		// Defaults to false here but to true in MainActivity, so the service does nothing until
		// the activity has run.
		boolean boostActive = mySettings.getBoolean("boosted", false);
		if (boostActive){
            boostEqualizer();
            boostVolumes();
            setNextUpdate();
		} else {
			if(equalizer == null) equalizer = getEqualizer();
			if (equalizer != null) equalizer.setEnabled(false);
		}
	}

	private void setNextUpdate() {
		Intent localIntent = new Intent(getApplicationContext(), VolumeBoosterService.class);
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, localIntent, 0);
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Same intent and request code each time, so the alarm manager replaces the earlier
        // pending alarm rather than stacking them.
        calendar.add(Calendar.SECOND, 2);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);		
	}

    public Equalizer getEqualizer() {
    	Equalizer eq;
        try {
            // Session 0 attaches the equalizer to the global output mix, not to one player; any
            // failure returns null.
            eq = new Equalizer(105, 0); 
        } catch (Exception e) {
            eq = null;  
        }
        return eq;
    }
    

    public void boostEqualizer() {
    	if(equalizer == null) equalizer = getEqualizer();
        if (equalizer != null) {
            try {
                int nBands = equalizer.getNumberOfBands();
                // Index 1 of the range is the highest band level in millibels, which every band is
                // given.
                short hiVal = equalizer.getBandLevelRange()[1];
                for (short i = 0; i < nBands; i++) {
                    equalizer.setBandLevel(i, hiVal);
                }
                equalizer.setEnabled(true);
            } catch (Exception e) {
                // A failed equalizer is released and dropped, so the next boost run makes a new one.
                equalizer.release();
                equalizer = null;
            }        
        }
    }
    
    public void boostVolumes() {
		// FLAG_REMOVE_SOUND_AND_VIBRATE sets the level silently, so the two-second loop makes no
		// feedback sound.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);    	
    }
    
	
}
