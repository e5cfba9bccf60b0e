/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.b.a.a;

import master.flame.danmaku.b.a.d_2;

/** Makes items; type 1 scrolls right to left, the only type drawn here. */
public final class DanmakuFactory {
    public d_2 a(int type) {
        // Types 4 to 7, which the library also makes, give null here.
        return type == 1 ? new d_2() : null;
    }
}
