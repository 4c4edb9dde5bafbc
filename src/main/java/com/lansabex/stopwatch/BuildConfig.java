package com.lansabex.stopwatch;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
