/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.b.a.a;

/** The settings of a danmaku view. */
public class d_2 {
    /** Makes the items. */
    public final DanmakuFactory t = new DanmakuFactory();
    /**
     * The view reads only the speed factor. The style, stuffer, proxy and merging flag, which the
     * library applies, are only stored here.
     */
    int style;
    float[] styleValues;
    float scrollSpeedFactor = 1f;
    b_2 cacheStuffer;
    b_2.a_2 proxy;
    boolean duplicateMerging = true;

    public static d_2 a() {
        return new d_2();
    }

    /** The text style (2: a shadow) with its values. */
    public d_2 a(int style, float[] values) {
        this.style = style;
        this.styleValues = values;
        return this;
    }

    /** How much slower than the default items scroll. */
    public d_2 a(float factor) {
        this.scrollSpeedFactor = factor;
        return this;
    }

    public d_2 a(b_2 stuffer, b_2.a_2 proxy) {
        this.cacheStuffer = stuffer;
        this.proxy = proxy;
        return this;
    }

    /** Whether equal items that come together are merged. */
    public d_2 a(boolean enabled) {
        this.duplicateMerging = enabled;
        return this;
    }

    public float scrollSpeedFactor() {
        return scrollSpeedFactor;
    }
}
