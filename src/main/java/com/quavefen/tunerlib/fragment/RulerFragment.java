/*
 * Draws a tuning ruler and moves a pick along it to show how far the incoming pitch is from the
 * current string. On the first layout pass it measures the fragment and builds the ruler's views:
 * a center line, two gradient scales, a red pick, a blue pick, a hidden green pick, a string-name
 * label and a transparent surface for a Hz readout. Through the TunerListener callbacks,
 * onStringChanged stores the target string and onFreqIn does the per-sample work. onFreqIn draws
 * the signed Hz offset, slides the red pick in proportion to it and fades in the green pick as the
 * offset nears zero. The volatile flags isAnimating and lastAnimateLeft are shared between
 * onFreqIn and the red pick's animator listener.
 */
package com.quavefen.tunerlib.fragment;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.listener.TunerListener;
import com.quavefen.tunerlib.ui.GuitarString;

public class RulerFragment extends Fragment implements TunerListener {
	private static final int MAX_RGBA = 255;
    private int fragmentWidth;
	/**
	 * Hz offset that maps to half the fragment width, so the ruler spans plus or minus this much
	 * around the target.
	 */
	public static final double RULER_THRESHOLD = 30.0;
	private ImageView redPick;
	private GuitarString currentString;
	private ImageView greenPick;
	private SurfaceView freqSurfaceView;
	private SurfaceHolder sfHolder;
	private FrameLayout view;
	private TextView strNameTV;
	/**
	 * Direction of the most recently started red pick animation. Together with isAnimating, it
	 * keeps onFreqIn from restarting a slide already heading the same way.
	 */
	private volatile boolean lastAnimateLeft;
	private volatile boolean isAnimating = false;
	
	private MainFragment.OnFragmentInteractionListener mListener;
	/**
	 * Set to the full fragment height on first layout. Every pick is scaled to this height.
	 */
	private int pickHeight;
	private int fragmentHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (FrameLayout)inflater.inflate(R.layout.fragment_ruler, container, false);
        
