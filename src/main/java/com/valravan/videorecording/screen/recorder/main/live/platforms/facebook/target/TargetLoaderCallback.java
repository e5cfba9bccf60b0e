/*
 * Receives the result of the pages request started by LiveTargetDialog.refresh. On success it
 * stores the pages on the controller, wraps each as a type-2 leaf under the page entry, notifies
 * the listener and adapter, and toggles the page header holder. It also checks whether the saved
 * live target is one of the loaded pages. On a token or request failure it collapses the headers
 * instead.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.target;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookJsonUtils;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.SubTarget;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

class TargetLoaderCallback implements FacebookApi.TargetCallback {
    final TargetLoader loader;

    TargetLoaderCallback(TargetLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onTargetsLoaded(List<FacebookNamedAudience> pageItems) {
        this.loader.dialog.controller.setTargets(pageItems);
        // A saved target that is not a FacebookNamedAudience means no page is selected, so the
        // match check below is skipped.
        Object selected = FacebookJsonUtils.jsonToTarget(FacebookPrefs.getInstance().getLiveTarget());
        boolean hasTarget = selected instanceof FacebookNamedAudience;
        // Without a page entry only controller.setTargets takes effect.
        if (this.loader.dialog.pageItem != null) {
            List<SubTarget> pageSubItems = new ArrayList<>();
            boolean selectExist = false;
            for (int i = 0; i < pageItems.size(); i++) {
                FacebookNamedAudience namedAudience = pageItems.get(i);
                SubTarget pageSubItem = new SubTarget();
                pageSubItem.displayName = namedAudience.name;
                pageSubItem.data = namedAudience;
                pageSubItem.id = 2;
                pageSubItems.add(pageSubItem);
                // Matching is by non-empty id. For example, a saved id "p2" with pages "p1" and
                // "p2" sets selectExist, so onNoSelection is not sent.
                if (hasTarget && !selectExist && !TextUtils.isEmpty(namedAudience.id)
                        && namedAudience.id.equals(((FacebookNamedAudience) selected).id)) {
                    selectExist = true;
                }
            }
            this.loader.dialog.pageItem.subTargets = pageSubItems;
            if (this.loader.dialog.listener != null) {
                this.loader.dialog.listener.onPagesLoaded(pageSubItems);
            }
            if (hasTarget && !selectExist && this.loader.dialog.listener != null) {
                this.loader.dialog.listener.onNoSelection();
            }
            if (this.loader.dialog.adapter != null) {
                this.loader.dialog.adapter.notifyDataSetChanged();
            }
            if (this.loader.dialog.pagesItem != null) {
                // The header was not toggled on click, so this opens it; a second header click
                // re-requests and this toggle then closes it.
                this.loader.dialog.pagesItem.toggle();
            } else {
                Logger.info("fbltdialog", "mPagesItem = null");
            }
        }
    }

    @Override
    public void onAccessTokenInvalid() {
        // An invalid token collapses both headers, while a plain request failure collapses only
        // the page header.
        this.loader.dialog.collapsePages();
        this.loader.dialog.collapseGroups();
        Logger.info("fbltdialog", "fbcreateActivity -- onAccessTokenInvalid");
    }

    @Override
    public void onRequestFailed() {
        this.loader.dialog.collapsePages();
    }
}
