package com.lorralio.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
