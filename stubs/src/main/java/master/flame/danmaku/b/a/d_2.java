/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.b.a;

/** One comment: its text and how it is drawn. */
public class d_2 {
    /** The text. */
    public CharSequence b;
    /** The text colour. */
    public int f;
    /** The shadow colour. */
    public int i;
    /** The text size in px. */
    public float k;
    /** The border colour; 0 draws none. */
    public int l;
    /** The padding in px. */
    public int m;
    /** The priority: 1 is always shown. */
    public byte n;
    /** Whether it is a live comment. */
    public boolean x;

    private long time;

    /** Sets the time at which it enters, in ms of the view's clock. */
    public void d(long time) {
        this.time = time;
    }

    public long s() {
        return time;
    }
}
