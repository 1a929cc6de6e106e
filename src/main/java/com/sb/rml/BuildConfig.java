package com.sb.rml;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
