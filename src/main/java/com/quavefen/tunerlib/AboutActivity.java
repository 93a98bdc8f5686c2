package com.quavefen.tunerlib;

import android.app.Activity;
import android.os.Bundle;

import com.quavefen.tuner.R;

/**
 * The About screen: the app's name and a line about it.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
