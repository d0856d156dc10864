package com.lanbenex.MonsterHighFrightfulFashion;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
