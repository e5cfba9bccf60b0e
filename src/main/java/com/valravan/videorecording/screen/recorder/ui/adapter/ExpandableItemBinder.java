/*
 * Binds an expandable group row. bindData records the row position and the group, and toggle picks
 * expand or collapse from the group's current expanded flag. The subclass's setExpanded updates
 * the view before the ExpandListener hears the position. Nothing happens without a listener, and
 * toggle ignores groups that have no children.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter;

import com.valravan.videorecording.screen.recorder.ui.adapter.model.ExpandableGroup;

public abstract class ExpandableItemBinder extends ItemBinder {

    private int position = -1;
    private ExpandListener listener;
    private ExpandableGroup group;

    @Override
    public void bindData(Object data, int position) {
        this.position = position;
        // Data that is not an ExpandableGroup leaves the earlier bound group in place, while the
        // position still updates.
        if (data instanceof ExpandableGroup) {
            group = (ExpandableGroup) data;
        }
    }

    public ExpandableGroup getGroup() {
        return group;
    }

    public int getPosition() {
        return position;
    }

    public void setListener(ExpandListener listener) {
        this.listener = listener;
    }

    public abstract void setExpanded(boolean expanded);

    protected void expand() {
        if (listener != null) {
            setExpanded(true);
            listener.onExpand(position);
        }
    }

    protected void collapse() {
        if (listener != null) {
            setExpanded(false);
            listener.onCollapse(position);
        }
    }

    public void toggle() {
        if (group != null && group.getChildren() != null && !group.getChildren().isEmpty()) {
            if (getGroup().isExpanded()) {
                collapse();
            } else {
                expand();
            }
        }
    }

    public interface ExpandListener {
        void onExpand(int position);

        void onCollapse(int position);
    }

}
