/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.b.b;

import android.content.res.Resources;

import master.flame.danmaku.b.a.l;

/** Parses the items that the view starts with. */
public abstract class a_2 {

    /** The screen the items are drawn on. */
    public static final class Displayer {
        /** The density. */
        public float f() {
            return Resources.getSystem().getDisplayMetrics().density;
        }
    }

    private final Displayer displayer = new Displayer();

    protected abstract l a();

    public Displayer b() {
        return displayer;
    }

    /** The items parsed. */
    public l c() {
        // Calls a() on every call. The library parses once and keeps the result.
        return a();
    }
}
