package com.example.hushiandroid;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
