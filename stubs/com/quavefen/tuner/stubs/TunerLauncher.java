/*
 * The start command's launcher, not part of the app: runs TunerActivity under Robolectric (the
 * host) on a landscape screen with the StringMicrophone stand-in, does what the system property
 * "steps" asks through the app's own views, and prints what a person would see change.
 */
package com.quavefen.tuner.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.TunerActivity;
import com.quavefen.tunerlib.ui.GuitarString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Steps, separated by ';': "play HZ[,HZ...] SECONDS" (the notes sound on until the next play or
 * silence), "silence SECONDS", "touch NAME" (e, a, d, g, b or e_high), "auto on|off",
 * "poly on|off", "pause SECONDS" (paused while the sound goes on, then resumed) and "about".
 * -Dplay=HZ -Dseconds=N adds a last play step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TunerLauncher {
    private final StringMicrophone microphone = new StringMicrophone(11025);
    private final Map<String, String> shown = new LinkedHashMap<>();
    private ActivityController<TunerActivity> controller;
    private TunerActivity activity;
    private long startedAt;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ShadowAudioRecord.setSource(microphone);
        controller = Robolectric.buildActivity(TunerActivity.class).setup();
        activity = controller.get();
        startedAt = SystemClock.uptimeMillis();
        say("TunerActivity started");
        pass(0.5);

        String steps = System.getProperty("steps", "");
        if (System.getProperty("play") != null) {
            steps += ";play " + System.getProperty("play") + " " + System.getProperty("seconds", "5");
        }
        for (String step : steps.split(";")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            say("> " + step.trim());
            switch (words[0]) {
                case "play":
                    microphone.play(hertz(words[1]));
                    pass(Double.parseDouble(words[2]));
                    break;
                case "silence":
                    microphone.play();
                    pass(Double.parseDouble(words[1]));
                    break;
                case "touch":
                    touch(words[1]);
                    pass(0.5);
                    break;
                case "auto":
                    actionView(activity, Switch.class).setChecked("on".equals(words[1]));
                    pass(0.5);
                    break;
                case "poly":
                    actionView(activity, ToggleButton.class).setChecked("on".equals(words[1]));
                    pass(1);
                    break;
                case "pause":
                    controller.pause();
                    say("paused");
                    pass(Double.parseDouble(words[1]));
                    controller.resume();
                    say("resumed");
                    pass(1);
                    break;
                case "about":
                    shadowOf(activity).clickMenuItem(R.id.action_about);
                    Intent intent = shadowOf(activity).getNextStartedActivity();
                    Activity about = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
                    say("About screen (" + about.getClass().getSimpleName() + "): " + texts(about.getWindow().getDecorView()));
                    break;
                default:
                    say("unknown step: " + step);
            }
        }
        controller.pause().stop().destroy();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double[] hertz(String list) {
        String[] parts = list.split(",");
        double[] hz = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            hz[i] = Double.parseDouble(parts[i]);
        }
        return hz;
    }

    private void touch(String name) {
        for (GuitarString gs : strings(activity)) {
            if (gs.getName().name().equalsIgnoreCase(name)) {
                touch(gs);
                return;
            }
        }
        say("no string named " + name);
    }

    /** Touches the string as a finger would. */
    public static void touch(GuitarString gs) {
        long now = SystemClock.uptimeMillis();
        gs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Lets the seconds pass in real time, running the app's posted work, and reports changes. */
    private void pass(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            report();
        }
    }

    private void report() {
        Map<String, String> now = new LinkedHashMap<>();
        ViewGroup ruler = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.rulerFragment).getView();
        now.put("ruler", ruler.isShown() ? "shown" : "hidden");
        for (View v : all(ruler)) {
            if (v instanceof TextView) {
                now.put("ruler's string name", ((TextView) v).getText().toString());
            }
        }
        if (ruler.getChildCount() > 3) {
            now.put("ruler's red pick x", String.valueOf((int) ruler.getChildAt(3).getX()));
        }
        View right = activity.getFragmentManager().findFragmentById(R.id.rightFragment).getView();
        now.put("head", right.isShown() ? "shown" : "hidden");
        for (View v : all(right)) {
            if (v instanceof TextView) {
                now.put("board", v.getVisibility() == View.VISIBLE ? "\"" + ((TextView) v).getText() + "\"" : "not shown");
            }
        }
        for (GuitarString gs : strings(activity)) {
            now.put("string " + gs.getDisplayName(), colour(gs));
            if (gs.getChildCount() > 1 && gs.getChildAt(1).getVisibility() == View.VISIBLE) {
                now.put("string " + gs.getDisplayName() + "'s red pick x", String.valueOf((int) gs.getChildAt(1).getX()));
            }
        }
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!e.getValue().equals(shown.put(e.getKey(), e.getValue()))) {
                say(e.getKey() + ": " + e.getValue());
            }
        }
    }

    /** How the string is lit: plain, lit cyan, lit red. */
    public static String colour(GuitarString gs) {
        ColorFilter filter = ((ImageView) gs.getChildAt(0)).getColorFilter();
        int color = filter instanceof PorterDuffColorFilter ? ((PorterDuffColorFilter) filter).getColor() : 0;
        switch (color) {
            case 0:
                return "plain";
            case 0xFF00FFFF:
                return "lit cyan";
            case 0xFFFF0000:
                return "lit red";
            default:
                return String.format("tinted #%08X", color);
        }
    }

    /** The action bar's view of this type. */
    public static <T extends View> T actionView(Activity activity, Class<T> type) {
        for (View v : all(activity.getWindow().getDecorView())) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " in the action bar");
    }

    /** The body's strings, low E first. */
    public static List<GuitarString> strings(Activity activity) {
        List<GuitarString> list = new ArrayList<>();
        for (View v : all(activity.getFragmentManager().findFragmentById(R.id.mainFragment).getView())) {
            if (v instanceof GuitarString) {
                list.add((GuitarString) v);
            }
        }
        return list;
    }

    private static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (View v : all(root)) {
            if (v instanceof TextView && v.isShown()) {
                sb.append(" | ").append(((TextView) v).getText());
            }
        }
        return sb.toString();
    }

    /** The view and all views under it. */
    public static List<View> all(View root) {
        List<View> list = new ArrayList<>();
        list.add(root);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) list.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    list.add(group.getChildAt(j));
                }
            }
        }
        return list;
    }

    private void say(String line) {
        System.out.printf("[%6.2fs] %s%n", (SystemClock.uptimeMillis() - startedAt) / 1000.0, line);
    }
}
