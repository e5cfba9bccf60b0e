/*
 * Draws a horizontal ticker of donation names and "$" amounts that scrolls left and loops without
 * end. addDonations filters entries and measures each one into a LoopItem, which waits in
 * pendingQueue. onDraw moves an item into activeQueue whenever the tail of the strip leaves room
 * at the right edge. Items that scroll past the left edge go to recycledQueue, which is reused
 * once pendingQueue is empty. Each frame shifts the strip 3 px left and calls invalidate again
 * while scrolling is on and any deque holds an item, so the motion runs at the display frame rate.
 */
package com.valravan.videorecording.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valravan.videorecording.screen.recorder.main.donation.goal.LiveGoalInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

public class DonationInfinityLoopView extends View {
  /**
   * 暂停刷新定义
   */
  private boolean scrolling = false;

  /**
   * Layout of one donation, cached when it is enqueued. xOffset is the gap before the item,
   * counted from the end of the previous active item, or from scrollOffset for the first one.
   * totalWidth covers the name, a 10 px gap and the amount.
   */
  private static class LoopItem {
    private LiveGoalInfo donation;
    private int xOffset;
    private int totalWidth;
    private int nameWidth;
  }

  public DonationInfinityLoopView(Context context) {
    this(context, null);
  }

  public DonationInfinityLoopView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DonationInfinityLoopView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    initPaints(context);
  }

  private void initPaints(Context context) {
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int textSize = getResources().getDimensionPixelOffset(R.dimen.donation_loop_info_text_size);
    strokePaint.setTextSize(textSize);
    strokePaint.setColor(context.getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_text_stroke_color));
    strokePaint.setStrokeWidth(5f);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);

    fillPaint = new Paint(strokePaint);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(context.getResources().getColor(R.color.subscribe_brown));

    whitePaint = new Paint(fillPaint);
    whitePaint.setColor(Color.WHITE);

    // Concurrent deques let addDonations add items while onDraw walks activeQueue with their
    // weakly consistent iterator.
    pendingQueue = new ConcurrentLinkedDeque<>();
    activeQueue = new ConcurrentLinkedDeque<>();
    recycledQueue = new ConcurrentLinkedDeque<>();

    // viewWidth is still 0 at this point, so onSizeChanged sets scrollOffset again once the real
    // width is known.
    scrollOffset = viewWidth;
  }

  private ConcurrentLinkedDeque<LoopItem> pendingQueue;
  private ConcurrentLinkedDeque<LoopItem> activeQueue;
  private ConcurrentLinkedDeque<LoopItem> recycledQueue;

  private Paint strokePaint;
  private Paint fillPaint;
  private Paint whitePaint;

  private int viewWidth;

  private int viewHeight;

  /**
   * Strip origin for the next frame: the x where the first active item's xOffset is added. onDraw
   * lowers it by 3 each frame.
   */
  private int scrollOffset;

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int total = scrollOffset;
    int firstItemXStart = Integer.MAX_VALUE;

    //draw all active items, calculate end offset
    Iterator<LoopItem> it = activeQueue.iterator();
    while (it.hasNext()) {
      LoopItem item = it.next();
      Logger.info("donation", item.donation.getName()+":" + item.xOffset + ":" + total);
      int start = total + item.xOffset;
      int end = start + item.totalWidth;
      // The item's right edge has passed x = 0. total still becomes its end, so the next item
      // keeps its screen position after this one is removed.
      if (end < 0) {
        //move all scrollable item to recycle queue
        it.remove();
        recycledQueue.add(item);
      } else {
        if (firstItemXStart != Integer.MAX_VALUE) {
          total = firstItemXStart;
        }

        canvas.drawText(item.donation.getName(), start, viewHeight / 3 * 2, strokePaint);//name outside
        canvas.drawText(item.donation.getName(), start, viewHeight / 3 * 2, fillPaint);// text inside
        String amountText = "$" + item.donation.getFormattedAmount();

        int amountXPos = start + item.nameWidth + 10; //10是$距离左边的名字的距离
        canvas.drawText(amountText, amountXPos, viewHeight / 3 * 2, strokePaint);//amount outside
        canvas.drawText(amountText, amountXPos, viewHeight / 3  * 2, whitePaint);// amount inside

        // Records the origin of the first item that is still visible. Next frame's scrollOffset is
        // this value minus 3, so once the head item is recycled, the origin moves to that item's
        // end.
        firstItemXStart = total;
      }

      total = end;
    }

    if (firstItemXStart == Integer.MAX_VALUE) {
      firstItemXStart = total;
    }

    //check the tail, show next donation
    if (total <= viewWidth - 40) {
      LoopItem other = getOneDonationInfo();
      if (other != null) {
        int delta = viewWidth - total; //delta 距离上个view的最右距离
        other.xOffset = delta;
        // With no active items, total is only scrollOffset. The new item is instead anchored at
        // the right edge with no gap, and the next frame draws it at viewWidth - 3.
        if (activeQueue.isEmpty()) {
          firstItemXStart = viewWidth;
          other.xOffset = 0;
        }
        activeQueue.add(other);
      }
    }

    scrollOffset = firstItemXStart - 3;

    // Keeps the per-frame loop going. It stops when scrolling is turned off or all three deques
    // are empty.
    if (scrolling && hasDonations()) {
      invalidate();
    }
  }

  public void setScrolling(boolean scroll) {
    if (scroll) {
      scrolling = true;
      // Turning scrolling on posts a redraw, which restarts the onDraw loop. Turning it off only
      // clears the flag, so the loop ends after the frame that is already pending.
      postInvalidate();
    } else {
      scrolling = false;
    }
  }

  @Override
  public void postInvalidate() {
    super.postInvalidate();
  }

  /**
   * New donations are shown before any recycled ones. Returns null when both deques are empty, and
   * then onDraw adds nothing.
   */
  private LoopItem getOneDonationInfo() {
    if (!pendingQueue.isEmpty()) {
      return pendingQueue.pollFirst();
    } else if (!recycledQueue.isEmpty()) {
      return recycledQueue.pollFirst();
    }

    return null;
  }

  private boolean hasDonations() {
    return !activeQueue.isEmpty() || !recycledQueue.isEmpty() || !pendingQueue.isEmpty();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    viewWidth = w;
    viewHeight = h;

    scrollOffset = viewWidth;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public void addDonations(final List<LiveGoalInfo> donations) {
    if (donations == null) {
      return;
    }

    for (LiveGoalInfo donation : donations) {
      // Skips null entries, entries of type 1 and entries that fail isValid. The rest are appended
      // in list order, and a repeated entry is queued again.
      if (donation == null || donation.getType() == 1 || !donation.isValid()) {
        continue;
      }
      enqueueDonation(donation);
    }

    if (scrolling) {
      postInvalidate();
    }
  }

  private void enqueueDonation(LiveGoalInfo donation) {
    LoopItem item = new LoopItem();
    Rect rect = new Rect();
    // Widths come from strokePaint, so they match the size of the drawn text. The 10 px between
    // name and amount is the same gap onDraw uses for amountXPos.
    strokePaint.getTextBounds(donation.getName(), 0, donation.getName().length(), rect);
    item.nameWidth = rect.right - rect.left;

    String text = "$" + donation.getFormattedAmount();
    strokePaint.getTextBounds(text, 0, text.length(), rect);
    item.totalWidth = item.nameWidth + (rect.right - rect.left) + 10;
    item.donation = donation;
    // This initial gap is overwritten when onDraw moves the item into activeQueue.
    item.xOffset = 40;

    pendingQueue.add(item);
  }
}
