/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.a;

import master.flame.danmaku.b.a.d_2;
import master.flame.danmaku.b.a.f_2;

/** The drawing loop's handler; the app uses only its callback. */
public final class c_2 {
    private c_2() {
    }

    /**
     * Only a() is ever called here. The library calls all four.
     */
    public interface a_2 {
        /** The timer moved. */
        void a(f_2 timer);

        /** The view is prepared and may start. */
        void a();

        /** An item was shown. */
        void a(d_2 item);

        /** Drawing finished. */
        void b();
    }
}
