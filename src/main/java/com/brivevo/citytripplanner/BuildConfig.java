package com.brivevo.citytripplanner;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
