/*
 * Runs the tuner screen. It keeps the window full-screen with the display on, stops and restarts
 * the main fragment's processing with the activity lifecycle, and connects the action-bar controls
 * to that fragment. The auto-mode switch passes its state to MainFragment.changeTunerMode. The
 * poly toggle hides or shows the right and ruler fragments, switches the tuner's poly mode and
 * resizes the main fragment. The main fragment is looked up by id on every use. The poly handlers
 * touch autoModeSwitch, so onCreateOptionsMenu must have run before them.
 */
package com.quavefen.tunerlib;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.fragment.MainFragment;

public class TunerActivity extends Activity implements MainFragment.OnFragmentInteractionListener {

    /**
     * Set only when onCreateOptionsMenu finds a Switch inside the mode item's action view;
     * polyModeOn and polyModeOff enable or disable it, so they depend on the menu having been
     * built first.
     */
    private Switch autoModeSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuner);
        // Keeps the display awake while tuning and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onPause() {
        // Stops the main fragment's processing while the activity is paused; onResume starts it
        // again, so the two calls stay paired.
        MainFragment mainFrag = (MainFragment)getFragmentManager().findFragmentById(R.id.mainFragment);
        mainFrag.stopPP();
        super.onPause();
    }

    @Override
    protected void onResume() {
        MainFragment mainFrag = (MainFragment)getFragmentManager().findFragmentById(R.id.mainFragment);
        mainFrag.startPP();
        super.onResume();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // The mode item uses a RelativeLayout action view, so its Switch is found by scanning the
        // children; every Switch child gets the listener, and the last one found becomes
        // autoModeSwitch.
        MenuItem sw = menu.findItem(R.id.tuner_mode_switch);
        RelativeLayout rl = (RelativeLayout)sw.getActionView();
        for (int i = 0; i < rl.getChildCount(); i++) {
            View child = rl.getChildAt(i);
            if (child instanceof Switch) {
                autoModeSwitch = (Switch) child;
                autoModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        MainFragment mainFrag = (MainFragment)getFragmentManager().findFragmentById(R.id.mainFragment);
                        mainFrag.changeTunerMode(isChecked);
                    }
                });
            }
        }

        // Same scan for the poly item: each ToggleButton child calls polyModeOn or polyModeOff
        // according to its checked state.
        MenuItem poly = menu.findItem(R.id.poly_tuner);
        RelativeLayout rl2 = (RelativeLayout)poly.getActionView();
        for (int i = 0; i < rl2.getChildCount(); i++) {
            View child = rl2.getChildAt(i);
            if (child instanceof ToggleButton) {
                ToggleButton p = (ToggleButton) child;
                p.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            polyModeOn();
                        } else {
                            polyModeOff();
                        }
                    }
                });
            }
        }

        return true;
    }

    /**
     * Leaves poly mode: re-enables the auto-mode switch, shows the side fragments again and
     * shrinks the main fragment back to a share of tunerLayout.
     */
    protected void polyModeOff() {
        autoModeSwitch.setEnabled(true);
        MainFragment mainFrag = (MainFragment)getFragmentManager().findFragmentById(R.id.mainFragment);
        Fragment rightFrag = getFragmentManager().findFragmentById(R.id.rightFragment);
        Fragment rulerFrag = getFragmentManager().findFragmentById(R.id.rulerFragment);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction
                .show(rightFrag)
                .show(rulerFrag)
                .commit();
        mainFrag.resizeOnNextGlobalLayout();
        mainFrag.getTuner().setPolyMode(false);
        LinearLayout tunerLayout = (LinearLayout)findViewById(R.id.tunerLayout);
        // The main fragment gets 70% of the width and 85% of the height; for a 1000 by 600 layout
        // that is 700 by 510, with the int casts dropping any fraction.
        resizeFragment(mainFrag, (int)(tunerLayout.getWidth()*0.7), (int)(tunerLayout.getHeight()*0.85));
    }

    /**
     * Enters poly mode: disables the auto-mode switch, hides the right and ruler fragments, puts
     * the tuner in poly mode and gives the main fragment the full size of tunerLayout.
     */
    private void polyModeOn() {
        autoModeSwitch.setEnabled(false);
        MainFragment mainFrag = (MainFragment)getFragmentManager().findFragmentById(R.id.mainFragment);
        Fragment rightFrag = getFragmentManager().findFragmentById(R.id.rightFragment);
        Fragment rulerFrag = getFragmentManager().findFragmentById(R.id.rulerFragment);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction
                .hide(rightFrag)
                .hide(rulerFrag)
                .commit();
        mainFrag.resizeOnNextGlobalLayout();
        mainFrag.getTuner().setPolyMode(true);
        LinearLayout tunerLayout = (LinearLayout)findViewById(R.id.tunerLayout);
        resizeFragment(mainFrag, tunerLayout.getWidth(), tunerLayout.getHeight());
    }

    /**
     * Replaces the fragment view's layout params with fixed pixel sizes and asks for a new layout
     * pass; a null fragment is skipped.
     */
    private void resizeFragment(Fragment fragment, int newWidth, int newHeight) {
        if (fragment != null) {
            View view = fragment.getView();
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(newWidth, newHeight);
            view.setLayoutParams(p);
            view.requestLayout();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret;
        // Only the About item is handled here; it opens AboutActivity, and any other item goes to
        // the default handling.
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.d("", uri.toString());
    }
}
