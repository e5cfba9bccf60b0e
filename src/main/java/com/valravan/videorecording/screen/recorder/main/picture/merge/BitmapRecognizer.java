/*
 * Finds where two equal-width screenshots overlap so they can be stitched, by comparing per-row
 * sums of pixel channels. newTask builds a RecognizeTask that the caller runs. run computes row
 * sums for both bitmaps, measures the shared top and bottom bands, then searches the middle for
 * the highest-weighted run of matching rows. Results go through CallbackPoster, which posts each
 * callback to the main thread. The cancelled flag is checked only between phases.
 */
package com.valravan.videorecording.screen.recorder.main.picture.merge;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.valravan.videorecording.screen.recorder.utils.Logger;

public class BitmapRecognizer {

    public static String TAG = "BitmapRecognizer";

    /**
     * Wraps the callback so onMatch, onNoMatch and onCancelled arrive on the main looper. The
     * returned task does nothing until its run is called.
     */
    public RecognizeTask newTask(Bitmap a, Bitmap b, Callback callback) {
        RecognizeTask task = new RecognizeTask();
        task.first = a;
        task.second = b;
        task.callback = new CallbackPoster(callback);
        return task;
    }

    /**
     * firstOffset and secondOffset mark the midpoint of the matched run in each bitmap, and length
     * is its row count.
     */
    public static class MatchResult {
        // 第一个图片上匹配的位置
        public int firstOffset;
        // 第二个图片上匹配的位置
        public int secondOffset;
        // 匹配到的长度
        public int length;
    }

    public interface Callback {
        void onMatch(MatchResult result);
        void onNoMatch();
        void onCancelled();
    }

    public class RecognizeTask implements Runnable {
        // 等待比较的图片
        Bitmap first, second;
        // 两张图片每行的像素值和
        int[] topRowSums, bottomRowSums;
        // 主线程回调
        Callback callback;
        // 是否取消
        boolean cancelled = false;

