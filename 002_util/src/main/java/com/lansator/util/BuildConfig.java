package com.lansator.util;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
