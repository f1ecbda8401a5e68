/*
 * Runs VolumeBoosterService's start command twice under Robolectric, first with boosted set to
 * true and then to false. After each run it checks music volume, the equalizer the service holds
 * and the alarm that runs the service again.
 */
package vintage.audio.tools.volumebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VolumeBoosterServiceTest {

	@Test
	public void boostsWhileBoostedAndStopsWhenNot() {
		// create() alone runs onCreate, and each later startCommand delivers onStartCommand with
		// flags 0 and a new start id.
		ServiceController<VolumeBoosterService> controller = Robolectric.buildService(VolumeBoosterService.class).create();
		VolumeBoosterService service = controller.get();
		SharedPreferences settings = service.getSharedPreferences("VATVolAds", 0);
		settings.edit().putBoolean("boosted", true).commit();

		// before and after bracket the call, so the alarm must fall 2000 ms after the moment the
		// command ran, within that window.
		long before = System.currentTimeMillis();
		controller.startCommand(0, 1);
		long after = System.currentTimeMillis();
		AudioManager audio = service.getSystemService(AudioManager.class);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The equalizer is a private field read by reflection; every band must sit at the top of
		// its allowed level range, and the effect must be enabled.
		Equalizer equalizer = ReflectionHelpers.getField(service, "equalizer");
		short top = equalizer.getBandLevelRange()[1];
		// Asserted first so the loop below cannot pass by checking no bands at all.
		assertTrue(equalizer.getNumberOfBands() > 0);
		for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
			assertEquals(top, equalizer.getBandLevel(band));
		}
		assertTrue(equalizer.getEnabled());
		ShadowAlarmManager alarms = shadowOf(service.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertTrue(before + 2000 <= next.triggerAtTime && next.triggerAtTime <= after + 2000);
		// The alarm's PendingIntent targets the service itself, so while boost stays on it runs
		// the service again 2 seconds later.
		assertEquals(VolumeBoosterService.class.getName(),
				shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

		// Once boosted is false, the next command disables the same equalizer and cancels the
		// pending alarm, so no further run is scheduled.
		settings.edit().putBoolean("boosted", false).commit();
		controller.startCommand(0, 2);
		assertFalse(equalizer.getEnabled());
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
