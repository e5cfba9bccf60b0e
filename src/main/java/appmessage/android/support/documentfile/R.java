package appmessage.android.support.documentfile;

public final class R {

    private R() { /* no instances */ }
}
