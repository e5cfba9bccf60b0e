/*
 * Shows a horizontally scrolling three-row grid of font samples for choosing a caption typeface.
 * At construction it reads the cloud font list and takes the map of fonts already on disk from
 * FontFileManager. It builds one sample per downloaded font and starts downloads for the rest.
 * Each download that loads as a Typeface is recorded and appended to the grid, unless
 * captionPickerVisible is set. A tap highlights the item, opens its file as a Typeface and passes
 * it to one OnFontPickedListener; the first item added starts highlighted.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Response;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FontDownloadTask;
import com.valravan.videorecording.screen.recorder.main.picture.picker.cache.FontFileManager;
import com.valravan.videorecording.screen.recorder.report.ReportUtils;
import com.valravan.videorecording.screen.recorder.utils.FileHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.SystemUtils;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FontView extends HorizontalScrollView implements View.OnClickListener {

    /**
     * This resource id is used as the tag key that holds each item's font name; onClick and
     * findFontViewInRow read it back.
     */
    private final int typefaceTagKey = R.id.font_typeface_image_view_id;
    private int screenWidth;
    private int fontItemWidth;
    private int fontViewHeight;
    private int imageTopMargin;
    private int imageLeftMargin;
    private int fontItemHeight;
    private int fontViewTopPadding;
    private int fontViewLeftPadding;
    /**
     * This is the highlighted item. It is set to the first item added and moved only by
     * highlightView.
     */
    private TextView selectedView;
    private int selectedColor;
    private int normalColor;

    private Context context;
    private TableLayout tableLayout;
    private int itemCount;
    private OnFontPickedListener fontPickListener;
    private TableRow firstRow;
    private TableRow secondRow;
    private TableRow thirdRow;
    private List<CloudFontLoader.CloudFontInfo> fontInfos;
    /**
     * Maps a font name to its local file path. A font shows in the grid only while its name is a
     * key here, and loadTypeface removes keys whose files fail to load.
     */
    private Map<String, String> fontPaths;
    private FontFileManager fontCache;
    /**
     * While this is true, finished downloads are written to disk but not recorded or shown.
     */
    private boolean captionPickerVisible;

    public FontView(Context context) {
        this(context, null);
    }

    public FontView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        screenWidth = SystemUtils.getScreenWidth(context);
        fontViewHeight = getResources()
                .getDimensionPixelOffset(R.dimen.durec_caption_scroll_view_height);
        imageTopMargin = getResources()
                .getDimensionPixelOffset(R.dimen.durec_caption_typeface_margin_top);
        imageLeftMargin = getResources()
                .getDimensionPixelOffset(R.dimen.durec_caption_typeface_margin_left);
        fontViewTopPadding = getResources()
                .getDimensionPixelOffset(R.dimen.durec_caption_fontview_padding_top);
        fontViewLeftPadding = getResources()
                .getDimensionPixelOffset(R.dimen.durec_caption_fontview_padding_left);
        // Each cell takes a third of the screen after side padding and six margins, two per cell;
        // for example, (1080 - 2*24 - 6*8) / 3 = 328. Height is split the same way over three
        // rows.
        fontItemWidth = (screenWidth - fontViewLeftPadding * 2 - imageLeftMargin * 6) / 3;
        fontItemHeight = (fontViewHeight - fontViewTopPadding * 2 - imageTopMargin * 6) / 3;
        Logger.info(TAG, "mScreenWidth=" + screenWidth + "mFontViewHeight=" + fontViewHeight);
        Logger.info(TAG, "mImageTopMargin=" + imageTopMargin +
                "mImageLeftMargin=" + imageLeftMargin);
        Logger.info(TAG, "mFontViewTopPadding=" + fontViewTopPadding +
                "mFontViewLeftPadding=" + fontViewLeftPadding);
        Logger.info(TAG, "mFontItemWidth=" + fontItemWidth +
                "mFontItemHeight=" + fontItemHeight);
        this.context = context;
        selectedColor = getResources().getColor(com.screenshot.REC.screen.recorder.free.durecorder.R.color.durec_colorPrimary);
        normalColor = getResources().getColor(R.color.durec_caption_typeface_normal_color);

        fontCache = FontFileManager.getInstance();
        //1. 读取字体信息列表
        fontInfos = CloudFontLoader.loadCloudFonts(context);
        logFontInfos(fontInfos);
        //2. 过滤出本地已有的字体文件
        fontPaths = loadFontPaths();
        //3. 构建基础的布局
        buildLayout();
        //4. 后台下载字体文件
        if (fontInfos != null) {
            // Downloads are started from the constructor, so each new FontView starts tasks for
            // every font that is not yet in the map.
            downloadMissingFonts(fontInfos);
        }

    }

    /**
     * This returns the first font, in list order, whose mapped file exists. If there is none, it
     * returns an entry whose typeface and name are both null.
     */
    public TypefaceEntry getDefaultTypefaceWrapper() {
        TypefaceEntry typefaceWrapper = new TypefaceEntry();
        if (fontInfos == null || fontInfos.isEmpty()) {
            return typefaceWrapper;
        }
        for (int i = 0; i < fontInfos.size(); i++) {
            CloudFontLoader.CloudFontInfo info = fontInfos.get(i);
            if (info == null) {
                continue;
            }
            String fontName = info.name;
            if (fontPaths.containsKey(fontName)) {
                String path = fontPaths.get(fontName);
                if (new File(path).exists()) {
                    typefaceWrapper.typeface = Typeface.createFromFile(path);
                    typefaceWrapper.fontName = fontName;
                    return typefaceWrapper;
                }
            }
        }
        return typefaceWrapper;
    }

    /**
     * An empty or unknown name falls back to the current selection, which leaves the highlight
     * unchanged.
     */
    public void setSelectedTypeface(String selectedTypeface) {
        highlightView(findFontView(selectedTypeface));
    }

    public void setCaptionPickerVisibility(boolean captionPickerVisible) {
        this.captionPickerVisible = captionPickerVisible;
    }

    private void downloadMissingFonts(List<CloudFontLoader.CloudFontInfo> fontInfos) {
        if (fontInfos == null) {
            return;
        }
        for (int i = 0; i < fontInfos.size(); i++) {
            CloudFontLoader.CloudFontInfo info = fontInfos.get(i);
            String name = info.name;
            if (fontPaths.containsKey(name)) {
                continue;
            }

            FontDownloadTask task = createDownloadRequest(info);
            task.start();
        }
    }

    /**
     * The extension is everything from the last dot in the url, so a url ending in "/serif.ttf"
     * gives ".ttf". A url whose only dot is at index 0, or that has none, gives an empty
     * extension.
     */
    private FontDownloadTask createDownloadRequest(final CloudFontLoader.CloudFontInfo info) {
        final String name = info.name;
        String url = info.url;
        int extIndex = url.lastIndexOf(".");
        final String extension = extIndex > 0 ? url.substring(extIndex) : "";

        FontDownloadTask task = new FontDownloadTask(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // The path comes from the cache. An empty path or a null body drops the response
                // before anything is written.
                String path = fontCache.buildFilePath(name, extension);
                if (TextUtils.isEmpty(path)) {
                    Logger.info(TAG, "path to save is null");
                    return;
                }

                if (response == null) {
                    Logger.info(TAG, "remote file is null");
                    return;
                }

                // The bytes are written first and then checked by loading them as a Typeface; a
                // file that fails the check is deleted, so the font stays out of the map.
                FileHelper.writeBytes(response, path);
                if (isValidFontFile(path)) {
                    if (!captionPickerVisible) {
                        fontCache.putFileEntry(name, path);
                        // The new item goes at the next grid position; it does not trigger a full
                        // rebuild.
                        addFontItem(info);
                    }
                } else if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    new File(path).delete();
                }
            }
        });

        return task;
    }

    private Map<String, String> loadFontPaths() {
        return FontFileManager.getInstance().getFileMap();
    }

    private void logFontInfos(List<CloudFontLoader.CloudFontInfo> fontInfos) {
        if (fontInfos == null) {
            Logger.info(TAG, "print null");
            return;
        }
        for (int i = 0; i < fontInfos.size(); i++) {
            CloudFontLoader.CloudFontInfo info = fontInfos.get(i);
            Logger.info(TAG, "print: info: " + info.toString());
        }
    }


    private static final String TAG = "fontview";

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * This resets the counter and empties all three rows, then offers every listed font again.
     * Only fonts in the map produce items, and the first one becomes selectedView again.
     */
    private synchronized void rebuildRows() {
        itemCount = 0;
        firstRow.removeAllViews();
        secondRow.removeAllViews();
        thirdRow.removeAllViews();

        if (fontInfos != null) {
            for (int i = 0; i < fontInfos.size(); i++) {
                CloudFontLoader.CloudFontInfo info = fontInfos.get(i);
                addFontItem(info);
            }
        }
    }

    private synchronized void addFontItem(CloudFontLoader.CloudFontInfo info) {
        if (info == null) {
            return;
        }
        String fontName = info.name;
        if (fontName == null) {
            return;
        }
        float textSize = info.textSize;
        try {
            // For an unreadable file, loadTypeface removes the map entry, so the containsKey check
            // below then fails and no item is added. A missing file returns null but keeps the
            // entry, and the item then shows with the default typeface.
            Typeface typeface = loadTypeface(fontName);
            Logger.info(TAG, "name= " + fontName + " textSize=" + textSize);
            if (fontPaths.containsKey(fontName)) {//才显示本地已经下载好的字体
                TextView selectableFontView = new AutoSizeTextView(context);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(fontItemWidth, fontItemHeight);
                lp.setMargins(imageLeftMargin, imageTopMargin, imageLeftMargin, imageTopMargin);
                selectableFontView.setLayoutParams(lp);
                selectableFontView.setSingleLine();
                selectableFontView.setIncludeFontPadding(false);
                selectableFontView.setText(getResources().getString(R.string.durec_caption_typeface_prompt));
                selectableFontView.setTypeface(typeface);
                // AutoSizeTextView refits its size once the item is laid out, starting from its
                // own stored size rather than this one.
                selectableFontView.setTextSize(dpToPx(textSize));
                selectableFontView.setGravity(Gravity.CENTER);
                selectableFontView.setTag(typefaceTagKey, fontName);
                selectableFontView.setOnClickListener(this);

                if (itemCount == 0) {
                    selectedView = selectableFontView;
                    selectableFontView.setTextColor(selectedColor);
                } else {
                    selectableFontView.setTextColor(normalColor);
                }

                // Items fill the rows round robin: items 0, 1 and 2 go to rows one, two and three,
                // and item 3 returns to row one as its second column.
                switch (itemCount % 3) {
                    case 0:
                        firstRow.addView(selectableFontView);
                        break;
                    case 1:
                        secondRow.addView(selectableFontView);
                        break;
                    case 2:
                        thirdRow.addView(selectableFontView);
                        break;
                }
                itemCount++;
            }
        } catch (Exception e) {
            if (FeatureFlags.DEBUG) {
                Logger.info(TAG, "" + e);
            }
        }
        // This undoes the INVISIBLE state set in buildLayout once the first item exists.
        if (getVisibility() == View.INVISIBLE && itemCount > 0) {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * All three rows are filled before they are added to the table. Any existing child is removed
     * first, because a HorizontalScrollView can hold only one direct child.
     */
    private void buildLayout() {
        tableLayout = new TableLayout(context);
        TableLayout.LayoutParams fcParams = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tableLayout.setLayoutParams(fcParams);

        firstRow = new TableRow(context);
        secondRow = new TableRow(context);
        thirdRow = new TableRow(context);

        rebuildRows();

        tableLayout.addView(firstRow);
        tableLayout.addView(secondRow);
        tableLayout.addView(thirdRow);

        if (getChildCount() > 0) {
            removeAllViews();
        }

        addView(tableLayout);
        // INVISIBLE rather than GONE keeps the view's space in the layout while no font has been
        // downloaded yet.
        if (itemCount == 0) {
            setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener set, a tap does nothing at all, not even highlighting. If the font's
        // file is missing, the listener receives an entry with a null typeface and name.
        if (fontPickListener != null) {
            highlightView(v);
            String name = (String) v.getTag(typefaceTagKey);
            TypefaceEntry typefaceWrapper = new TypefaceEntry();
            if (name != null) {
                String path = fontPaths.get(name);
                if (path != null && new File(path).exists()) {
                    Typeface typeface = Typeface.createFromFile(path);
                    typefaceWrapper.typeface = typeface;
                    typefaceWrapper.fontName = name;
                    Logger.info(TAG, "typeface= " + typeface + "name= " + name + "path= " + path);
                }
            }
            reportFontSelection();
            fontPickListener.onFontPicked(typefaceWrapper);
        }
    }


    /**
     * A path counts as valid only if it is non-empty, the file exists, and Typeface.createFromFile
     * does not throw.
     */
    private boolean isValidFontFile(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }
        try {
            Typeface.createFromFile(path);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private Typeface loadTypeface(String fontName) {
        String path = fontPaths.get(fontName);
        if (path == null || !new File(path).exists()) {
            return null;
        }
        try {
            return Typeface.createFromFile(path);
        } catch (Exception e) {
            // 字体文件无效时删除，以便重新下载
            fontPaths.remove(fontName);
            new File(path).delete();
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Rows are searched in order one, two, three, and an unknown name falls back to the current
     * selection.
     */
    private TextView findFontView(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return selectedView;
        }
        TextView result = findFontViewInRow(firstRow, fontName);
        if (result != null) {
            return result;
        }
        result = findFontViewInRow(secondRow, fontName);
        if (result != null) {
            return result;
        }
        result = findFontViewInRow(thirdRow, fontName);
        if (result != null) {
            return result;
        }
        return selectedView;
    }

    private TextView findFontViewInRow(TableRow row, String fontName) {
        if (row != null) {
            for (int i = 0; i < row.getChildCount(); i++) {
                // The cast relies on every row child being a TextView, which addFontItem
                // guarantees.
                TextView childView = (TextView) row.getChildAt(i);
                if (fontName.equals(childView.getTag(typefaceTagKey))) {
                    return childView;
                }
            }
        }
        return null;
    }

    private void highlightView(View view) {
        // Before any item exists selectedView is null, so no highlight can be set; choosing the
        // already-selected view is also a no-op.
        if (selectedView == null || selectedView == view) {
            return;
        }
        selectedView.setTextColor(normalColor);
        selectedView = (TextView) view;
        selectedView.setTextColor(selectedColor);
    }

    /**
     * dp2px
     *
     * @param dp dp
     * @return px int
     */
    private int dpToPx(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 14 dp at density
        // 3 gives 42.5, which becomes 42.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 上报字体选择事件
     */
    private void reportFontSelection() {
        ReportUtils.reportKeyValue("trim_details", "subtitle_font", null);
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    public void setOnFontPickerClickListener(OnFontPickedListener listener) {
        fontPickListener = listener;
    }

    public interface OnFontPickedListener {
        void onFontPicked(TypefaceEntry typefaceWrapper);
    }
}
