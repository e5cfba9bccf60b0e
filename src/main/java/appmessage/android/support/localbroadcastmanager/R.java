package appmessage.android.support.localbroadcastmanager;

public final class R {

    private R() { /* no instances */ }
}
