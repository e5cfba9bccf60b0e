/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.b.a.a;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.b.a.d_2;
import master.flame.danmaku.b.a.l;

/** A plain list of danmaku items. */
public class f_2 implements l {
    private final List<d_2> items = new ArrayList<>();

    @Override
    public synchronized void a(d_2 item) {
        // Items keep the order they were added in. The library's list is sorted by time.
        items.add(item);
    }

    @Override
    public synchronized List<d_2> b() {
        return new ArrayList<>(items);
    }
}
