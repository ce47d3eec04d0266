package co.jp.obvoria.soine_ren;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
