/*
 * Draws a guitar bridge, a sound hole and six string holders with their strings, each sized from
 * the fragment's measured width and height, then starts the tuning pipeline. A global layout
 * listener does the first build once the view has a size, and then creates a Tuner over the string
 * views, links it to the ruler and right fragments, and starts a PolyphonicProcessor that feeds it
 * frames. Later layout passes rescale every view with 300 ms animations, but only after
 * resizeOnNextGlobalLayout has set the flag. The processor is stopped when the view is destroyed,
 * and stopPP and startPP can also stop and restart it.
 */
package com.quavefen.tunerlib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.animation.ResizeAnimation;
import com.quavefen.tunerlib.dsp.PolyphonicProcessor;
import com.quavefen.tunerlib.model.Tuner;
import com.quavefen.tunerlib.ui.GuitarString;

import java.util.ArrayList;
import java.util.Locale;

public class MainFragment extends Fragment {
    private static final String DRAWABLE = "drawable";
    private final String HOLDER_IMAGE_PREFIX = "str_holder";
    private final String STRING_IMAGE_PREFIX = "string_";
    /**
     * Root FrameLayout of the inflated layout; every image built here is added to it as a child.
     */
    protected FrameLayout view;
    private OnFragmentInteractionListener mListener;
    private ImageView bridge;
    private ImageView soundhole;
    /**
     * guitarStrings and holders are filled in the same loop, so index i in both lists, in
     * strArrayNames and in strArrayfreqs refers to the same string.
     */
    private ArrayList<GuitarString> guitarStrings;
    private ArrayList<ImageView> holders;
    /**
     * Stays null until startTuner runs on the first layout, so stopPP and startPP do nothing
     * before then.
     */
    private PolyphonicProcessor pp;
    private Tuner tuner;

    /* guitar strings array */
    public static final String strArrayNames[] = {"e", "a", "d", "g", "b", "e_high"};
    /* the EFFECTIVE frequency */
    public static final double strArrayfreqs[] = {82.41, 110., 146.83, 196., 246.94, 329.63};

    /**
     * Filled in createStrings with the y of each holder's center, in strArrayNames order.
     */
    protected float stringsCy[] = new float[6];
    protected int fragmentWidth;
    protected int fragmentHeight;
    protected int bridgeViewWidth;
    protected int bridgeViewHeight;
    /* string pos */
    private float stringsX;
    /**
     * Set by resizeOnNextGlobalLayout and cleared by the next layout pass that reacts to it.
     */
    protected boolean shouldResize;

    /**
     * Top of the bridge, which is centered vertically; resizeAllChildren uses a local of the same
     * name and leaves this field as createBridge set it.
     */
    protected float bridgeY;

    public Tuner getTuner() {
        return tuner;
    }

