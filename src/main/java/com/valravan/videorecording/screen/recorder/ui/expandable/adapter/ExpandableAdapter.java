/*
 * Shows a flat list of rows built from top-level items, where an expanded group's children follow
 * it. Every RecyclerView callback rebuilds the rows with getRows, so positions always follow the
 * groups' current expanded flags. View types are objects chosen by the subclass: getItemViewType
 * turns each one into an int id and remembers the object, and onCreateViewHolder turns the id back
 * into the object to get a binder. Expand and collapse come in from binders through
 * ExpandListener. Each one flips the group's flag, notifies the inserted or removed range, and
 * then tells the optional OnExpandListener.
 */
package com.valravan.videorecording.screen.recorder.ui.expandable.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valravan.videorecording.screen.recorder.ui.adapter.ExpandableItemBinder;
import com.valravan.videorecording.screen.recorder.ui.adapter.ItemBinder;
import com.valravan.videorecording.screen.recorder.ui.adapter.ItemViewHolder;
import com.valravan.videorecording.screen.recorder.ui.adapter.ObjectIdMapper;
import com.valravan.videorecording.screen.recorder.ui.adapter.model.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows in which a group row shows its children below it while it is expanded. The rows
 * shown are worked out from the items each time, so a change to the items only needs
 * notifyDataSetChanged. Each kind of row gets its binder from createBinder.
 */
public abstract class ExpandableAdapter extends RecyclerView.Adapter<ItemViewHolder>
        implements ExpandableItemBinder.ExpandListener {

    /**
     * Told after a group has been expanded or collapsed and the row change has already been
     * notified; position is the group's own row.
     */
    public interface OnExpandListener {
        void onItemExpanded(ExpandableGroup group, int position);

        void onItemCollapsed(ExpandableGroup group, int position);
    }

    /**
     * Top-level items as given; the adapter keeps the reference and does not copy it, so the
     * owner's changes show at the next rebuild. Null shows no rows.
     */
    private final List items;
    /**
     * Gives each view-type object an int id for RecyclerView.
     */
    private final ObjectIdMapper viewTypeIds = new ObjectIdMapper();
    /**
     * Maps those ids back to the view-type objects; getItemViewType fills it so that
     * onCreateViewHolder can look them up.
     */
    private final SparseArray<Object> viewTypes = new SparseArray<>();
    /**
     * Null means expand and collapse are not reported.
     */
    private OnExpandListener expandListener;

    protected ExpandableAdapter(List items) {
        this.items = items;
    }

    /** The binder for rows of the view type, or null for a type with no rows. */
    public abstract ItemBinder<Object> createBinder(Object viewType);

    /**
     * The view-type object for one row's data, group or child; getItemViewType maps it to an int
     * id.
     */
    public abstract Object getViewType(Object data);

    public void setOnExpandListener(OnExpandListener listener) {
        expandListener = listener;
    }

    /** The rows in display order: each item, followed by its children while it is expanded. */
    private List<Object> getRows() {
        List<Object> rows = new ArrayList<>();
        if (items == null) {
            return rows;
        }
        for (Object item : items) {
            rows.add(item);
            // Children are listed only while the group is expanded and has a child list. Example:
            // items A (expanded, children c1 and c2) and B give rows A, c1, c2, B.
            if (item instanceof ExpandableGroup && ((ExpandableGroup) item).isExpanded()
                    && ((ExpandableGroup) item).getChildren() != null) {
                rows.addAll(((ExpandableGroup) item).getChildren());
            }
        }
        return rows;
    }

    @Override
    public int getItemCount() {
        // Rebuilt on each call; for the example above the count is 4.
        return getRows().size();
    }

    @Override
    public int getItemViewType(int position) {
        Object viewType = getViewType(getRows().get(position));
        // Storing the object under its id here lets onCreateViewHolder, which RecyclerView later
        // calls with that id, find it again.
        int id = viewTypeIds.getId(viewType);
        viewTypes.put(id, viewType);
        return id;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinder<Object> binder = createBinder(viewTypes.get(viewType));
        // Expandable binders report taps back to this adapter, which handles them in onExpand and
        // onCollapse.
        if (binder instanceof ExpandableItemBinder) {
            ((ExpandableItemBinder) binder).setListener(this);
        }
        return new ItemViewHolder(parent.getContext(), parent, binder);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The position is the flat row index, which counts the children of expanded groups.
        holder.getBinder().bindData(getRows().get(position), position);
    }

    @Override
    public void onExpand(int position) {
        // The position must be a group row in the current rows, or the cast fails.
        ExpandableGroup group = (ExpandableGroup) getRows().get(position);
        group.setExpanded(true);
        // The flag is set before notifying so that getItemCount already counts the children, which
        // are inserted right after the group. Example: with rows A, c1, c2, B, expanding B (one
        // child) at 3 inserts one row at 4.
        notifyItemRangeInserted(position + 1, group.getChildren().size());
        if (expandListener != null) {
            expandListener.onItemExpanded(group, position);
        }
    }

    @Override
    public void onCollapse(int position) {
        ExpandableGroup group = (ExpandableGroup) getRows().get(position);
        // The child count is read before the flag changes, and the removed range starts just below
        // the group.
        int childCount = group.getChildren().size();
        group.setExpanded(false);
        // The flag is cleared first, so the rebuilt rows no longer hold the children when
        // RecyclerView asks for the count.
        notifyItemRangeRemoved(position + 1, childCount);
        if (expandListener != null) {
            expandListener.onItemCollapsed(group, position);
        }
    }
}
