package hundred.five.tools.ads;

import android.app.Activity;

/**
 * Stand-in for the maker's ad library, which no registry serves. It shows no ads and has no app
 * of the day, so the app runs without it.
 */
public class HfAds {

	public HfAds(Activity activity, Object options) {
	}

	public void onCreate() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Returns true when an app of the day was shown. There is none here.
	 */
	public boolean showAppOfTheDay() {
		return false;
	}
}
