package android.fly.com.flybigcustomer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
