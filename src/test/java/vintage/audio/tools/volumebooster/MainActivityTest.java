/*
 * Drives MainActivity under Robolectric with real touch events and checks the results in the
 * "VATVolAds" and "apprater" preferences, in AudioManager stream volumes, in the drawables the
 * buttons show, and in the notifications, alarms, toasts and dialogs left behind. The helpers
 * touch, turn and press build each gesture from points on a circle around a view's centre, and
 * imageOf reads which drawable resource an ImageView was set from. Robolectric gives each test a
 * fresh application, so preferences start empty, and a test seeds the saved volume before start
 * when it needs one.
 */
package vintage.audio.tools.volumebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Instance fields are built for each test from that test's fresh application, so they see only
	 * what the activity under test writes.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the saved knob volume on a 0 to 1000 scale, the boosted flag and stream switch flags
	 * such as stream_1.
	 */
	private final SharedPreferences settings = app.getSharedPreferences("VATVolAds", 0);
	private final SharedPreferences rater = app.getSharedPreferences("apprater", 0);

	/**
	 * setup() runs create, start and resume and makes the window visible, so views are laid out
	 * and sized before any touch.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns the resource id the ImageView's current drawable was created from, which is how the
	 * tests tell the on, off and pressed images apart.
	 */
	private static int imageOf(MainActivity main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Sends one event at a point 40 pixels from the view's centre at the given angle; screen y
	 * grows downward, so 0 degrees lies right of centre, 90 lies below, and rising angles go
	 * clockwise.
	 */
	private static void touch(View view, int action, double degrees) {
		double r = Math.toRadians(degrees);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
				(float) (view.getWidth() / 2.0 + 40 * Math.cos(r)),
				(float) (view.getHeight() / 2.0 + 40 * Math.sin(r)), 0));
	}

	/** One gesture on the knob: down at the first angle, a move to each of the others, up. */
	private static void turn(MainActivity main, double... degrees) {
		View knob = main.findViewById(R.id.potentiometerView);
		touch(knob, MotionEvent.ACTION_DOWN, degrees[0]);
		for (int i = 1; i < degrees.length; i++) {
			touch(knob, MotionEvent.ACTION_MOVE, degrees[i]);
		}
		touch(knob, MotionEvent.ACTION_UP, degrees[degrees.length - 1]);
	}

	/**
	 * Checks the pressed drawable between down and up; callers check the image left after the up.
	 */
	private static void press(MainActivity main, int id, int pressedImage) {
		View button = main.findViewById(id);
		touch(button, MotionEvent.ACTION_DOWN, 0);
		assertEquals(pressedImage, imageOf(main, id));
		touch(button, MotionEvent.ACTION_UP, 0);
	}

	@Test
	public void launcherOpensMainScreenWithSavedVolumeAndBoostState() throws Exception {
		// The launch intent must resolve to SplashActivity, which must start a resolvable
		// MainActivity and finish itself.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveActivity(next, 0));
		assertTrue(splash.isFinishing());

		// Started from the splash's own intent with no saved settings, all three streams end at
		// their maximum and boost shows as on.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		AudioManager audio = main.getSystemService(AudioManager.class);
		for (int stream : new int[] { AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM }) {
			assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
		}
		assertEquals(R.drawable.button_enabled, imageOf(main, R.id.boostImageView));

		// commit() writes synchronously, so the next start reads these values.
		settings.edit().putInt("volume", 300).putBoolean("boosted", false).commit();
		main = start();
		audio = main.getSystemService(AudioManager.class);
		// 300 of 1000 truncated: 15 * 0.3 = 4.5 gives 4, 7 * 0.3 = 2.1 gives 2.
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(R.drawable.button_disabled, imageOf(main, R.id.boostImageView));
	}

	@Test
	public void knobRaisesAndLowersVolumeAndCancelsBoost() {
		settings.edit().putInt("volume", 300).commit();
		MainActivity main = start();
		AudioManager audio = main.getSystemService(AudioManager.class);

		turn(main, 10, 20, 30, 40); // three clockwise steps of 3 degrees
		// Music follows by truncation: 15 * 335 / 1000 = 5.025 gives 5.
		assertEquals(335, settings.getInt("volume", 0));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		turn(main, 120, 110); // a new gesture, one step counter-clockwise
		assertEquals(323, settings.getInt("volume", 0));
		// The counter-clockwise move lowers it: 15 * 323 / 1000 = 4.845 gives 4.
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Boost starts on here because no flag is saved, and turning the knob clears the flag,
		// leaves no notification and shows boost as off.
		assertFalse(settings.getBoolean("boosted", true));
		assertTrue(shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
		assertEquals(R.drawable.button_disabled, imageOf(main, R.id.boostImageView));
	}

	@Test
	public void knobSnapsToFullNearItsEnd() {
		// 985 sits near the top, so one clockwise step must land on exactly 1000 and put music at
		// its maximum.
		settings.edit().putInt("volume", 985).commit();
		MainActivity main = start();
		turn(main, 10, 20);
		assertEquals(1000, settings.getInt("volume", 0));
		AudioManager audio = main.getSystemService(AudioManager.class);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void streamButtonsToggleAndAreRemembered() {
		MainActivity main = start();
		AudioManager audio = main.getSystemService(AudioManager.class);

		// No volume saved yet: media switched off and on again stays at full.
		press(main, R.id.mediaCheckBox, R.drawable.media_button);
		press(main, R.id.mediaCheckBox, R.drawable.media_button);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Ring controls STREAM_SYSTEM: switching it off stores false under stream_1 and shows the
		// off image.
		press(main, R.id.ringCheckBox, R.drawable.ring_button);
		assertEquals(R.drawable.ring_button_off, imageOf(main, R.id.ringCheckBox));
		assertFalse(settings.getBoolean("stream_1", true));

		// A marker value: after the knob moves, system must still read 1 because ring is off,
		// while music follows max * volume / 1000 in integer division.
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 1, 0);
		turn(main, 120, 110);
		int volume = settings.getInt("volume", 0);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume / 1000,
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));

		// Switching ring back on sets the system stream from the current saved volume at once, by
		// the same formula.
		press(main, R.id.ringCheckBox, R.drawable.ring_button);
		assertEquals(R.drawable.ring_button_on, imageOf(main, R.id.ringCheckBox));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * volume / 1000,
				audio.getStreamVolume(AudioManager.STREAM_SYSTEM));

		// Media and alarm go off, and a fresh start must show all three saved states.
		press(main, R.id.mediaCheckBox, R.drawable.media_button);
		press(main, R.id.alarmCheckBox, R.drawable.alarm_button);
		main = start();
		assertEquals(R.drawable.media_button_off, imageOf(main, R.id.mediaCheckBox));
		assertEquals(R.drawable.ring_button_on, imageOf(main, R.id.ringCheckBox));
		assertEquals(R.drawable.alarm_button_off, imageOf(main, R.id.alarmCheckBox));
	}

	@Test
	public void boostButtonTogglesBoost() {
		// With volume 300 saved and no flag, boost starts on, so the first click turns it off and
		// the saved volume becomes 1000.
		settings.edit().putInt("volume", 300).commit();
		MainActivity main = start();
		NotificationManager notifier = main.getSystemService(NotificationManager.class);
		View boost = main.findViewById(R.id.boostImageView);

		boost.performClick();
		assertFalse(settings.getBoolean("boosted", true));
		assertEquals(1000, settings.getInt("volume", 0));
		assertEquals("Boost OFF", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_disabled, imageOf(main, R.id.boostImageView));
		assertTrue(shadowOf(notifier).getAllNotifications().isEmpty());

		// Turning boost on posts a notification the user cannot clear, which reopens the app
		// through SplashActivity, and schedules an alarm whose PendingIntent resolves to
		// VolumeBoosterService.
		boost.performClick();
		assertTrue(settings.getBoolean("boosted", false));
		assertEquals("Boost ON", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_enabled, imageOf(main, R.id.boostImageView));
		Notification notification = shadowOf(notifier).getNotification(710927);
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertEquals(SplashActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		Intent service = shadowOf(shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation)
				.getSavedIntent();
		assertEquals(VolumeBoosterService.class.getName(),
				app.getPackageManager().resolveService(service, 0).serviceInfo.name);

		// The knob stands at 1000: one step back gives (126 + 125.9 - 3) * 3.97.
		turn(main, 120, 110);
		assertEquals(988, settings.getInt("volume", 0));
	}

	@Test
	public void ratePromptCountsAndStopsOnceRated() {
		// Each boost click adds one to launch_count and shows the rate dialog until the user
		// chooses to rate.
		MainActivity main = start();
		View boost = main.findViewById(R.id.boostImageView);

		boost.performClick();
		Dialog later = ShadowDialog.getLatestDialog();
		assertTrue(later.isShowing());
		assertEquals(1, rater.getLong("launch_count", 0));
		// The dialog hides its other-app button, and maybe later only dismisses it without opening
		// anything.
		assertEquals(View.GONE, later.findViewById(R.id.another_cool_app_btn).getVisibility());
		later.findViewById(R.id.maybe_later).performClick();
		assertFalse(later.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		boost.performClick();
		Dialog rated = ShadowDialog.getLatestDialog();
		assertNotSame(later, rated);
		assertEquals(2, rater.getLong("launch_count", 0));
		rated.findViewById(R.id.i_love_it).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=vintage.audio.tools.volumebooster", store.getDataString());
		assertFalse(rated.isShowing());

		// Once the user has rated, a click shows no dialog and the count stays at 2.
		boost.performClick();
		assertSame(rated, ShadowDialog.getLatestDialog());
		assertEquals(2, rater.getLong("launch_count", 0));
	}

	@Test
	public void backLeavesWithoutAppOfTheDay() {
		// With no app of the day shown, back finishes the activity at once.
		MainActivity main = start();
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
