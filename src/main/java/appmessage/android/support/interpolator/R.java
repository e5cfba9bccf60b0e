package appmessage.android.support.interpolator;

public final class R {

    private R() { /* no instances */ }
}
