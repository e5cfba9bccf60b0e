package appmessage.android.support.print;

public final class R {

    private R() { /* no instances */ }
}
