package uk.zalvero.generate;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
