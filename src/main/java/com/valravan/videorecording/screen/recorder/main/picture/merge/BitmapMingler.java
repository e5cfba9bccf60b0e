/*
 * Stitches a list of image files vertically into one PNG, written row by row, using a chosen
 * vertical band of each image. mergeImages reads only each file's bounds, drops files that cannot
 * be decoded and normalizes each band. writeMergedImage then scales every image to the widest
 * width, shrinks everything by a whole factor when the pixel area passes sizeLimit, and streams
 * the bands through ImageWriter one decoded image at a time. setOutputPath must be called before
 * merging, while setSizeLimit is optional. Progress is reported as a percentage of rows written.
 */
package com.valravan.videorecording.screen.recorder.main.picture.merge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.valravan.videorecording.screen.recorder.main.picture.png.FilterType;
import com.valravan.videorecording.screen.recorder.main.picture.png.ImageParams;
import com.valravan.videorecording.screen.recorder.main.picture.png.ImageWriter;
import com.valravan.videorecording.screen.recorder.main.picture.png.RowBuffer;
import com.valravan.videorecording.screen.recorder.main.picture.png.RowEncoder;
import com.valravan.videorecording.screen.recorder.utils.Dimension;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BitmapMingler {

    /**
     * Pixel-area cap for the merged image; the default 4 << 20 is 4,194,304 pixels. A value of
     * zero or less turns off downscaling.
     */
    private int sizeLimit = 4 << 20;
    private String outputPath;

    /**
     * Takes megabytes and stores half of size * 1024 * 1024 as the area cap, e.g. 8 gives
     * 4,194,304, the same as the default.
     */
    public void setSizeLimit(int size) {
        // MB 换算后减半作为面积上限
        sizeLimit = size * 1024 * 1024 / 2;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String mergeImages(List<String> imgPaths, List<Pair<Integer, Integer>> topBottomList) {
        return mergeImages(imgPaths, topBottomList, null);
    }

    /**
     * Returns the written path, or null when no file decodes or the writer cannot be created.
     * Throws IllegalArgumentException for null lists or elements, lists of different length, or no
     * output path. Each pair is (top, bottom) in source pixel rows, accepted in either order.
     */
    public String mergeImages(List<String> imgPaths, List<Pair<Integer, Integer>> topBottomList,
                              ProgressListener listener) {
        checkElementsNotNull(imgPaths);
        checkElementsNotNull(topBottomList);
        if (imgPaths.size() != topBottomList.size()) {
            throw new IllegalArgumentException("Bitmap's list size should equals to topBottom's list.");
        }
        if (this.outputPath == null) {
            throw new IllegalArgumentException("You should set target image path first.");
        }

        List<String> imgPathsNew = new ArrayList<>();
        List<Pair<Integer, Integer>> topBottomListNew = new ArrayList<>();
        List<Dimension> dimensionList = new ArrayList<>();
        // 1.获取 Bitmap 尺寸、截取区域等必要信息
        for (int i = 0; i < imgPaths.size(); i++) {
            String imgPath = imgPaths.get(i);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes bounds only, so this pass spends no pixel memory. A zero width or height
            // marks a file that cannot be read, and it is skipped along with its pair, keeping the
            // three new lists aligned by index.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            if (options.outHeight == 0 || options.outWidth == 0) {
                Logger.info("BitmapMingler", "imgPath " +imgPath + "can not decode");
                continue;
            }
            Pair<Integer, Integer> topBottom = topBottomList.get(i);
            Dimension dimension = new Dimension(options.outWidth, options.outHeight);

            int top = topBottom.first;
            int bottom = topBottom.second;
            // Swaps a reversed pair, then clamps it to [0, height]; e.g. (900, -20) on an 800-row
            // image becomes (0, 800).
            if (topBottom.first > topBottom.second) {
                top = topBottom.second;
                bottom = topBottom.first;
            }

            if (top < 0) {
                top = 0;
            }

            if (bottom > dimension.getHeight()) {
                bottom = dimension.getHeight();
            }

            dimensionList.add(dimension);
            imgPathsNew.add(imgPath);
            topBottomListNew.add(new Pair<>(top, bottom));

        }

        // 2.将需要的 Bitmap 逐行写到目标图片中去
        if (imgPathsNew.size() == 0) {
            return null;
        }

        return writeMergedImage(dimensionList, imgPathsNew, topBottomListNew, listener);
    }


    /**
     * 将合并后的图片写入目标文件并返回其路径
     */
    private String writeMergedImage(List<Dimension> dimensionList,
                                    List<String> imgPaths,
                                    List<Pair<Integer, Integer>> topBottomList,
                                    ProgressListener listener) {

        // The widest source width becomes the common width. Each image's ratio maxWidth / width
        // scales it up to that width, e.g. 1440 / 1080 ≈ 1.333.
        int maxWidth = 0;
        int count = imgPaths.size();
        for (int i = 0; i < count; i++) {
            maxWidth = Math.max(maxWidth, dimensionList.get(i).getWidth());
        }

        // 3.1.缩放原图，使所有图等宽(制定目标宽度为MAX)
        List<Float> scaleRatioList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            scaleRatioList.add(1f * maxWidth / dimensionList.get(i).getWidth());
        }

        // 3.2.计算目标图的面积
        int area = 0;
        // Area is the sum of each scaled band height times maxWidth, the pixel count the output
        // would have before shrinking.
        for (int i = 0; i < count; i++) {
            Pair<Integer, Integer> topBottom = topBottomList.get(i);
            if (topBottom != null) {
                int height = (int) ((topBottom.second - topBottom.first) * scaleRatioList.get(i));
                area += height * maxWidth;
            }
        }

        // 3.3.根据面积是否超出限制计算缩小倍数
        int ratio = 1;
        // Whole shrink factor from the area overshoot: an area of 10,000,000 over the default
        // 4,194,304 gives sqrt(2.38) ≈ 1.54, rounded up to 2. That halves the width and every band
        // height, so the area falls to about a quarter.
        if (area > sizeLimit && sizeLimit > 0) {
            ratio = (int) Math.ceil(Math.sqrt(1f * area / sizeLimit));
        }
        // 3.4.重新设置原图的缩放比例
        int newWidth = maxWidth / ratio;
        // Divides each ratio by the factor and maps the band's top and bottom into scaled rows,
        // truncating, so the later decode and row reads use the same coordinates.
        for (int i = 0; i < count; i++) {
            Pair<Integer, Integer> topBottom = topBottomList.get(i);
            if (topBottom != null) {
                float newScaleRatio = scaleRatioList.get(i) / ratio;
                scaleRatioList.set(i, newScaleRatio);
                int newTop = (int) (topBottom.first * newScaleRatio);
                int newBottom = (int) (topBottom.second * newScaleRatio);
                topBottomList.set(i, new Pair<>(newTop, newBottom));
            }
        }

        // 4.生成目标图片

        // 4.a.计算高度
        int totalHeight = 0;
        // Output height is the sum of the scaled band heights, taken after truncation so it equals
        // the number of rows written below.
        for (int i = 0; i < topBottomList.size(); i++) {
            Pair<Integer, Integer> topBottom = topBottomList.get(i);
            totalHeight += topBottom.second - topBottom.first;
        }
        Logger.info("BitmapMingler", "createBitmap width:" + newWidth);
        Logger.info("BitmapMingler", "createBitmap totalHeight:" + totalHeight);

        ImageWriter imageWriter = null;
        try {
            // A RuntimeException from creating or configuring the writer yields null instead of
            // propagating.
            imageWriter = new ImageWriter(new File(outputPath),
                    new ImageParams(newWidth, totalHeight, 8, false));
            imageWriter.setCompressionLevel(-1);
            imageWriter.setFilterType(FilterType.FILTER_NONE);
        } catch (RuntimeException e) {
            return null;
        }
        // One reusable row array of the output width; each source row is copied into it and
        // encoded into rowBuffer before writing.
        int[] row = new int[newWidth];
        RowBuffer rowBuffer = new RowBuffer(imageWriter.imageParams, row);

        // 4.b.逐行写入数据
        int writeY = 0;
        int lastProgress = 0;
        int totalLineNum = totalHeight;
        for (int index = 0; index < imgPaths.size(); index++) {
            String imgPath = imgPaths.get(index);
            Pair<Integer, Integer> topBottom = topBottomList.get(index);
            // Only one source and its scaled copy are decoded at a time, and both are recycled
            // after their band is written, which keeps memory to roughly one image.
            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);

            float scaleRatio = scaleRatioList.get(index);
            // The scaled size uses the same ratio as the band coordinates, so rows topBottom.first
            // to topBottom.second lie inside this bitmap.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scaleRatio),
                    (int) (bitmap.getHeight() * scaleRatio),
                    false);

            int bitWidth = scaledBitmap.getWidth();
            int bitStartY = topBottom.first;
            int bitOffsetY = topBottom.second - topBottom.first;

            Logger.info("BitmapMingler", "scaleRatio:" + scaleRatio);
            Logger.info("BitmapMingler", "scaled width:" + bitWidth);


            for (int i = 0; i < bitOffsetY; i++) {
                int newProgress = lastProgress;
                // Reads one row of the scaled bitmap, at band offset i, into row with stride
                // newWidth.
                scaledBitmap.getPixels(row, 0, newWidth, 0, bitStartY + i, bitWidth, 1);
                RowEncoder.setPixels(rowBuffer, row);
                imageWriter.writeRow(rowBuffer);

                //回调进度
                if (listener != null) {
                    // writeY advances only when a listener is set. Percent is rows written * 100 /
                    // totalHeight and fires only when it changes; with 300 rows it fires at rows
                    // 3, 6, 9 and so on.
                    writeY++;
                    newProgress = writeY * 100 / totalLineNum;
                    if (newProgress != lastProgress) {
                        listener.onProgress(newProgress);
                    }
                }
                lastProgress = newProgress;
            }
            // 回收 Bitmap
            if (!scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        // Finishes and closes the PNG, then asks FileHelper to scan the file before returning its
        // path.
        imageWriter.end();
        imageWriter.close();
        FileHelper.scanFile(outputPath);
        return outputPath;
    }


    /**
     * Throws IllegalArgumentException for a null list or for the first null element, naming its
     * index.
     */
    private void checkElementsNotNull(List<?> list) {
        if (list == null) {
            throw new IllegalArgumentException("list should not be null!");
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == null) {
                throw new IllegalArgumentException("The element index=" + i + " in the list is null");
            }
        }
    }

    /**
     * Receives the percent of output rows written, from the thread running mergeImages, once per
     * change of value.
     */
    public interface ProgressListener {

        void onProgress(int curValue);
    }

}