    public MainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (FrameLayout) inflater.inflate(R.layout.fragment_main, container, false);
        // The listener stays registered, so it runs on every layout pass: the first pass builds
        // the views, and later passes act only when a resize was requested.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean done = false;
            @Override
            public void onGlobalLayout() {
                // The order matters: createHole uses bridgeViewHeight, createStrings uses the
                // bridge's position and width, and startTuner needs guitarStrings.
                if (!done) {
                    fragmentWidth = MainFragment.this.getView().getWidth();
                    fragmentHeight = MainFragment.this.getView().getHeight();
                    createBridge(0.91);
                    createHole();
                    createStrings();
                    startTuner();
                    done = true;
                } else if (shouldResize) {
                    // The flag is cleared before the resize, so one request gives one resize.
                    shouldResize = false;
                    fragmentWidth = MainFragment.this.getView().getWidth();
                    fragmentHeight = MainFragment.this.getView().getHeight();
                    resizeAllChildren();
                }
            }
        });
        return view;
    }

    protected void startTuner() {
        tuner = new Tuner(guitarStrings);

        // The ruler is found through the activity's fragment manager and the right fragment
        // through this fragment's own; each cast fails if the id holds another fragment type.
        RulerFragment rf = (RulerFragment)getActivity().getFragmentManager().findFragmentById(R.id.rulerFragment);
        tuner.addTunerListener(rf);

        RightFragment rightFragment = (RightFragment)getFragmentManager().findFragmentById(R.id.rightFragment);
        tuner.addTuneDiffListener(rightFragment);
        tuner.addTunerListener(rightFragment);

        tuner.start();

        // init static fields such as threshold...
        PolyphonicProcessor.init(1);

        // The tuner is the DSP listener, so each PCP is handed to it on the recorder thread.
        pp = new PolyphonicProcessor(tuner);
        pp.start();
    }

    /**
     * Keeps createRuler to a single run, so repeated resizes never stack extra ruler images.
     */
    private boolean rulerCreated;
    protected void resizeAllChildren() {
        final int animationTime = 300;

        // The divisor brings the current bridge height to 0.91 of the new fragment height, and
        // dividing both sides by it keeps the aspect ratio. For example, a height of 910 with a
        // new fragment height of 500 gives a ratio of 2, so a width of 300 becomes 150.
        double ratio = bridge.getLayoutParams().height / (fragmentHeight * 0.91);
        bridgeViewWidth = (int)(bridge.getLayoutParams().width / ratio);
        bridgeViewHeight = (int)(bridge.getLayoutParams().height / ratio);
        int bridgeY = (int)((fragmentHeight - bridgeViewHeight) / 2.0);

        // Here the hole is sized to 0.83 of the fragment height, while createHole sized it to 0.95
        // of the bridge height.
        ratio = soundhole.getLayoutParams().height / (fragmentHeight * 0.83);
        int w = (int)(soundhole.getLayoutParams().width / ratio);
        int h = (int)(soundhole.getLayoutParams().height / ratio);
        float shx = fragmentWidth * 0.2f;
        float shy = (fragmentHeight - h) / 2.0f;

        // The strings share 80% of the bridge height in sixths, and the integer division
        // truncates. For example, a bridge height of 455 gives 364 and a step of 60, so the first
        // string sits at bridgeY + 60.
        int usedBridgeHeight = (int) (bridgeViewHeight * 0.8);
        float UHeight = usedBridgeHeight / 6;
        float yStart = bridgeY + UHeight;
        for (int i = 0; i < guitarStrings.size(); i++){
            String stringNameValue = strArrayNames[i];

            ImageView iv = holders.get(i);
            // Holders are scaled to 0.67 of the bridge width, measured from their current
            // on-screen size.
            ratio = iv.getWidth() / (bridgeViewWidth * 0.67);
            int holderW = (int)(iv.getWidth() / ratio);
            int holderH = (int)(iv.getHeight() / ratio);
            float x = (float)(bridge.getX() + (bridgeViewWidth - holderW) / 2.0);

            ResizeAnimation resizeHolderAnimation = new ResizeAnimation(iv, holderW, holderH);
            resizeHolderAnimation.setDuration(animationTime);
            iv.startAnimation(resizeHolderAnimation);
            iv.animate().setDuration(animationTime).x(x).y(yStart).start();

            GuitarString gsiv = guitarStrings.get(i);

            // get the resource ID of the image
            int resID = getResources().getIdentifier(STRING_IMAGE_PREFIX + stringNameValue, DRAWABLE, view.getContext().getPackageName());
            Bitmap bm = BitmapFactory.decodeResource(view.getResources(), resID);
            // The string bitmap is scaled to reach from the holder's left edge to the fragment's
            // right edge, then made shorter by half a holder width because it starts at the
            // holder's center.
            ratio = (double) bm.getWidth() / (fragmentWidth - x);
            int wString = (int)(bm.getWidth() / ratio - holderW / 2.0);
            int hString = (int)(bm.getHeight() / ratio);
            gsiv.setMinimumHeight(3 * hString);
            stringsX = x + holderW / 2.0f;
            gsiv.setStringSizeWithAnimation(hString, wString, animationTime);
            // The view box takes the holder's height, as in createStrings, while the drawn string
            // height comes from setStringSizeWithAnimation.
            ResizeAnimation resizeStringAnimation = new ResizeAnimation(gsiv, wString, holderH);
            resizeStringAnimation.setDuration(animationTime);
            gsiv.startAnimation(resizeStringAnimation);
            gsiv.animate().setDuration(animationTime).x(stringsX).y(yStart).start();

            yStart = yStart + UHeight;
        }

        ResizeAnimation resizeBridgeAnimation = new ResizeAnimation(bridge, bridgeViewWidth, bridgeViewHeight);
        resizeBridgeAnimation.setDuration(animationTime);
        bridge.startAnimation(resizeBridgeAnimation);
        bridge.animate().setDuration(animationTime).y(bridgeY).start();

        ResizeAnimation resizeSoundHoleAnimation = new ResizeAnimation(soundhole, w, h);
        resizeSoundHoleAnimation.setDuration(animationTime);
        soundhole.startAnimation(resizeSoundHoleAnimation);
        soundhole.animate().setDuration(animationTime).x(shx).y(shy).start();

        // The ruler is created only in poly mode, and only here, after stringsX has been set.
        if (tuner.isPolyMode() && !rulerCreated) {
            createRuler();
            rulerCreated = true;
        }
    }

    private void createRuler() {
        // The ruler spans from stringsX to the right edge, with a center line and a gradient on
        // each side. For example, a width of 1000, stringsX of 400 and a center bitmap 10 wide put
        // the center at 695, with two sides 295 wide starting at 400 and 705.
        float sargelWidth = fragmentWidth - stringsX;

        Bitmap bmCenter = BitmapFactory.decodeResource(view.getResources(), R.drawable.green_line_tall_center);
        ImageView ivCenter = new ImageView(view.getContext());
        ivCenter.setImageBitmap(bmCenter);
        ivCenter.setX((float) (stringsX + sargelWidth / 2 - bmCenter.getWidth() / 2.0));
        // The center line fills the bottom 10% of the height, and the side pieces the bottom 7%.
        ivCenter.setY(fragmentHeight - fragmentHeight * 0.1f);
        ivCenter.setScaleType(ImageView.ScaleType.FIT_XY);

        view.addView(ivCenter, bmCenter.getWidth(), (int)(fragmentHeight * 0.1f));

        // Left sargel
        int width = (int)(sargelWidth / 2 - bmCenter.getWidth() / 2.0);
        Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.gradiant_sargel_640_px_left);
        ImageView iv = new ImageView(view.getContext());
        iv.setImageBitmap(bm);
        iv.setX(stringsX);
        iv.setY(fragmentHeight - fragmentHeight * 0.07f);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        view.addView(iv, width, (int)(fragmentHeight * 0.07f));

        // Right sargel
        bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.gradiant_sargel_640_px);
        ImageView iv1 = new ImageView(view.getContext());
        iv1.setImageBitmap(bm);
        iv1.setX((float) (stringsX + sargelWidth / 2 + bmCenter.getWidth() / 2.0));
        iv1.setY(fragmentHeight - fragmentHeight * 0.07f);
        iv1.setScaleType(ImageView.ScaleType.FIT_XY);
        view.addView(iv1, width, (int)(fragmentHeight * 0.07f));
    }

    public void changeTunerMode(boolean isChecked) {
        // Valid only after the first layout has created the tuner.
        tuner.setAutoMode(isChecked);
    }

    public void resizeOnNextGlobalLayout() {
        // Nothing resizes right away; the work runs on the next global layout pass.
        this.shouldResize = true;
    }

    /**
     *
     * @param heightRatio - The bridge image's height will be {heightRatio} the fragment's height.
     */
    protected void createBridge(double heightRatio) {
        bridge = new ImageView(view.getContext());
        Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.bridge);
        // For example, a bitmap 1820 tall with heightRatio 0.91 in a fragment 1000 tall gives a
        // ratio of 2, so the bridge is 910 tall and bridgeY is 45.
        double ratio = bm.getHeight() / (fragmentHeight * heightRatio);
        bridge.setImageBitmap(bm);
        bridgeViewWidth = (int)(bm.getWidth() / ratio);
        bridgeViewHeight = (int)(bm.getHeight() / ratio);
        bridgeY = (float) ((fragmentHeight - bridgeViewHeight) / 2.0);
        bridge.setY(bridgeY);
        view.addView(bridge, bridgeViewWidth, bridgeViewHeight);
    }

    protected void createHole() {
        Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.sound_hole);
        // The hole is 0.95 of the bridge height and keeps its bitmap's aspect ratio.
        double ratio = bm.getHeight() / (bridgeViewHeight * 0.95);
        int w = (int)(bm.getWidth() / ratio);
        int h = (int)(bm.getHeight() / ratio);

        soundhole = new ImageView(view.getContext());
        soundhole.setImageBitmap(bm);
        // Placed at 20% of the width and centered vertically.
        soundhole.setX((float) (fragmentWidth * 0.2));
        soundhole.setY((float) ((fragmentHeight - h) / 2.0));
        view.addView(soundhole, w, h);
    }

    protected void createStrings() {
        int usedBridgeHeight = (int) (bridgeViewHeight * 0.8);
        // The spacing matches resizeAllChildren, so a later resize keeps the same layout.
        float UHeight = usedBridgeHeight / 6;
        float yStart = bridge.getY() + UHeight;
        guitarStrings = new ArrayList<>();
        holders = new ArrayList<>();
        for (int i=0; i < strArrayNames.length; i++){
            String stringNameValue = strArrayNames[i];
            // get the resource ID of the image
            int resID = getResources().getIdentifier(HOLDER_IMAGE_PREFIX + '_' + stringNameValue, DRAWABLE, view.getContext().getPackageName());

            // Create the holders
            Bitmap bm = BitmapFactory.decodeResource(view.getResources(), resID);
            // Each holder ends up 0.67 of the bridge width, so x and stringsX come out the same
            // for all six strings.
            double ratio = bm.getWidth() / (bridgeViewWidth * 0.67);
            int w = (int) (bm.getWidth() / ratio);
            int h = (int) (bm.getHeight() / ratio);

            ImageView iv = new ImageView(view.getContext());
            iv.setImageBitmap(bm);

            float x = (float) (bridge.getX() + (bridgeViewWidth - w) / 2.0);
            iv.setX(x);
            iv.setY(yStart);
            // Center of the holder, since h is the holder's scaled height.
            stringsCy[i] = yStart + h / 2.0f; // Calculate the y-axis of the center of the holder

            holders.add(iv);


            // get the resource ID of the image
            resID = getResources().getIdentifier(STRING_IMAGE_PREFIX + stringNameValue, DRAWABLE, view.getContext().getPackageName());
            bm = BitmapFactory.decodeResource(view.getResources(), resID);

            // Create the guitar strings images
            ratio = (double) bm.getWidth() / (fragmentWidth - x);
            int wString = (int) (bm.getWidth() / ratio - w / 2.0);
            int hString = (int) (bm.getHeight() / ratio);
            // For example, "e_high" maps to the enum name E_HIGH; Locale.ENGLISH keeps the
            // upper-casing free of locale rules such as the Turkish dotted i.
            GuitarString.StringName stringName = GuitarString.StringName.valueOf(stringNameValue.toUpperCase(Locale.ENGLISH));
            GuitarString gsiv = new GuitarString(view.getContext(), stringName, strArrayfreqs[i]);
            gsiv.setMinimumHeight(3 * hString);
            gsiv.setImageBitmap(bm);
            stringsX = x + w / 2.0f;
            gsiv.setX(stringsX);
            gsiv.setY(yStart);
            gsiv.setStringHeight(hString);
            // The string is added before its holder, so the FrameLayout draws the holder on top.
            view.addView(gsiv, wString, h);
            view.addView(iv, w, h);


            yStart = yStart + UHeight;
            guitarStrings.add(gsiv);
        }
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
            // The host activity must implement the listener, or attaching fails with a message
            // naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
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
    public void onDestroyView() {
        // Stopping only clears the processor's running flag; its recorder thread exits after the
        // read it is blocked in.
        stopPP();
        super.onDestroyView();
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    public void stopPP() {
        if (pp != null) {
            pp.stop();
        }
    }

    public void startPP() {
        if (pp != null) {
            // start has no effect while the earlier recorder thread is still alive, so a call
            // right after stopPP can be ignored.
            pp.start();
        }
    }
}
