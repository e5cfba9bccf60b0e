/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.b.a.a;

import master.flame.danmaku.b.a.d_2;

/** Prepares an item's drawing; the proxy hears before and after. */
public abstract class b_2 {

    /**
     * The view here never calls these. The library does.
     */
    public abstract static class a_2 {
        /** An item's drawing is about to be prepared. */
        public abstract void a(d_2 item);

        /** An item's drawing was released. */
        public abstract void a(d_2 item, boolean fromWorkerThread);
    }
}
