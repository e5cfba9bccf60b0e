/*
 * Exercises ExpandableAdapter without layout, creating and binding view holders by hand against a
 * RecyclerView that serves only as their parent. The items mix one plain row with a PrimaryTarget
 * group that holds two SubTargets. The group's toggle expands or collapses it and changes the
 * adapter's count, and the expand listener records each change together with the group's position.
 */
package com.valravan.videorecording.screen.recorder.ui.expandable.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valravan.videorecording.screen.recorder.ui.adapter.ExpandableItemBinder;
import com.valravan.videorecording.screen.recorder.ui.adapter.ItemBinder;
import com.valravan.videorecording.screen.recorder.ui.adapter.ItemViewHolder;
import com.valravan.videorecording.screen.recorder.ui.adapter.model.ExpandableGroup;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.PrimaryTarget;
import com.valravan.videorecording.screen.recorder.ui.adapter.target.SubTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A group row's toggle shows its children under it and hides them again, telling the listener. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableAdapterTest {

    @Test
    public void toggleExpandsThenCollapsesTheGroup() {
        PrimaryTarget pages = new PrimaryTarget();
        pages.subTargets = Arrays.asList(new SubTarget(), new SubTarget());
        // The group sits at position 1, so once expanded its children appear at positions 2 and 3.
        List<Object> items = new ArrayList<>(Arrays.asList(new SubTarget(), pages));
        List<String> told = new ArrayList<>();
        ExpandableAdapter adapter = new ExpandableAdapter(items) {
            @Override
            public ItemBinder<Object> createBinder(Object viewType) {
                // View type 1 gets the group binder and anything else gets a row binder; the cast
                // relies on getViewType returning Integer values.
                return (Integer) viewType == 1 ? new GroupBinder() : new RowBinder();
            }

            @Override
            public Object getViewType(Object data) {
                return data instanceof PrimaryTarget ? 1 : 2;
            }
        };
        adapter.setOnExpandListener(new ExpandableAdapter.OnExpandListener() {
            @Override
            public void onItemExpanded(ExpandableGroup group, int position) {
                told.add("expanded " + position);
            }

            @Override
            public void onItemCollapsed(ExpandableGroup group, int position) {
                told.add("collapsed " + position);
            }
        });
        // The RecyclerView is only the parent passed to onCreateViewHolder; nothing is laid out.
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        assertEquals(2, adapter.getItemCount());

        // Binding position 1 attaches the group to the GroupBinder, which toggle then acts on.
        ItemViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(1));
        adapter.onBindViewHolder(holder, 1);
        GroupBinder group = (GroupBinder) holder.getBinder();
        group.toggle();
        // The two items plus the group's two SubTargets make 4.
        assertEquals(4, adapter.getItemCount());
        // Position 3 is the second child, since the group is at 1 and the first child at 2.
        assertSame(pages.subTargets.get(1), getRow(adapter, list, 3));
        group.toggle();
        assertEquals(2, adapter.getItemCount());
        // The listener gets the group's position, 1, for both changes, in that order.
        assertEquals(Arrays.asList("expanded 1", "collapsed 1"), told);
    }

    /**
     * Creates a fresh holder on each call and reads the item at that position back from
     * RowBinder.data.
     */
    private static Object getRow(ExpandableAdapter adapter, RecyclerView list, int position) {
        ItemViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((RowBinder) holder.getBinder()).data;
    }

    /**
     * Group rows need no view work, and setExpanded is empty because only the adapter's state is
     * checked.
     */
    static class GroupBinder extends ExpandableItemBinder {
        @Override
        public int getLayoutRes() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void initView(View view) {
        }

        @Override
        public void onInitialized() {
        }

        @Override
        public void setExpanded(boolean expanded) {
        }
    }

    /**
     * Records the bound item, so getRow can tell which item sits at a position.
     */
    static class RowBinder extends ItemBinder<Object> {
        Object data;

        @Override
        public int getLayoutRes() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        public void initView(View view) {
        }

        @Override
        public void onInitialized() {
        }

        @Override
        public void bindData(Object data, int position) {
            this.data = data;
        }
    }
}
