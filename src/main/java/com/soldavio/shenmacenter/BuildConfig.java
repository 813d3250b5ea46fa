package com.soldavio.shenmacenter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