        // Width and height are zero until layout has run, so the views are built from a global
        // layout listener. The done flag stops them being rebuilt, since this callback fires on
        // every later layout pass.
        ViewTreeObserver vto = view.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
        	private boolean done = false;
            @Override 
            public void onGlobalLayout() {
            	if (!done) {
	            	fragmentWidth = getView().getWidth();
	            	fragmentHeight = getView().getHeight();
	            	pickHeight = fragmentHeight;
	            	// In a FrameLayout, later children draw on top. The red pick is added first,
	            	// so the blue pick, green pick, label and surface all sit above it.
	            	createSargel();
	            	addRedPick();
	            	addBluePick();
	            	done = true;
            	}
            } 
        });
        return view;
    }
    private void createSargel() {
    	/* Center green line. */
		Bitmap bmCenter = BitmapFactory.decodeResource(view.getResources(), R.drawable.green_line_tall_center);
		ImageView ivCenter = new ImageView(view.getContext());
		ivCenter.setImageBitmap(bmCenter);
        // Centers the line horizontally. With a width of 600 and a bitmap 10 px wide, x = 300 - 5
        // = 295.
        ivCenter.setX((float) (fragmentWidth/2.0 - bmCenter.getWidth()/2.0));
        ivCenter.setY(0);
		ivCenter.setScaleType(ScaleType.FIT_XY);
		view.addView(ivCenter, bmCenter.getWidth(), fragmentHeight);
		
		// Each side scale fills the space from an edge to the center line, 300 - 5 = 295 px in the
		// example above.
		int width = (int) ( (fragmentWidth/2 - bmCenter.getWidth()/2.0) );
		
		/* Left sargel. */
		Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.gradiant_sargel_640_px_left);
		ImageView iv = new ImageView(view.getContext());
		iv.setImageBitmap(bm);
		// Puts the scales in the bottom two thirds of the fragment. With a height of 300, y is 100
		// and the scale height is 200.
		iv.setY(fragmentHeight - fragmentHeight/1.5f);
		iv.setScaleType(ScaleType.FIT_XY);
		view.addView(iv, width, (int)(fragmentHeight/1.5));
		
		/* Right sargel. */
		bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.gradiant_sargel_640_px);
		iv = new ImageView(view.getContext());
		iv.setImageBitmap(bm);
		// The right scale starts just past the center line's right edge.
		iv.setX((float) (fragmentWidth/2.0 + bmCenter.getWidth()/2.0));
		iv.setY(fragmentHeight - fragmentHeight/1.5f);
		iv.setScaleType(ScaleType.FIT_XY);
		view.addView(iv, width, (int)(fragmentHeight/1.5));
    }
    

	private void addBluePick() {
		Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.blue_pick);
		ImageView iv = new ImageView(view.getContext());
		iv.setImageBitmap(bm);
		
		// Scales the bitmap to pickHeight while keeping its aspect ratio. A 100x200 bitmap with
		// pickHeight 300 becomes 150 px wide.
		int width = (int) (pickHeight * ((double)bm.getWidth() / bm.getHeight()));
		
		float x = (float) ((fragmentWidth - width) / 2.0);
		// Shifts the pick up by 45% of the height, so only its lower part shows inside the
		// fragment.
		iv.setY((float) -(fragmentHeight*0.45));
		iv.setX(x);
		iv.setScaleType(ScaleType.FIT_XY);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(bm.getWidth(), bm.getHeight());
		iv.setLayoutParams(params );
		view.addView(iv);

		// Resizes through the same params object set before addView, giving the pick its scaled
		// size.
		iv.getLayoutParams().width = width;
		iv.getLayoutParams().height = pickHeight;
		
		// The green pick is added after the blue one at the same spot, so it can fade in over it.
		addGreenPick();
		
		strNameTV = new TextView(view.getContext());
		strNameTV.setText("");
		strNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, pickHeight * 0.3f);
		strNameTV.setTextColor(Color.WHITE);
		strNameTV.setWidth(width);
		strNameTV.setHeight(pickHeight);
		strNameTV.setX(x);
		// The label has the pick's width and x, and starts 5% of the pick height below the pick's
		// top.
		strNameTV.setY((int)(iv.getY() + (pickHeight * 0.05)));

		strNameTV.setGravity(Gravity.CENTER_HORIZONTAL);
		view.addView(strNameTV);
		
		freqSurfaceView = new SurfaceView(view.getContext());
		view.addView(freqSurfaceView);
		// The surface is placed above the window so its readout shows over the other views. The
		// transparent format leaves everything except the text see-through.
		freqSurfaceView.setZOrderOnTop(true); 
		sfHolder = freqSurfaceView.getHolder();
		sfHolder.setFormat(PixelFormat.TRANSPARENT);
		freqSurfaceView.getLayoutParams().height = 40;
		freqSurfaceView.getLayoutParams().width = (int) (width * 1.6);
		// The surface is 40 px high and 1.6 times the pick's width, centered over the pick and
		// sitting directly above its top. For a pick 150 px wide it is 240 px wide and starts 45
		// px left of the pick.
		freqSurfaceView.setX(iv.getX() - (freqSurfaceView.getLayoutParams().width - width)/2);
		freqSurfaceView.setY(iv.getY() - 40);
		
	} 
	

	private void addGreenPick() {
		Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.green_pick);
		greenPick = new ImageView(view.getContext());
		greenPick.setImageBitmap(bm);
		
		int width = (int) (pickHeight * ((double)bm.getWidth() / bm.getHeight()));
		
		float x = (float) ((fragmentWidth - width) / 2.0);
		greenPick.setY((float) -(fragmentHeight*0.45));
		greenPick.setX(x);
		greenPick.setScaleType(ScaleType.FIT_XY);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(bm.getWidth(), bm.getHeight());
		greenPick.setLayoutParams(params );
		view.addView(greenPick);

		greenPick.getLayoutParams().width = width;
		greenPick.getLayoutParams().height = pickHeight;
		greenPick.setAlpha(0f);
	}
	
	private void addRedPick() {
		Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.red_pick);
		ImageView iv = new ImageView(view.getContext());
		iv.setImageBitmap(bm);
		
		int width = (int) (pickHeight * ((double)bm.getWidth() / bm.getHeight()));
		
		float x = (float) ((fragmentWidth - width) / 2.0);
		iv.setY((float) -(fragmentHeight*0.45));
		iv.setX(x);
		iv.setScaleType(ScaleType.FIT_XY);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(bm.getWidth(), bm.getHeight());
		iv.setLayoutParams(params );
		view.addView(iv);

		iv.getLayoutParams().width = width;
		iv.getLayoutParams().height = pickHeight;
		redPick = iv;
		// Keeps isAnimating in step with the red pick's property animations, which onFreqIn
		// starts.
		redPick.animate().setListener(new AnimatorListener() {
			public void onAnimationStart(Animator animation) {
				isAnimating  = true;
			}

			public void onAnimationRepeat(Animator animation) {
			}

			public void onAnimationEnd(Animator animation) {
				isAnimating = false;
			}

			public void onAnimationCancel(Animator animation) {
				isAnimating = false;
			}
		});
	}

	
	/**
	 * Clears the surface, then draws the offset twice. A black copy at alpha 153 is offset 1.5 px
	 * right and down as a shadow, then a white copy goes on top. An offset of 2.34 reads "+2.3
	 * Hz", and an offset of -2.34 reads "-2.3 Hz" from the format's own sign.
	 */
	private void drawFreq(Canvas canvas, double diff) {
		clearCanvas(canvas);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(this.getResources().getColor(android.R.color.black));
		paint.setTextSize((int)(canvas.getWidth() * 0.22));
		paint.setTextAlign(Align.CENTER);
		paint.setAlpha(153);
		canvas.drawText( (diff > 0 ? "+" : "") + String.format("%.1f", diff) + " Hz", canvas.getWidth()/2 + 1.5f, 28.5f, paint);
		
		paint.setColor(this.getResources().getColor(android.R.color.white));
		paint.setAlpha(MAX_RGBA);
		canvas.drawText( (diff > 0 ? "+" : "") + String.format("%.1f", diff) + " Hz", canvas.getWidth()/2, 27f, paint);
	}
	
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interaction interface. If it doesn't, the cast
            // failure is rethrown with a clearer message.
            mListener = (MainFragment.OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
	@Override
	public void onStringChanged(GuitarString nextGs) {
		// The string is stored even before layout has made the label. onFreqIn later fills the
		// label if it is still empty.
		currentString = nextGs;
		if (strNameTV != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					strNameTV.setText(currentString.getDisplayName());	
					View v = getActivity().findViewById(R.id.tunerLayout);
					v.invalidate();
				}
			});
		}

	}
	@Override
	public void onStringTuned(GuitarString nextGs) {
	}
	@Override
	public void onFreqIn(final double freq) {
		// Does nothing until layout has created the picks and surface and a target string has been
		// set.
		if (currentString != null && redPick != null && sfHolder != null) {
			Canvas canvas = sfHolder.lockCanvas();
			if (canvas != null) {
				drawFreq(canvas, freq - currentString.getFrequency());
	        	sfHolder.unlockCanvasAndPost(canvas);
	        }
			// Covers a string change that arrived before the label existed.
			if (strNameTV.getText().equals("")) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						strNameTV.setText(currentString.getDisplayName());	
					}
				});
				
			}
			int newX;
			final double dif = freq - currentString.getFrequency();
			if (dif > 0) {
				// The denominator reduces to RULER_THRESHOLD, so ±30 Hz spans half the width. With
				// width 600 and dif 15: 300 + 300*15/30 = 450, less half the pick width. This
				// branch stops the left edge at width minus a pick, so the whole pick stays in view.
				newX = (int) ((fragmentWidth/2 + (fragmentWidth/2 * dif) / ((currentString.getFrequency() + RULER_THRESHOLD) - currentString.getFrequency()))) - redPick.getWidth()/2;
				if (newX > fragmentWidth - redPick.getWidth()) {
					newX = fragmentWidth - redPick.getWidth();
				}
			} else {
				// This branch mirrors the positive one and clamps at the left edge. With width 600
				// and dif -15: 300 - 150 = 150, less half the pick width, and never below 0.
				newX = (int) ((fragmentWidth/2 + (fragmentWidth/2 * dif) / (currentString.getFrequency() - (currentString.getFrequency() - RULER_THRESHOLD)))) - redPick.getWidth()/2;
				if (newX < 0) {
					newX = 0;
				}
			}
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Alpha is 1 at a perfect match, 0.5 when 0.5 Hz off, and 0 or less once 1 Hz
					// or more off.
					greenPick.setAlpha(1f - (float) Math.abs(dif));	
				}
			});
		
			final int x = newX;
	        // The duration scales with the distance, so crossing the whole width takes 2000 ms. A
	        // 150 px move on a 600 px ruler takes 500 ms.
	        final int duration = (int)((float)Math.abs(newX - redPick.getX()) / fragmentWidth * 2000f);
			// A new animation starts when none is running, or when the target lies in the opposite
			// direction from the running slide. A running slide that is already heading the right
			// way is left alone.
			if (!isAnimating || !((lastAnimateLeft && newX - redPick.getX() < 0) || (!lastAnimateLeft && newX - redPick.getX() > 0))) {
				// If the pick is already at the target, no animation is started.
				if (x != redPick.getX()){
					lastAnimateLeft = newX - redPick.getX() < 0;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							redPick.animate().x(x).setDuration(duration);
						}
					});
				}
			}
			
		}
	}
	
	public void onHiddenChanged(boolean hidden) {
		// The surface is drawn on top of the window, so its readout is wiped when the fragment is
		// hidden.
		if (hidden && sfHolder != null) {
			Canvas canvas = sfHolder.lockCanvas();
			if (canvas != null) {
				clearCanvas(canvas);
	        	sfHolder.unlockCanvasAndPost(canvas);
	        }
		}
		super.onHiddenChanged(hidden);
		
	}
	private void clearCanvas(Canvas canvas) {
		// CLEAR mode sets every pixel to transparent instead of blending over the old text.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

}
