/*
 * A FrameLayout that draws one guitar string image, knows the string's target frequency and
 * forwards touches to a StringListener. Color changes (cyan for active, red for error, cyan flash
 * for a poly hit) are posted to the view's thread. A timed reset runs on a Handler and returns the
 * string to transparent. In poly mode it adds red, blue and green pick images: setRedPickFreq
 * slides the red pick left or right in proportion to the detuning and fades the green pick in as
 * the note nears the target. Layout changes recenter all picks.
 */
package com.quavefen.tunerlib.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.animation.ResizeAnimation;
import com.quavefen.tunerlib.fragment.RulerFragment;
import com.quavefen.tunerlib.listener.StringListener;

public class GuitarString extends FrameLayout implements View.OnTouchListener {

	/**
	 * Indexed by StringName ordinal, so this order must match the enum: E_HIGH, at ordinal 5,
	 * shows as "e".
	 */
	private static final String[] STRING_DISPLAY_NAME = { "E", "A", "D", "G", "B", "e" };

	/**
	 * Inclusive tolerance for isMatch; Tuner uses twice this value as its larger-miss limit.
	 */
	public static final double HERTZ_THRESHHOLD = 0.35;

	private ImageView string;
	private ImageView redPick;
	private ImageView bluePick;
	private ImageView greenPick;
	private double frequency;
	private boolean isActive = false;
	/**
	 * Maintained by the animator listener attached in addRedPick.
	 */
	protected boolean isRedPickAnimating;
	/**
	 * Direction of the last animation that was started; together with isRedPickAnimating it
	 * decides whether a new move is skipped.
	 */
	private boolean lastAnimateLeft;

	private final StringName name;
	private StringListener stringListener;

