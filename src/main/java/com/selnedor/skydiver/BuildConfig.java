package com.selnedor.skydiver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
