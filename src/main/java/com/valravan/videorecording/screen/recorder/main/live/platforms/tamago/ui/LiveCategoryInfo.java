/*
 * Extends IntervalPoller with a category id that starts at -1 and is tied to a TamagoAuthRequest.
 * getSourceUrl formats that id with FormatUtils.formatOneDecimal, and getCategoryId returns it as
 * an int.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.ui;

import com.valravan.videorecording.screen.recorder.main.live.common.manager.stream.IntervalPoller;
import com.valravan.videorecording.screen.recorder.main.live.platforms.tamago.request.TamagoAuthRequest;
import com.valravan.videorecording.screen.recorder.utils.FormatUtils;

public class LiveCategoryInfo extends IntervalPoller {

    protected int previousId = -1;
    protected int categoryId = -1;

    private TamagoAuthRequest parent;

    public LiveCategoryInfo(TamagoAuthRequest parent) {
        this.parent = parent;
    }

    @Override
    public String getSourceUrl() {
        return FormatUtils.formatOneDecimal(categoryId);
    }

    public int getCategoryId() {
        return categoryId;
    }
}
