/*
 * Model a row must implement to be expandable: children, selectability, view type and expanded
 * state.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter.model;

import java.util.List;

public interface ExpandableGroup {
    List<?> getChildren();
    boolean isSelectable();
    int getViewType();
    boolean isExpanded();
    void setExpanded(boolean expanded);
}
