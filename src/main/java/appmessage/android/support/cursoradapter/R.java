package appmessage.android.support.cursoradapter;

public final class R {

    private R() { /* no instances */ }
}
