/*
 * Provides a rotary knob as an ImageView that rotates its pointer image and reports a 0..1000
 * progress value to one listener. The touch handler measures each finger's angle around the view's
 * center, turns the knob a fixed 3 degrees per move event in the direction of travel, and keeps
 * the angle between -127 and 127 degrees. setProgress converts a saved value back into an angle
 * without calling the listener.
 */
package vintage.audio.tools.volumebooster;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PotentiometerView extends ImageView {
	/**
	 * Rotation in degrees, kept in [-127, 127] by the move handler and drawn in onDraw.
	 */
	private float angle = 0;
	/**
	 * Angle of the previous touch around the center, used to find the direction of the next move.
	 */
	private float theta_old = 0;
	private PotentiometerListener listener;

	public interface PotentiometerListener {
		public void onPotentiometerChanged(int progress);
	}

	public PotentiometerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public PotentiometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PotentiometerView(Context context) {
		super(context);
		initialize();
	}

	public void setPotentiometerListener(PotentiometerListener l) {
		listener = l;
	}

	/**
	 * Returns the touch's angle around the view center in degrees, 0 to 360. Example: a touch
	 * straight right of center gives atan2(0, 1) = 0; straight below gives 90, since screen y
	 * grows downward.
	 */
	private float getTheta(float touchX, float touchY) {
		float sx = touchX  - ( getWidth() / 2.0f),
			  sy = touchY - ( getHeight() / 2.0f);
		float length = (float) Math.sqrt(sx * sx + sy * sy);
		float nx = sx / length,
			  ny = sy / length;
		float theta = (float) Math.atan2(ny, nx);
		final float rad2deg = (float) (180.0f/Math.PI);
		float thetaDeg = theta * rad2deg;
		return (thetaDeg < 0) ? thetaDeg + 360.0f : thetaDeg;
	}	
	
	public void initialize() {
		setImageResource(R.drawable.pointer);

		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent evt) {
				float x = evt.getX(0), 
					y = evt.getY(0),
					theta = getTheta(x, y);
				
				final int action = evt.getAction();

				// Masking strips the pointer index, so ACTION_POINTER_DOWN from a second finger is
				// recognized; angles are always read from pointer 0.
				switch (action & MotionEvent.ACTION_MASK) {

				case (MotionEvent.ACTION_MOVE): {
					// Only the direction of travel counts. Each move event that changes the angle
					// turns the knob by a fixed 3 degrees, however far the finger went. A change
					// across 0/360 degrees is folded back into ±180.
					float delta_theta = theta - theta_old;
					theta_old = theta;
					if (delta_theta > 180) delta_theta -= 360;
					if (delta_theta < -180) delta_theta += 360;
					if (delta_theta == 0) break;
					int step = delta_theta > 0 ? 1 : -1;
					float newAngle = angle + step * 3;
					// A step that would leave the range is dropped, so the knob stops at its end
					// rather than wrapping.
					if (-127.0f <= newAngle && 127.0f >= newAngle) {
						angle = newAngle;
						invalidate();
						notifyListener(angle);
					}
					break;

				}
				case (MotionEvent.ACTION_DOWN):
				case (MotionEvent.ACTION_POINTER_DOWN):
				{
					// Resets the reference angle on touch-down, so the first move is measured from
					// where the finger landed, not from the last gesture.
					theta_old = theta;
					break;
				}
				default:
					break;
				}

				return true;
			}
		});
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

	}

	private void notifyListener(float angle) {
		if (listener != null) {
			// Maps angle to progress: -126 gives 0, 0 gives (int) 500.22 = 500, and 126 gives
			// (int) 1000.44 = 1000; the extra degree at each end can give -3 or 1004.
			int progress =(int) ((126.0f + angle) * 3.97f);
			listener.onPotentiometerChanged(progress);
		}
	}

	/**
	 * The canvas is turned before the ImageView draws, so the pointer image appears rotated around
	 * the view center.
	 */
	protected void onDraw(Canvas c) {
		// Rotate the canvas by the current potentiometer angle
		c.rotate(angle, getWidth() / 2, getHeight() / 2);


		super.onDraw(c);
	}

	public void setProgress(int progress) {
		// Inverse of notifyListener's mapping: progress 500 gives 125.94 - 126 = about -0.06
		// degrees, and 1000 gives about 125.9.
		angle = (progress / 3.97f) - 126.0f;
		invalidate();
	}
}
