package com.peldato.skwifi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
