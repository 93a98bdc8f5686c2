/*
 * Draws a guitar head with six tuning pegs scaled to the fragment's width, and animates the peg
 * for the current string in the direction a frequency error calls for. A board and a pointer next
 * to that peg say to tighten or loosen it. All views are built once, on the first global layout,
 * because their sizes come from the laid-out fragment; each later build step reads sizes and
 * positions that earlier steps stored in fields. Tuner callbacks update currentPeg and
 * lastRotatedPeg under the fragment's monitor and post every view change through runOnUiThread.
 * Rotate shows the overlays and starts an animation; resetInstructionBoard hides them and stops
 * it.
 */
package com.quavefen.tunerlib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.listener.TuneDiffListener;
import com.quavefen.tunerlib.listener.TunerListener;
import com.quavefen.tunerlib.model.PEG;
import com.quavefen.tunerlib.ui.AutoResizeTextView;
import com.quavefen.tunerlib.ui.GuitarString;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class RightFragment extends Fragment implements TuneDiffListener, TunerListener {
    /**
     * ギター画像のY座標
     */
    private float guitarHeadY;
    /**
     * Head size in pixels after the head bitmap is scaled to the fragment's width; the pegs, clip
     * and board are all sized from these.
     */
    private int guitarViewHeight;
    private int guitarViewWidth;
    private FrameLayout view;
    /**
     * The six peg views in creation order (upper left, middle, right, then lower left, middle,
     * right); PEG.getIndex() is used as the position in this list.
     */
    private List<ImageView> pegsAnimList = new ArrayList<>();
    /**
     * 指示パネルのY座標（上段用／下段用）
     */
    private float yUpper;
    private float yLower;
    /**
     * 指示パネル背景
     */
    private ImageView pegBg;               // クリップ画像
    private TextView instructionBg;        // 指示パネル
    private ImageView triangle;            // 指示パネルポインター
    /**
     * パネル演算用
     */
    private int pegHeight;                 // クリップ画像高さ
    /**
     * Set to null once a reading is in tune, so the next out-of-tune reading starts an animation
     * even in the same direction.
     */
    private PEG lastRotatedPeg;            // 前回回転したペグ
    private PEG currentPeg;                // 現在指定されたペグ
    private static final String DRAWABLE = "drawable";
    /**
     * ペグの回転アニメーション
     */
    private AnimationDrawable animationDrawableClockwise;        // 時計周り
    private AnimationDrawable animationDrawableCounterClockwise; // 反時計回り
    private MainFragment.OnFragmentInteractionListener mListener;

    /**
     * Views are changed only on the UI thread, so the work is posted there rather than done on the
     * caller's thread.
     */
    private void rotatePeg(PEG peg) {
        getActivity().runOnUiThread(new Rotate(peg));
    }

    /**
     * Clears any previous animation first, then picks the forward or reversed frame sequence from
     * peg.isClockWise(). It sets that sequence as the peg view's background and places the clip
     * and board around that view before starting it.
     */
    private class Rotate implements Runnable {
        private PEG peg;

        private Rotate(PEG peg) {
            this.peg = peg;
        }

        @Override
        public void run() {
            resetInstructionBoard();
            AnimationDrawable drawable;
            if(peg.isClockWise()){
                drawable = animationDrawableClockwise;
            } else {
                drawable = animationDrawableCounterClockwise;
            }
            final ImageView iv = pegsAnimList.get(peg.getIndex());
            // Clearing the foreground bitmap lets the animation, set as the background, show
            // instead of the static peg image.
            iv.setImageBitmap(null);
            iv.setBackgroundDrawable(drawable);
            setPegBg(iv);
            setInstructionBoard(iv, peg);
            drawable.start();
        }

        /**
         * ペグのアニメーション時に背景を設定する
         * @param iv
         */
        private final void setPegBg(final View iv) {
            // Centres the clip horizontally on the peg: with a clip 120 wide and a peg 80 wide at
            // x 200, x becomes 200 - 20 = 180.
            pegBg.setX(iv.getX() - (pegBg.getWidth() - iv.getWidth()) / 2.0f);
            float offset = 0;
            if (peg.isUpper()) {
                // Integer division: a peg 90 high gives 18, lifting the clip 18 px; for a lower
                // peg 90 / 3.5 = 25.7 truncates to 25, and the negative offset moves the clip down
                // 25 px.
                offset = iv.getHeight() / 5;
            } else {
                offset = (int) (-iv.getHeight() / 3.5);
            }
            pegBg.setY(iv.getY() - offset);
            pegBg.setVisibility(View.VISIBLE);
        }

        /**
         * ペグの回転指示板を設定する
         *
         * @param iv
         */
        private final void setInstructionBoard(final View iv, PEG peg) {
            instructionBg.setVisibility(View.VISIBLE);
            // Centres the pointer on the peg the same way the clip is centred.
            triangle.setX(iv.getX() + (iv.getWidth() - triangle.getWidth()) / 2.0f);
            triangle.setVisibility(View.VISIBLE);
            if(peg.isUpper()){
                instructionBg.setY(yUpper);
                instructionBg.setBackgroundResource(R.drawable.tight_it_bg);
                triangle.setScaleY(1);
                // The pointer sits below the upper board and overlaps the board's bottom 5%, so
                // the two join.
                triangle.setY(yUpper + instructionBg.getHeight() * 0.95f);
            } else {
                instructionBg.setY(yLower);
                instructionBg.setBackgroundResource(R.drawable.tight_it_bg_lower);
                triangle.setScaleY(-1);
                // For lower pegs the pointer is flipped to point up and placed above the board,
                // with its bottom 5% inside the board.
                triangle.setY(yLower - triangle.getHeight() + instructionBg.getHeight() * 0.05f);
            }
            if (peg.isClockWise()) {
                setText(R.string.right_fragment_tighten_it);
            } else {
                setText(R.string.right_fragment_loosen_it);
            }
        }

        private final void setText(int resId) {
            String text = getString(resId);
            String fixString = "";
            // On API levels 12 through 15 only, the text gets an ideographic space on each side;
            // other levels show it bare.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                fixString = "　";
            }
            instructionBg.setText(fixString + text + fixString);
        }
    }

    /**
     * NONE marks a peg that is no longer the current one; onEvent picks CLOCKWISE for a negative
     * difference and COUNTERCLOKWISE for a positive one.
     */
    public enum PEG_DIRECTION {NONE, CLOCKWISE, COUNTERCLOKWISE}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lower left is the peg used until onStringChanged names another.
        currentPeg = PEG.LOWER_LEFT;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = (FrameLayout) inflater.inflate(R.layout.fragment_right, container, false);
        pegBg = new ImageView(view.getContext());
        // Building waits for the first layout pass, when the fragment has a width and height; the
        // done flag keeps later passes from adding the views again. The order matters: the head
        // sets guitarViewWidth, guitarViewHeight and guitarHeadY, which the pegs use; the pegs
        // fill pegsAnimList and the clip sets pegHeight, and the board reads both.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean done = false;

            @Override
            public void onGlobalLayout() {
                if (!done) {
                    createGuitarHead();
                    createPegs();
                    createPegBg();
                    createInstructionBoard();
                    done = true;
                }
            }
        });
        return view;
    }

    private void createGuitarHead() {
        Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.head_3d);
        // Scales the head to the fragment's width: a 1000x600 bitmap in a 500 px wide view gives
        // ratio 2 and a 500x300 head; in an 800 px tall view, guitarHeadY is (800 - 300) / 2 =
        // 250, which centres the head vertically.
        float ratio = (float) bm.getWidth() / getView().getWidth();
        ImageView guitarHeadView = new ImageView(view.getContext());
        guitarViewWidth = (int)(bm.getWidth() / ratio);
        guitarViewHeight = (int)(bm.getHeight() / ratio);
        guitarHeadView.setImageBitmap(bm);
        guitarHeadView.setScaleType(ImageView.ScaleType.FIT_XY);
        guitarHeadY = (view.getHeight() - guitarViewHeight) / 2.0f;
        guitarHeadView.setY(guitarHeadY);
        view.addView(guitarHeadView, guitarViewWidth, guitarViewHeight);
    }

    private void createPegs() {
        createAnimationDrawable();
        Bitmap pegBM = BitmapFactory.decodeResource(view.getResources(), R.drawable.tuningpeg_01);
        // The peg bitmap is scaled so its height would equal the head's, then cut to 30%: a 200 px
        // tall peg on a 300 px head gives h = 300 * 0.3 = 90.
        double ratio = (double) pegBM.getHeight() / guitarViewHeight;
        int w = (int) (pegBM.getWidth() / ratio * 0.3);
        int h = (int) (pegBM.getHeight() / ratio * 0.3);
        createPeg(w, h, 0.33f, 0.746f, pegBM, false);  // 上段左
        createPeg(w, h, 0.56f, 0.743f, pegBM, false);  // 上段中
        createPeg(w, h, 0.8f, 0.724f, pegBM, false);   // 上段右
        createPeg(w, h, 0.33f, 0.740f, pegBM, true);  // 下段左
        createPeg(w, h, 0.56f, 0.745f, pegBM, true);   // 下段中
        createPeg(w, h, 0.8f, 0.760f, pegBM, true);    // 下段右
    }

    private void createPegBg() {
        Bitmap pegBGbitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.turn_tunepag_arrow_bg);
        double ratio = (double) pegBGbitmap.getHeight() / guitarViewHeight;
        int w = (int) (pegBGbitmap.getWidth() / ratio * 0.275);
        pegHeight = (int) (pegBGbitmap.getHeight() / ratio * 0.275);
        pegBg.setImageBitmap(pegBGbitmap);
        pegBg.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, pegHeight);
        // Child index 1 sets the clip's drawing order among the views already added, since
        // children at lower indexes are drawn first.
        view.addView(pegBg, 1, params);
    }

    /**
     * 指示パネルを設定する
     */
    private void createInstructionBoard() {
        Bitmap bm = BitmapFactory.decodeResource(view.getResources(), R.drawable.tight_it_bg);
        // The board is 80% of the head's width and keeps the bitmap's aspect ratio; its text size
        // is 45% of the resulting height.
        double ratio = (double) bm.getWidth() / guitarViewWidth;
        int w = (int) (bm.getWidth() / ratio * 0.80);
        int h = (int) (bm.getHeight() / ratio * 0.80);
        instructionBg = new AutoResizeTextView(view.getContext());
        instructionBg.setTextSize(h * 0.45f);
        instructionBg.setTextColor(Color.WHITE);
        instructionBg.setPadding(0, 0, 5, 5);
        instructionBg.setWidth(w);
        instructionBg.setHeight(h);
        instructionBg.setGravity(Gravity.CENTER);

        // 左上のpegのX座標
        float xUL = 0;
        float xUR = 0;
        float yUL = 0;
        float yLL = 0;
        int count = 0;
        // Collects the x and y of the upper-left peg, the x of the upper-right peg and the y of
        // the lower-left peg, and leaves the loop once all three are found.
        for (PEG peg : PEG.values()) {
            if (peg.equals(PEG.UPPER_LEFT)) {
                count++;
                xUL = pegsAnimList.get(peg.getIndex()).getX();
                yUL = pegsAnimList.get(peg.getIndex()).getY();
            } else if (peg.equals(PEG.UPPER_RIGHT)) {
                count++;
                xUR = pegsAnimList.get(peg.getIndex()).getX();
            } else if (peg.equals(PEG.LOWER_LEFT)) {
                count++;
                yLL = pegsAnimList.get(peg.getIndex()).getY();
            }
            if (count >= 3) {
                break;
            }
        }
        // 左上と右上のpegX座標との差分
        float x = Math.abs((xUR - xUL - w));
        // With an upper-left x of 100, an upper-right x of 400 and a board width of 400, x is |400
        // - 100 - 400| = 100, so the board sits at x 50.
        instructionBg.setX(x / 2.0f);
        instructionBg.setVisibility(View.INVISIBLE);
        view.addView(instructionBg, w, h);

        // 指示パネルのポインターを設定
        final Bitmap bmta = BitmapFactory.decodeResource(view.getResources(), R.drawable.tight_it_triangle);
        // The pointer's ratio is taken against the board bitmap's own height, not the scaled
        // board, so the pointer's height works out to 40% of the unscaled board bitmap's height.
        ratio = (double) bmta.getHeight() / bm.getHeight();
        w = (int) (bmta.getWidth() / ratio * 0.4);
        int hta = (int) (bmta.getHeight() / ratio * 0.4);
        triangle = new ImageView(view.getContext());
        triangle.setImageBitmap(bmta);
        triangle.setVisibility(View.INVISIBLE);
        view.addView(triangle, w, hta);
        // The upper board sits above the upper-left peg, leaving room for the pointer plus a gap
        // of 20% of the clip height; the lower board sits below the lower-left peg by the clip
        // height, the pointer and 30% of the clip height.
        yUpper = yUL - hta - h - pegHeight * 0.2f;
        yLower = yLL + pegHeight + hta + pegHeight * 0.3f;
    }

    private final void createPeg(int w, int h, float xFactor, float yFactor, Bitmap bm, boolean lower) {
        ImageView iv = new ImageView(view.getContext());
        if (lower) {
            // Lower pegs use the same bitmap flipped vertically.
            iv.setScaleY(-1);
        }
        iv.setImageBitmap(bm);
        iv.setX(guitarViewWidth * xFactor);
        // Upper pegs are lifted above the head's top edge and lower pegs are placed up from its
        // bottom edge, each by w times yFactor.
        iv.setY(guitarHeadY + (lower ? guitarViewHeight - w * yFactor : -w * yFactor));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, h);
        // Each peg goes in at child index 0, beneath the views already there.
        view.addView(iv, 0, params);
        pegsAnimList.add(iv);
    }

    private final void createAnimationDrawable() {
        // Pads frame numbers to two digits, so frames are looked up as tuningpeg_01, tuningpeg_02
        // and so on.
        NumberFormat nf = new DecimalFormat("00");
        nf.setMaximumFractionDigits(0);
        int i = 0;
        List<Drawable> drawablesList = new ArrayList<>();
        animationDrawableClockwise = new AnimationDrawable();
        animationDrawableCounterClockwise = new AnimationDrawable();
        // Loads numbered frames until getIdentifier returns 0 for the next name; if there is no
        // tuningpeg_01, both animations stay empty.
        do {
            int resId = getResources().getIdentifier("tuningpeg_" + nf.format(++i), DRAWABLE, view.getContext().getPackageName());
            if (resId != 0) {
                Bitmap bm = BitmapFactory.decodeResource(view.getResources(), resId);
                Drawable d = new BitmapDrawable(getResources(), bm);
                drawablesList.add(d);
            } else {
                break;
            }
        } while (true);
        // Each frame lasts 40 ms. The counter-clockwise animation plays the same frames in
        // reverse, and both loop until stopped.
        for (int j = 0; j < drawablesList.size(); j++) {
            animationDrawableClockwise.addFrame(drawablesList.get(j), 40);
            animationDrawableCounterClockwise.addFrame(drawablesList.get(drawablesList.size() - j - 1), 40);
        }
        animationDrawableClockwise.setOneShot(false);
        animationDrawableCounterClockwise.setOneShot(false);
    }

    @Override
    public void onEvent(double hzDiff) {
        synchronized (this) {
            // A difference of 0.35 Hz or less either way counts as tuned. The animation stops, but
            // the board stays visible with the tuned text until the next reading out of tune turns
            // the peg again.
            if (GuitarString.HERTZ_THRESHHOLD >= Math.abs(hzDiff)) {
                lastRotatedPeg = null;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawableClockwise.stop();
                        animationDrawableCounterClockwise.stop();
                        for (ImageView imageView : pegsAnimList) {
                            imageView.setImageResource(R.drawable.tuningpeg_01);
                        }
                        instructionBg.setText(R.string.right_fragment_tuned);
                    }
                });

            } else {
                PEG_DIRECTION direction = hzDiff < 0 ? PEG_DIRECTION.CLOCKWISE : PEG_DIRECTION.COUNTERCLOKWISE;
                // The animation restarts only when the direction flips or the peg differs from the
                // last one turned, so a run of readings in one direction leaves the running
                // animation alone.
                if (currentPeg.getDirection() != direction || currentPeg != lastRotatedPeg) {
                    lastRotatedPeg = currentPeg;
                    currentPeg.setDirection(direction);
                    rotatePeg(currentPeg);
                }
            }
        }
    }

    /**
     * ギターの弦を変更するとcallされる。
     *
     * @param nextGs
     */
    @Override
    public void onStringChanged(GuitarString nextGs) {
        // Nothing changes when the new string maps to the peg that is already current.
        final PEG newPeg = PEG.findByStringName(nextGs.getName());
        if (!newPeg.equals(currentPeg)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The swap runs on the UI thread and holds the same monitor as onEvent, so it
                    // never overlaps a reading being handled; readings that arrive before the
                    // posted swap runs still go to the old peg.
                    synchronized (RightFragment.this) {
                        resetInstructionBoard();
                        // The old peg's direction goes back to NONE before the peg is replaced.
                        currentPeg.setDirection(PEG_DIRECTION.NONE);
                        currentPeg = newPeg;
                    }
                }
            });
        }
    }

    /**
     * Called only from UI-thread runnables. Stops both animations, puts the static first frame
     * back on every peg, removes the animation background and hides the clip, board and pointer.
     */
    private void resetInstructionBoard() {
        animationDrawableClockwise.stop();
        animationDrawableCounterClockwise.stop();
        for (ImageView imageView : pegsAnimList) {
            imageView.setImageResource(R.drawable.tuningpeg_01);
            imageView.setBackgroundDrawable(null);
        }
        pegBg.setVisibility(View.INVISIBLE);
        instructionBg.setVisibility(View.INVISIBLE);
        triangle.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStringTuned(GuitarString nextGs) {
    }

    @Override
    public void onFreqIn(double freq) {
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
            // The hosting activity must implement MainFragment.OnFragmentInteractionListener;
            // otherwise attaching fails with a ClassCastException naming the activity.
            mListener = (MainFragment.OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing after the fragment is detached.
        mListener = null;
    }

}
