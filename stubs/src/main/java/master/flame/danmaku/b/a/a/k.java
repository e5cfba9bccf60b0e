/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.b.a.a;

/** Draws items whose text is spanned (images in the text). */
public class k extends b_2 {
}
