/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.b.a;

/** A collection of danmaku items. */
public interface l {
    void a(d_2 item);

    java.util.List<d_2> b();
}
