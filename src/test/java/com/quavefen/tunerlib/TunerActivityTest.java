/*
 * Runs Robolectric tests that drive TunerActivity on a landscape screen whose AudioRecord reads a
 * StringMicrophone wrapped to count reads. Tests either play tones and poll in wall-clock time, or
 * hand readings straight to the main fragment's tuner and run the main looper. Colour, touch,
 * action-bar and view-tree lookups come from TunerLauncher's static helpers. Fixed child indices
 * of the ruler and the head select the picks, the name and the pegs. Each test gets a fresh
 * activity, built in startTuner and destroyed in stopTuner.
 */
package com.quavefen.tunerlib;

import static com.quavefen.tuner.stubs.TunerLauncher.actionView;
import static com.quavefen.tuner.stubs.TunerLauncher.all;
import static com.quavefen.tuner.stubs.TunerLauncher.colour;
import static com.quavefen.tuner.stubs.TunerLauncher.strings;
import static com.quavefen.tuner.stubs.TunerLauncher.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavefen.tuner.R;
import com.quavefen.tuner.stubs.StringMicrophone;
import com.quavefen.tunerlib.dsp.PCP;
import com.quavefen.tunerlib.fragment.MainFragment;
import com.quavefen.tunerlib.ui.AutoResizeTextView;
import com.quavefen.tunerlib.ui.GuitarString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TunerActivityTest {
    /**
     * The count is atomic so that reads counted on whatever thread records are seen by the test's
     * polling.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Each call passes through to StringMicrophone's tones; the count only shows whether, and how
     * often, the tuner is listening.
     */
    private final StringMicrophone microphone = new StringMicrophone(11025) {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            reads.incrementAndGet();
            return super.readInShortArray(data, offset, size, isBlocking);
        }
    };
    private ActivityController<TunerActivity> controller;
    private TunerActivity activity;
    /**
     * The list is ordered low E first, so index 5 is the high E and index 1 the A string.
     */
    private List<GuitarString> strings;

    @Before
    public void startTuner() {
        // The source must be set before the activity is built, so that the recorder it opens reads
        // this microphone.
        ShadowAudioRecord.setSource(microphone);
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        activity = controller.get();
        // This runs the main-thread work posted during setup before any views are looked up.
        idle(100);
        strings = strings(activity);
    }

    @After
    public void stopTuner() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startBuildsEveryPartAndListensOnTheHighE() {
        assertEquals(6, strings.size());
        assertEquals(10, fragmentView(R.id.rightFragment).getChildCount()); // head, 6 pegs, peg bg, board, pointer
        assertEquals(8, ruler().getChildCount()); // 3 scale parts, 3 picks, name, Hz surface
        assertEquals(ruler().getChildAt(4).getX(), ruler().getChildAt(6).getX(), 0); // name on pick
        assertEquals(GuitarString.StringName.E_HIGH, strings.get(5).getName());
        assertEquals("lit cyan", colour(strings.get(5)));
        assertEquals("plain", colour(strings.get(0)));
        int before = reads.get();
        // Two more reads after setup show that the microphone is polled repeatedly, not read once.
        await(() -> reads.get() > before + 1);
    }

    @Test
    public void playingTheActiveStringShowsHowToTurnItsPeg() {
        touch(strings.get(1));
        float centre = redPick().getX();

        // 110.8 Hz is 0.8 Hz sharp of A's 110, so the board says loosen and the red pick moves
        // right of its centred x.
        microphone.play(110.8);
        await(() -> "loosen".equals(boardText()) && redPick().getX() > centre);
        assertEquals(View.VISIBLE, board().getVisibility());

        // 1 Hz flat gives the opposite: tighten, and the pick moves left.
        microphone.play(109.0);
        await(() -> "tighten".equals(boardText()) && redPick().getX() < centre);

        microphone.play(110.0);
        View greenPick = ruler().getChildAt(5);
        // At exactly 110 Hz the green pick, ruler child 5, becomes mostly opaque.
        await(() -> "tuned".equals(boardText()) && greenPick.getAlpha() > 0.5f);
    }

    @Test
    public void eighteenHitsMoveToTheNextStringAndTheLowEWrapsToTheHighE() {
        // Seventeen readings at the high E's 329.63 Hz leave it selected. The eighteenth moves the
        // selection one string down, to index 4, named B.
        hits(17, 329.63);
        assertEquals("lit cyan", colour(strings.get(5)));
        hits(1, 329.63);
        assertEquals("lit cyan", colour(strings.get(4)));
        assertEquals("plain", colour(strings.get(5)));
        assertEquals("B", rulerName());

        touch(strings.get(0));
        idle(20);
        // Eighteen hits on the low E move past its end and wrap to the high E, which the ruler
        // names with a lower-case e.
        hits(18, 82.41);
        assertEquals("lit cyan", colour(strings.get(5)));
        assertEquals("e", rulerName());
    }

    @Test
    public void aMissWithin0_7HzKeepsTheHitsAndAFartherOneTakesOneAway() {
        touch(strings.get(1));
        // Trace: 17 hits, a miss 0.5 Hz off that keeps the count, then hit 18 moves on to E.
        hits(17, 110);
        hits(1, 110.5);
        hits(1, 110);
        assertEquals("E", rulerName());

        // Touching A again must restart the count, because the second trace counts from zero.
        touch(strings.get(1));
        hits(17, 110);
        // Trace: a miss 1 Hz off takes 17 down to 16, so two more hits are needed: after one the
        // ruler still says A, after the next it says E.
        hits(1, 111);
        hits(1, 110);
        assertEquals("A", rulerName());
        hits(1, 110);
        assertEquals("E", rulerName());
    }

    @Test
    public void aNoteOfAnotherStringFlashesThatStringRed() {
        // 82.4 Hz lies near the low E while the high E is selected. The low E flashes red and the
        // selection stays, and silence lets the flash end.
        microphone.play(82.4);
        await(() -> "lit red".equals(colour(strings.get(0))));
        assertEquals("lit cyan", colour(strings.get(5)));
        microphone.play();
        await(() -> "plain".equals(colour(strings.get(0))));
    }

    @Test
    public void theWrongStringIsTheNearestOneATieGoesLowAndTheEndsTakeWhatLiesBeyond() {
        touch(strings.get(3));
        double[] heard = {100, 96.205, 50, 400}; // 96.205 lies as far from E as from A
        // 100 Hz is 10 Hz from A's 110 and 17.59 Hz from E's 82.41, so A flashes. The exact
        // midpoint goes to the lower string, E. 50 Hz and 400 Hz lie beyond the ends and go to the
        // low and high E.
        int[] flashed = {1, 0, 0, 5};
        for (int i = 0; i < heard.length; i++) {
            // Readings are handed straight to the tuner, so each case sees exactly one frequency.
            tuner().handleFrequency(reading(heard[i]));
            assertTrue(heard[i] + " Hz", shows(strings.get(flashed[i]), "lit red"));
            // 600 ms outlasts the 500 ms flash, so the next case starts with no string lit red.
            idle(600);
        }
    }

    @Test
    public void touchingAStringPicksItAndMovesTheBoardToItsPeg() {
        touch(strings.get(1));
        idle(20);
        assertEquals("lit cyan", colour(strings.get(1)));
        assertEquals("plain", colour(strings.get(5)));
        assertEquals("A", rulerName());

        // One reading 1 Hz flat of A makes a peg turn, which the test can then locate.
        hits(1, 109);
        assertEquals("tighten", boardText());
        View turning = turningPeg(fragmentView(R.id.rightFragment));
        View head = fragmentView(R.id.rightFragment);
        assertEquals(head.getWidth() * 0.56f, turning.getX(), 1);     // upper centre peg
        // A smaller y means the board sits above the turning peg.
        assertTrue(board().getY() < turning.getY());

        // In auto mode a touch changes nothing: the ruler still names A and string 2 stays plain.
        actionView(activity, Switch.class).setChecked(true);
        touch(strings.get(2));
        idle(20);
        assertEquals("A", rulerName());
        assertEquals("plain", colour(strings.get(2)));
    }

    @Test
    public void autoModeFollowsThePitchToTheNearestString() {
        actionView(activity, Switch.class).setChecked(true);
        // 196.3 Hz is 0.3 Hz from G's 196, so auto mode selects string 3, names it G and unlights
        // the high E.
        microphone.play(196.3);
        await(() -> "G".equals(rulerName()) && "lit cyan".equals(colour(strings.get(3))));
        assertEquals("plain", colour(strings.get(5)));
    }

    @Test
    public void polyModeGivesTheBodyTheWholeAreaAndMovesEveryStringsPick() {
        View tunerLayout = activity.findViewById(R.id.tunerLayout);
        ViewGroup body = fragmentView(R.id.mainFragment);
        View bridge = body.getChildAt(0);
        actionView(activity, ToggleButton.class).setChecked(true);
        // One second lets the switch to poly mode finish before sizes are measured.
        idle(1000);
        assertFalse(fragmentView(R.id.rightFragment).isShown());
        assertFalse(ruler().isShown());
        assertFalse(actionView(activity, Switch.class).isEnabled());
        assertEquals(tunerLayout.getWidth(), body.getWidth());
        assertEquals(tunerLayout.getHeight(), body.getHeight());
        assertEquals(body.getHeight() * 0.91, bridge.getHeight(), 2);
        View firstHolder = body.getChildAt(3);
        // Worked case: for a 400 px bridge, (int) (400 × 0.8) = 320, and 320 / 6 = 53 px below the
        // bridge top. The int cast truncates before the division.
        assertEquals(bridge.getY() + (int) (bridge.getHeight() * 0.8) / 6, firstHolder.getY(), 1);
        // The existing comment at this line was not repeated.
        assertEquals(17, body.getChildCount()); // the ruler's 3 parts at the bottom

        // This is string 0's pick, child 1, before any reading, kept as the centre mark.
        float centre = strings.get(0).getChildAt(1).getX();
        double[] vals = new double[PCP.PCP_SIZE];
        double[] freqs = new double[PCP.PCP_SIZE];
        // The three frequencies are each 5 Hz sharp of the low E, A and D (82.41, 110 and 146.83).
        // So the first three picks must move right while the other three stay at x = 0, and none
        // is lit.
        vals[28] = vals[33] = vals[2] = 1;
        freqs[28] = 87.41;
        freqs[33] = 115;
        freqs[2] = 151.83;
        tuner().handleFrequency(new PCP(vals, freqs, 1));
        // 2.5 s lets the picks' moves run to their end.
        idle(2500);
        for (int i = 0; i < 6; i++) {
            float x = strings.get(i).getChildAt(1).getX();
            assertTrue("string " + i + " at " + x, i < 3 ? x > centre : x == 0);
            assertEquals("plain", colour(strings.get(i)));
        }

        vals = new double[PCP.PCP_SIZE];
        vals[7] = 1;
        freqs[7] = 196;
        tuner().handleFrequency(new PCP(vals, freqs, 1));
        // A lone reading at 196 Hz lights string 3 cyan even in poly mode.
        assertTrue(shows(strings.get(3), "lit cyan"));

        actionView(activity, ToggleButton.class).setChecked(false);
        idle(1000);
        assertTrue(fragmentView(R.id.rightFragment).isShown());
        assertTrue(ruler().isShown());
        assertTrue(actionView(activity, Switch.class).isEnabled());
        // Leaving poly mode restores the proportions: a 1000 px wide layout gives a 700 px body.
        assertEquals((int) (tunerLayout.getWidth() * 0.7), body.getWidth());
        assertEquals((int) (tunerLayout.getHeight() * 0.85), body.getHeight());
    }

    @Test
    public void aboutOpensTheAboutScreen() {
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The menu item must start an activity whose component is AboutActivity. That intent is
        // then used to build the screen.
        android.content.Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        boolean shown = false;
        for (View v : all(about.getWindow().getDecorView())) {
            // |= keeps shown true once any shown TextView carries the about text.
            shown |= v instanceof TextView && ((TextView) v).getText().toString()
                    .equals(about.getString(R.string.about_text)) && v.isShown();
        }
        assertTrue(shown);
    }

    @Test
    public void pauseStopsListeningAndResumeStartsAgain() throws InterruptedException {
        controller.pause();
        Thread.sleep(800);
        controller.resume().pause(); // paused again before the new recorder starts
        Thread.sleep(800);
        // The count is taken only after a settling sleep, so reads already running at the pause
        // have finished. It must not grow over the next 800 ms.
        int paused = reads.get();
        Thread.sleep(800);
        assertEquals(paused, reads.get());
        controller.resume();
        // A resume alone must bring the reads back.
        await(() -> reads.get() > paused + 1);
    }

    @Test
    public void thePegAnimationRestartsOnlyForANewPegOrDirection() {
        // 300 Hz is flat of the selected high E, so a peg turns to tighten.
        tuner().handleFrequency(reading(300));
        AnimationDrawable tighten = turningPeg();
        idle(50);
        assertSame(tighten.getFrame(1), tighten.getCurrent());
        // The same direction again must not restart the animation, so the frame stays at 1.
        tuner().handleFrequency(reading(300));
        assertSame(tighten.getFrame(1), tighten.getCurrent());

        // 350 Hz is sharp, so a different drawable, the loosen one, starts from frame 0.
        tuner().handleFrequency(reading(350));
        AnimationDrawable loosen = turningPeg();
        assertNotSame(tighten, loosen);
        assertSame(loosen.getFrame(0), loosen.getCurrent());

        hits(1, 329.63);
        assertEquals("tuned", boardText());
        hits(1, 350);
        assertEquals("loosen", boardText());
    }

    @Test
    public void theRulerCanBeHiddenBeforeItsFirstLayout() {
        // The activity is created and started but never resumed or shown, so the ruler has had no
        // layout pass. Hiding it must still succeed.
        TunerActivity unlaid = Robolectric.buildActivity(TunerActivity.class).create().start().get();
        android.app.FragmentManager fm = unlaid.getFragmentManager();
        fm.beginTransaction().hide(fm.findFragmentById(R.id.rulerFragment)).commitNow();
        assertTrue(fm.findFragmentById(R.id.rulerFragment).isHidden());
    }

    @Test
    public void theBoardShrinksTextThatDoesNotFitAndKeepsItsSizeForTextThatDoes() {
        TextView board = board();
        float size = board.getTextSize();
        // "tighten" repeated 60 times is one 420-letter word, wider than any line, so the fit must
        // shrink it.
        board.setText("tighten".repeat(60));
        assertTrue(board.getTextSize() < size);
        board.setText(R.string.right_fragment_tuned);
        // Short text must return to exactly the size the board had before.
        assertEquals(size, board.getTextSize(), 0);
    }

    /** Hands the program's tuner readings of this frequency, then lets the next frame draw. */
    private void hits(int count, double hz) {
        // Readings bypass the microphone, so the count is exact however long the test takes.
        for (int i = 0; i < count; i++) {
            tuner().handleFrequency(reading(hz));
        }
        idle(20);
    }

    private static PCP reading(double hz) {
        // The buckets are empty and only the maximum frequency is set; these tests rely on the
        // tuner reading just that value.
        PCP pcp = new PCP(new double[PCP.PCP_SIZE]);
        pcp.setMaxFreq(hz);
        return pcp;
    }

    private com.quavefen.tunerlib.model.Tuner tuner() {
        return ((MainFragment) activity.getFragmentManager().findFragmentById(R.id.mainFragment)).getTuner();
    }

    private AnimationDrawable turningPeg() {
        return (AnimationDrawable) turningPeg(fragmentView(R.id.rightFragment)).getBackground();
    }

    /**
     * The first view under the head with an AnimationDrawable background counts as the turning
     * peg. If none has one, the test fails.
     */
    private static View turningPeg(View head) {
        for (View v : all(head)) {
            if (v.getBackground() instanceof AnimationDrawable) {
                return v;
            }
        }
        throw new AssertionError("no peg turns");
    }

    private ViewGroup fragmentView(int id) {
        return (ViewGroup) activity.getFragmentManager().findFragmentById(id).getView();
    }

    private ViewGroup ruler() {
        return fragmentView(R.id.rulerFragment);
    }

    private View redPick() {
        // Per the first test's count, ruler children 0–2 are the scale, 3–5 the picks and 6 the
        // name. So child 3 is the red pick and child 5 the green one.
        return ruler().getChildAt(3);
    }

    private String rulerName() {
        return ((TextView) ruler().getChildAt(6)).getText().toString();
    }

    private TextView board() {
        for (View v : all(fragmentView(R.id.rightFragment))) {
            if (v instanceof AutoResizeTextView) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no board");
    }

    private String boardText() {
        return board().getText().toString();
    }

    /**
     * Runs the main looper one task at a time until the string shows the colour: idling runs a
     * moving pick's animation to its end at once, and the clock with it, past a flash's 500 ms.
     */
    private static boolean shows(GuitarString gs, String colour) {
        // After 100 tasks it gives up and returns false, and the assertion reports it.
        for (int i = 0; i < 100 && !colour.equals(colour(gs)); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return colour.equals(colour(gs));
    }

    private static void idle(long millis) {
        // idleFor moves the shadow clock forward and runs every main-looper task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls for up to 10 s of wall time, because the microphone's blocking reads take real time.
     * Each round also idles the main looper, so results posted to it are applied.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(20);
        }
    }
}
