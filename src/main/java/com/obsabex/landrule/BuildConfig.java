package com.obsabex.landrule;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