        @Override
        public void run() {
            // Missing bitmaps or a missing callback throw on the running thread, not through the
            // callback.
            if (first == null || second == null) {
                throw new NullPointerException("Bitmap is null.");
            }

            if (callback == null) {
                throw new NullPointerException("Callback is null.");
            }

            // 1.如果图片宽度不同，则无法继续后续操作
            int width1, width2;
            width1 = first.getWidth();
            width2 = second.getWidth();
            // Unequal widths are reported as no match before any pixels are read.
            if (width1 != width2) {
                callback.onNoMatch();
                return;
            }

            // 2.逐行计算 Bitmap 的行像素值和(alpha、red、green 分量)
            int height1, height2;
            height1 = first.getHeight();
            height2 = second.getHeight();
            topRowSums = new int[height1];
            bottomRowSums = new int[height2];

            int size = Math.max(height1, height2);
            int[] buffer = new int[width1];
            int x, y, idx, alpha, red, green;
            // Each row sum adds alpha, red and green of the even columns only, ignoring blue; a
            // fully opaque white row of 1080 pixels sums 540 * 765 = 413,100.
            for (y = 0; y < height1; ++y) {
                first.getPixels(buffer, 0, width1, 0, y, width1, 1);
                idx = alpha = red = green = 0;
                // 缩小 2 倍，提高效率
                for (x = 0; x < width1; x += 2) {
                    idx = buffer[x];
                    alpha += (idx >> 24) & 0xff;
                    red += (idx >> 16) & 0xff;
                    green += (idx >> 8) & 0xff;
                }
                topRowSums[y] = alpha + red + green;
            }

            // 线程中断检测
            if (cancelled) {
                callback.onCancelled();
                return;
            }

            for (y = 0; y < height2; ++y) {
                second.getPixels(buffer, 0, width1, 0, y, width1, 1);
                idx = alpha = red = green = 0;
                // 缩小 2 倍，提高效率
                for (x = 0; x < width2; x += 2) {
                    idx = buffer[x];
                    alpha += (idx >> 24) & 0xff;
                    red += (idx >> 16) & 0xff;
                    green += (idx >> 8) & 0xff;
                }
                bottomRowSums[y] = alpha + red + green;
            }

            // 线程中断检测
            if (cancelled) {
                callback.onCancelled();
                return;
            }
            // 3.扫描比较顶部、底部相同的区域
            // 计算上下相同区域高度
            int topHeight = 0, bottomHeight = 0;
            // Tolerance equals the width, e.g. 1080, so two rows match when their sums differ by
            // less than that. A difference of exactly ex neither starts a run nor counts as a
            // mismatch inside one.
            int ex = width1 * 2 / 2;

            // 3.1.扫描顶部相同区域
            for (y = 0; y < size; ++y) {
                if (y < height1 && y < height2) {
                    if (((topRowSums[y] - bottomRowSums[y] < ex)) && (topRowSums[y] - bottomRowSums[y] > -ex)) {
                        topHeight++;
                    } else {
                        break;
                    }
                } else {
                    if ((y > bottomHeight) && (y > topHeight)) {
                        break;
                    }
                }
            }

            // 3.2.扫描底部相同区域
            for (y = size - 1; y >= 0; --y) {
                if (y < height1 && y < height2) {
                    if (((topRowSums[y] - bottomRowSums[y] < ex)) && (topRowSums[y] - bottomRowSums[y] > -ex)) {
                        bottomHeight++;
                    } else {
                        break;
                    }
                } else {
                    if ((height1 - y) > topHeight && (height2 - y) > bottomHeight) {
                        break;
                    }
                }
            }

            // 线程中断检测
            if (cancelled) {
                callback.onCancelled();
                return;
            }

            int maxPosA = -1;
            int maxPosB = -1;
            int maxMatchLength = 0;
            int maxWeight = 0;
            int startPosB;
            // The search leaves out both bands, taking bottomHeight off each height. needWeight is
            // the first image's middle-section height and sets the position tiers below.
            int borderA = height1 - bottomHeight;
            int borderB = height2 - bottomHeight;

            int needWeight = height1 - topHeight - bottomHeight;

            // 3.3.双循环，逐行比较，取权重最大的匹配区域
            for (int posA = topHeight; posA < borderA; ++posA) {
                for (startPosB = topHeight; startPosB < borderB; ++startPosB) {
                    // 3.3.1.满足匹配条件才进行下一层循环
                    if ((topRowSums[posA] - bottomRowSums[startPosB] < ex) &&
                            (topRowSums[posA] - bottomRowSums[startPosB] > -ex)) {
                        // ct is the mismatch credit: one per run, plus one more each time the run
                        // reaches 32 and 75 rows. A mismatch with no credit left ends the run, but
                        // tolerated mismatched rows still count toward its length.
                        int ct = 1;
                        int weight = 0;
                        for (x = 0; posA + x < height1 && startPosB + x < height2; ++x) {
                            // 3.3.2.允许出现有限次不满足条件的行
                            if (((topRowSums[posA + x] - bottomRowSums[startPosB + x] > ex)) ||
                                    ((topRowSums[posA + x] - bottomRowSums[startPosB + x]) < -ex)) {
                                if (ct > 0) {
                                    ct--;
                                } else {
                                    break;// 使用 break,否则使用 return 的话,只能找到第一个匹配的区域
                                }
                            }
                            // Per-row weight is fixed for a start pair, so a run's weight is its
                            // rows times a rate that favours starts low in the first image and
                            // high in the second. For example, posA past 7/8 of the middle gives 5
                            // and startPosB in the top 1/8 gives 4, so a 40-row run scores 360.
                            if (posA > needWeight * 7 / 8 + topHeight) {
                                weight += 5;
                            } else if (posA > needWeight * 3 / 4 + topHeight) {
                                weight += 3;
                            } else if (posA > needWeight / 2 + topHeight) {
                                weight += 2;
                            } else {
                                weight++;
                            }

                            if (startPosB < (height2 - bottomHeight - topHeight) / 8 + topHeight) {
                                weight += 4;
                            } else if (startPosB < (height2 - bottomHeight - topHeight) / 4 + topHeight) {
                                weight += 2;
                            } else if (startPosB < (height2 - bottomHeight - topHeight) / 2 + topHeight) {
                                weight += 1;
                            }
                            // The best pair is replaced whenever a run's growing weight beats the
                            // maximum, and maxMatchLength follows that pair's run while it keeps
                            // extending.
                            if (weight > maxWeight) {
                                maxWeight = weight;
                                maxPosA = posA;
                                maxPosB = startPosB;
                            }
                            // maxMatchLength is the length of the run at maxPosA/maxPosB.
                            if (posA == maxPosA && startPosB == maxPosB) {
                                maxMatchLength = x + 1;
                            }

                            // 匹配到 32 行、75 行时各多允许一次不满足条件的行
                            if (x + 1 == 32 || x + 1 == 75) {
                                ct++;
                            }
                        }// end x loop
                    }
                }// end startPosB loop
            }// end posA loop

            Logger.info(TAG, "topAreaHeight:" + topHeight);
            Logger.info(TAG, "bottomAreaHeight:" + bottomHeight);
            Logger.info(TAG, "maxMatchLength:" + maxMatchLength);
            Logger.info(TAG, "maxPosA:" + maxPosA);
            Logger.info(TAG, "maxPosB:" + maxPosB);

            // 线程中断检测
            if (cancelled) {
                callback.onCancelled();
                return;
            }
            // 4.回调结果到主线程
            if (maxPosA == -1 || maxPosB == -1) {
                callback.onNoMatch();
                return;
            } else if (maxPosA < height1 / 3) {
                // !!不合理的匹配参数
                callback.onNoMatch();
                return;
            } else if (maxPosB > height2 * 2 / 3) {
                // !!不合理的匹配参数
                callback.onNoMatch();
                return;
            }
            MatchResult result = new MatchResult();
            // Offsets point at the middle of the run, e.g. maxPosA 1500, maxPosB 200 and length
            // 100 give 1550 and 250.
            result.firstOffset = maxPosA + maxMatchLength / 2;
            result.secondOffset = maxPosB + maxMatchLength / 2;
            result.length = maxMatchLength;
            callback.onMatch(result);

        }
    }

    /**
     * Forwards each callback as a Runnable posted to a Handler on the main looper, so the delegate
     * never runs synchronously inside the call.
     */
    private class CallbackPoster implements Callback {
        Callback delegate;
        Handler handler;

        CallbackPoster(Callback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onMatch(final MatchResult result) {
            ensureHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onMatch(result);
                }
            });
        }

        @Override
        public void onNoMatch() {
            ensureHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onNoMatch();
                }
            });
        }

        @Override
        public void onCancelled() {
            ensureHandler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.onCancelled();
                }
            });
        }

        /**
         * Creates the main-looper Handler on first use, with a locked second check so that
         * concurrent first calls build only one.
         */
        private void ensureHandler() {
            if (handler == null) {
                synchronized (this) {
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                    }
                }
            }
        }
    }

}
