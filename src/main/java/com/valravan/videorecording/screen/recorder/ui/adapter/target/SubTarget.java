/*
 * Models a leaf of the target list with a display name, a kind id and an untyped payload; it has
 * no children, is never selectable, and its id doubles as the view type.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter.target;

import java.util.List;

import com.valravan.videorecording.screen.recorder.ui.adapter.model.ExpandableGroup;

public class SubTarget implements ExpandableGroup {
    public String displayName;
    public int id;
    public boolean selected = false;
    /**
     * SubTargetViewHolder reads this by id: a String for 1, a FacebookNamedAudience for 2, a
     * FacebookAccount for 4 and a drawable resource id for 5.
     */
    public Object data;

    public SubTarget() {

    }

    public SubTarget(String displayName, int id, Object data) {
        this.displayName = displayName;
        this.id = id;
        this.data = data;
    }

    @Override
    public List<?> getChildren() {
        return null;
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
        return false;
    }

    @Override
    public String toString() {
        return "SubTarget{ name=" + data + "  displayName = " + displayName + "}";
    }
}
