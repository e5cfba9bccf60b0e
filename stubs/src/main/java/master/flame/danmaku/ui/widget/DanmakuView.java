/*
 * Stand-in for DanmakuFlameMaster, which no registry here serves: only the members that the app calls,
 * under the names it calls them. The view really draws the comments it is given, scrolling right to left.
 */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.a.c_2;
import master.flame.danmaku.b.a.d_2;
import master.flame.danmaku.b.b.a_2;

/** Draws comments that scroll from the right edge to the left, one row each, while it is shown. */
public class DanmakuView extends View {

    /** How long an item takes to cross the view at speed factor 1, in ms. */
    private static final long CROSS_MS = 3800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<d_2> items = new ArrayList<>();
    private c_2.a_2 callback;
    private master.flame.danmaku.b.a.a.d_2 config;
    private long startTime = -1;
    private boolean shown = true;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether drawings are cached; every item is drawn directly here. */
    public void a(boolean enabled) {
    }

    public void setCallback(c_2.a_2 callback) {
        this.callback = callback;
    }

    /** Takes the parser's items and the settings, then tells the callback it is prepared. */
    public void a(a_2 parser, master.flame.danmaku.b.a.a.d_2 config) {
        this.config = config;
        synchronized (items) {
            items.addAll(parser.c().b());
        }
        post(() -> {
            if (callback != null) {
                callback.a();
            }
        });
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    /** The view's clock in ms; 0 before start. */
    public long getCurrentTime() {
        return startTime < 0 ? 0 : SystemClock.uptimeMillis() - startTime;
    }

    /** Adds an item; it enters at its time. */
    public void a(d_2 item) {
        synchronized (items) {
            items.add(item);
        }
        postInvalidate();
    }

    /** Shows the comments. */
    public void f() {
        shown = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    /** Hides the comments. */
    public void g() {
        shown = false;
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!shown || startTime < 0 || getWidth() == 0) {
            return;
        }
        long now = getCurrentTime();
        float duration = CROSS_MS * (config == null ? 1f : config.scrollSpeedFactor());
        boolean moving = false;
        synchronized (items) {
            int row = 0;
            // Items are drawn as plain text in list order, so spans, style, shadow colour and
            // priority are all ignored. Rows are dealt out in turn with no check for overlap,
            // whereas the library lays items out so that they do not collide.
            for (Iterator<d_2> it = items.iterator(); it.hasNext(); ) {
                d_2 item = it.next();
                float size = item.k > 0 ? item.k : 24;
                paint.setTextSize(size);
                String text = item.b == null ? "" : item.b.toString();
                float width = paint.measureText(text) + 2 * item.m;
                float progress = (now - item.s()) / duration;
                if (progress > 1f) {
                    it.remove();
                    continue;
                }
                if (progress < 0f) {
                    moving = true;
                    continue;
                }
                float x = getWidth() - progress * (getWidth() + width) + item.m;
                float y = (row++ % Math.max(1, (int) (getHeight() / (size * 1.4f))) + 1) * size * 1.4f;
                paint.setColor(item.f);
                canvas.drawText(text, x, y, paint);
                if (item.l != 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(item.l);
                    canvas.drawRect(x - item.m, y - size, x + width - item.m, y + size * 0.3f, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                moving = true;
            }
        }
        if (moving) {
            postInvalidateOnAnimation();
        }
    }
}
