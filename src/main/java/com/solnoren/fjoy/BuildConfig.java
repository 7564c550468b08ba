package com.solnoren.fjoy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