	/**
	 * The layout listener recenters the picks whenever this view's bounds change. The string image
	 * fills the whole view and stretches to fit.
	 */
	public GuitarString(Context context, StringName name, double frequency) {
		super(context);
		addOnLayoutChangeListener(new FrameLayout.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				centerPicks();
			}
		});
		this.string = new ImageView(context);
		LayoutParams imageLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		imageLP.gravity = Gravity.CENTER_VERTICAL;
		this.string.setLayoutParams(imageLP);
		this.string.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(this.string);

		this.name = name;
		setFrequency(frequency);
		setOnTouchListener(this);
	}

	/**
	 * Centers each pick horizontally: a 40 px pick in a 400 px view goes to x 180. This also moves
	 * an offset red pick back to the center.
	 */
	protected void centerPicks() {
		if (redPick != null) {
			redPick.setX((getWidth() - redPick.getWidth()) / 2.0F);
		}
		if (bluePick != null) {
			bluePick.setX((getWidth() - bluePick.getWidth()) / 2.0F);
		}
		if (greenPick != null) {
			greenPick.setX((getWidth() - greenPick.getWidth()) / 2.0F);
		}
	}

	public enum StringName {
		E, A, D, G, B, E_HIGH
	}

	public double getFrequency() {
		return frequency;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	/**
	 * For a target of 110 Hz, 110.3 matches and 110.4 does not.
	 */
	public boolean isMatch(double freq) {
		return Math.abs(frequency - freq) <= HERTZ_THRESHHOLD;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public StringName getName() {
		return name;
	}

	public String getDisplayName() {
		return STRING_DISPLAY_NAME[name.ordinal()];
	}

	/**
	 * Every touch event (down, move or up) reports a pick. The event is consumed only when a
	 * listener is set.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("", "String " + name + " was touched!");

		boolean isTouched = false;
		if (stringListener != null) {
			stringListener.onStringPicked(this);
			isTouched = true;
		}
		return isTouched;
	}

	/**
	 * Cancels any pending red or blue reset first, so that a delayed reset cannot clear the cyan
	 * highlight.
	 */
	public void start() {
		resetColorHandler.removeCallbacks(resetColorFilter);
		post(new Runnable() {

			@Override
			public void run() {
				string.setColorFilter(Color.CYAN);
			}
		});
	}

	public StringListener getStringListener() {
		return stringListener;
	}

	public void setStringListener(StringListener stringListener) {
		this.stringListener = stringListener;
	}

	public void stop() {
		post(new Runnable() {

			@Override
			public void run() {
				string.setColorFilter(Color.TRANSPARENT);
			}
		});
	}

	private Runnable resetColorFilter = new Runnable() {

		@Override
		public void run() {
			string.setColorFilter(Color.TRANSPARENT);
		}
	};

	/**
	 * Created without a Looper argument, so it runs on the Looper of the thread that constructs
	 * this view.
	 */
	private Handler resetColorHandler = new Handler();

	/**
	 * Shows red for 500 ms, then clears. Each new call restarts the 500 ms timer.
	 */
	public void markError() {
		post(new Runnable() {

			@Override
			public void run() {
				string.setColorFilter(Color.RED);
				resetColorHandler.removeCallbacks(resetColorFilter);
				resetColorHandler.postDelayed(resetColorFilter, 500);
			}
		});
	}

	public void setImageBitmap(Bitmap img) {
		string.setImageBitmap(img);
	}

	/**
	 * The add methods create each pick only once and then just make it visible again, so switching
	 * poly mode repeatedly reuses the same views.
	 */
	public void startPolyTuner() {
		addRedPick();
		addBluePick();
		addGreenPick();
	}

	public void stopPolyTuner() {
		if (redPick != null)
			redPick.setVisibility(INVISIBLE);
		if (bluePick != null)
			bluePick.setVisibility(INVISIBLE);
		if (greenPick != null)
			greenPick.setVisibility(INVISIBLE);
	}

	/**
	 * Scales the pick to the full view height while keeping the bitmap's aspect ratio: a 50x100
	 * bitmap in a 200 px tall, 400 px wide view gives w 100 and x 150. The final size is w by h,
	 * set after addView.
	 */
	private void addBluePick() {
		if (bluePick == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blue_pick);
			bluePick = new ImageView(getContext());
			bluePick.setImageBitmap(bitmap);
			float h = getHeight();
			int w = (int) (h * ((double) bitmap.getWidth() / bitmap.getHeight()));
			float x = (float) ((getWidth() - w) / 2.0);

			bluePick.setY((float) ((getHeight() - h) / 2.0));
			bluePick.setX(x);
			bluePick.setScaleType(ImageView.ScaleType.FIT_XY);

			LayoutParams lp = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
			bluePick.setLayoutParams(lp);
			addView(bluePick);

			// reset width and height
			bluePick.getLayoutParams().width = w;
			bluePick.getLayoutParams().height = (int) h;
		}
		bluePick.setVisibility(VISIBLE);
	}

	private void addGreenPick() {
		if (greenPick == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green_pick);
			greenPick = new ImageView(getContext());
			greenPick.setImageBitmap(bitmap);
			float h = getHeight();
			int w = (int) (h * ((double) bitmap.getWidth() / bitmap.getHeight()));
			float x = (float) ((getWidth() - w) / 2.0);

			greenPick.setY((float) ((getHeight() - h) / 2.0));
			greenPick.setX(x);
			greenPick.setScaleType(ImageView.ScaleType.FIT_XY);

			LayoutParams lp = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
			greenPick.setLayoutParams(lp);
			addView(greenPick);

			// reset width and height
			greenPick.getLayoutParams().width = w;
			greenPick.getLayoutParams().height = (int) h;
		}
		greenPick.setVisibility(VISIBLE);
		// Starts fully transparent each time; setRedPickFreq sets its opacity from the detuning.
		greenPick.setAlpha(0);
	}

	private void addRedPick() {
		if (redPick == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_pick);
			redPick = new ImageView(getContext());
			redPick.setImageBitmap(bitmap);
			int h = getHeight();
			int w = (int) (h * ((double) bitmap.getWidth() / bitmap.getHeight()));
			float x = (float) ((getWidth() - w) / 2.0);

			redPick.setY((float) ((getHeight() - h) / 2.0));
			redPick.setX(x);
			redPick.setScaleType(ImageView.ScaleType.FIT_XY);

			LayoutParams lp = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
			redPick.setLayoutParams(lp);
			addView(redPick);

			// reset width and height
			redPick.getLayoutParams().width = w;
			redPick.getLayoutParams().height = h;

			// A single listener is registered on the pick's animator and tracks whether a slide is
			// running, for the skip test in setRedPickFreq.
			redPick.animate().setListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					isRedPickAnimating = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isRedPickAnimating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					isRedPickAnimating = false;
				}
			});
		}
		redPick.setVisibility(VISIBLE);
	}

	public void setStringHeight(int h) {
		string.getLayoutParams().height = h;
	}

	public void setStringSizeWithAnimation(int h, int w, long tempoDuration) {
		ResizeAnimation ra = new ResizeAnimation(string, w, h);
		ra.setDuration(tempoDuration);
		string.startAnimation(ra);
	}

	/**
	 * Maps the detuning onto the view width. The denominator on either side reduces to
	 * RULER_THRESHOLD, so zero detuning centers the pick, and a detuning of plus or minus
	 * RULER_THRESHOLD puts the pick's center at the right or left edge. The result is clamped so
	 * the pick stays inside the view. Its position is computed on the caller's thread; the view
	 * updates are posted.
	 */
	public void setRedPickFreq(double freq) {
		if (redPick != null) {
			double dif = freq - getFrequency();
			int newX;
			if (dif > 0) {
				newX = (int) ((getWidth() / 2) + (getWidth() / 2) * dif / ((getFrequency() + RulerFragment.RULER_THRESHOLD) - getFrequency())) - redPick.getWidth() / 2;
				if (newX > getWidth() - redPick.getWidth()) {
					newX = getWidth() - redPick.getWidth();
				}
			} else {
				newX = (int) ((getWidth() / 2) + (getWidth() / 2) * dif / (getFrequency() - (getFrequency() - RulerFragment.RULER_THRESHOLD))) - redPick.getWidth() / 2;
				if (newX < 0) {
					newX = 0;
				}
			}

			post(new Runnable() {

				@Override
				public void run() {
					// Opacity is 1 minus the detuning in Hz: a detuning of 0 is opaque and a
					// detuning of 0.5 Hz is half transparent.
					greenPick.setAlpha(1.0F - (float) Math.abs(dif));
				}
			});

			final int x = newX;
			// Crossing the full width takes 2000 ms; a 100 px move in a 400 px view takes 500 ms.
			final int duration = (int) (Math.abs(newX - redPick.getX()) / getWidth() * 2000f);
			// skip while an animation in the same direction is still running
			if (isRedPickAnimating && ((lastAnimateLeft && newX - redPick.getX() < 0) || (!lastAnimateLeft && newX - redPick.getX() > 0)) || x == redPick.getX()) {

			} else {
				// Reached when there is a real move that does not continue a slide already running
				// in the same direction.
				lastAnimateLeft = newX - redPick.getX() < 0;
				post(new Runnable() {

					@Override
					public void run() {
						redPick.animate().x(x).setDuration(duration);
					}
				});
			}
		}
	}

	/**
	 * Same timed reset as markError, but with a cyan flash; in poly mode it marks the single
	 * string with a detected frequency.
	 */
	public void markBlue() {
		post(new Runnable() {

			@Override
			public void run() {
				string.setColorFilter(Color.CYAN);
				resetColorHandler.removeCallbacks(resetColorFilter);
				resetColorHandler.postDelayed(resetColorFilter, 500);
			}
		});
	}

}
