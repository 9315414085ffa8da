package com.gardedex.android.saga;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
