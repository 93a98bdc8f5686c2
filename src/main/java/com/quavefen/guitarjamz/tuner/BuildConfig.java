package com.quavefen.guitarjamz.tuner;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
