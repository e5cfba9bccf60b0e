/*
 * Models a top-level entry of an expandable target list whose sub targets are its children, whose
 * id doubles as the view type, and which is always selectable.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter.target;

import java.util.List;

import com.valravan.videorecording.screen.recorder.ui.adapter.model.ExpandableGroup;

public class PrimaryTarget implements ExpandableGroup {
    public String name;
    public int id;
    public List<SubTarget> subTargets;
    /**
     * Read and written by isExpanded and setExpanded, so selected and expanded are one state; it
     * starts collapsed.
     */
    public boolean selected = false;

    @Override
    public List<?> getChildren() {
        return subTargets;
    }

    @Override
    public boolean isExpanded() {
        return selected;
    }

    @Override
    public void setExpanded(boolean isExpanded) {
        this.selected = isExpanded;
    }

    @Override
    public int getViewType() {
        return id;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
    
    @Override
    public String toString() {
        return "PrimaryTarget{ name=" + name + "}";
    }
}
