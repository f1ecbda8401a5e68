/*
 * Decides when to show a rating prompt and shows it, keeping its launch counter, a last-shown time
 * and an opt-out flag in the private "apprater" preferences file. A caller runs doRate on each
 * occasion it wants to offer the prompt; doRate counts the call and, once past its thresholds,
 * opens showRateDialog. The dialog's rate button opens the store page for this package and sets
 * the opt-out flag, after which doRate returns at once.
 */
package vintage.audio.tools.volumebooster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import hundred.five.tools.ads.HfAds;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 0;
	private final static int LAUNCHES_UNTIL_PROMPT = 0;
	
	private Boolean showDialog = true;

	private Context context = null;
	private SharedPreferences prefs = null;
	
	private HfAds hfAds = null;

	public AppRater(Context context, HfAds hfAds) {
		this.context = context;
		this.hfAds = hfAds;
		prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}

	public Boolean doRate() {
		Boolean result = true;
		
		// Once the user has opted out, calls are not counted and the method returns true without
		// showing anything.
		if ( (!showDialog) || (prefs.getBoolean("dontshowagain", false)) ) {
			return result;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// The count is committed before any early return, so every counted call is kept even when
		// no dialog follows.
		editor.commit();
		if (DAYS_UNTIL_PROMPT > launch_count)
			return false;

		// Wait at least n days before opening
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// With both thresholds at 0, neither part holds after a normal run, so the dialog opens on
		// every call until the user opts out. Example: count 1, stored time 0, then 1 < 0 and now
		// < 0 + 0 are both false.
		if (launch_count < LAUNCHES_UNTIL_PROMPT || System.currentTimeMillis() < date_firstLaunch + DAYS_UNTIL_PROMPT) {
			return result;
		}

		// false tells the caller that the dialog was opened on this call.
		result = false;
		showRateDialog(editor);

		// The stored time is rewritten each time the dialog opens, so it holds the last showing,
		// not the first launch.
		editor.putLong("date_firstlaunch", System.currentTimeMillis());
		editor.commit();
		
		return result;
	}

	public void showRateDialog(final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);

		Button iloveitButton = dialog.findViewById(R.id.i_love_it);
		iloveitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ context.getPackageName())));
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				dialog.dismiss();
			}
		});

		Button laterButton = dialog.findViewById(R.id.maybe_later);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button anotherCoolAppButton = dialog.findViewById(R.id.another_cool_app_btn);
		// The third button in the layout is hidden, so only the rate and later choices are
		// offered.
		anotherCoolAppButton.setVisibility(View.GONE);

		dialog.show();
	}
}
