/*
 * Builds and wraps a settings dialog that shows one row per item name. SettingsListBuilder
 * collects the names, optional subhead arrays, the disabled names and the selected value. build
 * turns these into ListItems, creates an anonymous SettingsListDialog whose bindItem fills each
 * row from its ListItem, picks the row layout and returns a controller. The controller only passes
 * show, the dismiss listener and scroll selection on to that dialog.
 */
package com.valravan.videorecording.screen.recorder.main.settings.holder;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

public class SettingListController {
    private SettingsListDialog dialog;

    /**
     * Rejects a null dialog at once, because every controller method calls it without a check.
     */
    public SettingListController(SettingsListDialog dialog) {
        if (dialog == null) {
            throw new IllegalArgumentException("SettingListDialog is null!");
        }
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setSelection(int pos) {
        dialog.setSelection(pos);
    }

    /**
     * Data for one row: a title, up to two subheads and a state. A null state acts as neither
     * selected nor disabled.
     */
    public static class ListItem {
        public String title;
        public String subhead;
        public String detail;
        public ItemState state;

        public static boolean isStateSelected(ItemState state) {
            return state == ItemState.STATE_SELECTED;
        }

        public static boolean isStateDisabled(ItemState state) {
            return state == ItemState.STATE_DISABLED;
        }

        public enum ItemState {
            STATE_SELECTED,
            STATE_UNSELECTED,
            STATE_DISABLED
        }
    }

    /**
     * Collects the settings for the dialog. dismissOnItemClick starts as true and has no setter.
     * itemLayoutRes also has no setter, so it stays 0 until build picks a layout.
     */
    public static class SettingsListBuilder {
        String title;
        int itemLayoutRes;
        SettingsListDialog.ItemClickListener<ListItem> itemClickListener;
        int maxHeight;
        String selectedValue;
        List<String> itemNames;
        List<String[]> subheads;
        List<String> disabledItems;
        boolean dismissOnItemClick = true;

        public SettingsListBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SettingsListBuilder setItemClickListener(SettingsListDialog.ItemClickListener<ListItem> itemClickListener) {
            this.itemClickListener = itemClickListener;
            return this;
        }

        public SettingsListBuilder setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public SettingsListBuilder setItemNames(List<String> godItems) {
            this.itemNames = godItems;
            return this;
        }

        public SettingsListBuilder setSubheads(List<String[]> tipItems) {
            this.subheads = tipItems;
            return this;
        }

        public SettingsListBuilder setDisabledItems(List<String> disabledItems) {
            this.disabledItems = disabledItems;
            return this;
        }

        public SettingsListBuilder setSelectedValue(String selectedValue) {
            this.selectedValue = selectedValue;
            return this;
        }

        public SettingListController build(Context context) {
            List<ListItem> items = buildItems(itemNames, subheads, disabledItems, selectedValue);
            if (items == null) {
                throw new IllegalArgumentException("ItemTextList is null!");
            }
            // Each row is bound through the anonymous bindItem, which reads the item_name and the
            // two subhead views from the row layout.
            SettingsListDialog<ListItem> dialog = new SettingsListDialog<ListItem>(context) {
                @Override
                protected void bindItem(final View convertView, ListItem item) {
                    final TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
                    TextView subHeadOne = (TextView) convertView.findViewById(R.id.item_subhead_one);
                    TextView subHeadTwo = (TextView) convertView.findViewById(R.id.item_subhead_two);
                    itemName.setText(item.title);
                    // The subhead views are only ever made visible here. Rows whose text is empty
                    // keep whatever visibility the layout gives them.
                    if (!TextUtils.isEmpty(item.subhead)) {
                        subHeadOne.setVisibility(View.VISIBLE);
                        subHeadOne.setText(item.subhead);
                    }
                    if (!TextUtils.isEmpty(item.detail)) {
                        subHeadTwo.setVisibility(View.VISIBLE);
                        subHeadTwo.setText(item.detail);
                    }
                    // A disabled row has every view in its tree turned off and its item_illustrate
                    // view shown. Any other row is marked selected only when its state is
                    // STATE_SELECTED.
                    if (ListItem.isStateDisabled(item.state)) {
                        setEnabledRecursive(convertView, false);
                        convertView.findViewById(R.id.item_illustrate).setVisibility(View.VISIBLE);
                    } else {
                        convertView.setSelected(ListItem.isStateSelected(item.state));
                    }

                }

                // Walks the view tree depth first and sets enabled on every group and every leaf,
                // so that nested children can't respond either.
                private void setEnabledRecursive(View v, boolean enabled) {
                    if (v == null) {
                        return;
                    }
                    if (v instanceof ViewGroup) {
                        ViewGroup g = (ViewGroup) v;
                        g.setEnabled(enabled);
                        for (int i = 0; i < g.getChildCount(); ++i) {
                            setEnabledRecursive(g.getChildAt(i), enabled);
                        }
                    } else {
                        v.setEnabled(enabled);
                    }
                }
            };
            dialog.setDismissOnItemClick(dismissOnItemClick);
            dialog.setItemClickListener(itemClickListener);
            // If the subheads list has at least one entry, the subhead layout is used for every
            // row. For example, one subhead array with three names still picks the subhead layout
            // for all three rows.
            if (itemLayoutRes == 0) {
                itemLayoutRes = subheads != null && subheads.size() > 0 ? R.layout.durec_settings_subhead_radiobtn : R.layout.durec_settings_radiobtn;
            }
            dialog.setItemLayoutRes(itemLayoutRes);
            dialog.setItems(items);
            // A maxHeight of zero or less leaves the list height to its content.
            if (maxHeight > 0) {
                dialog.setMaxHeight(maxHeight);
            }
            dialog.setTitleText(title);
            return new SettingListController(dialog);
        }

        /**
         * Always returns a list, and returns an empty one when itemNames is null or empty. A match
         * with the selected value takes priority over being disabled. When disabledItems is
         * non-empty, names not in it keep a null state. For example, names A, B and C with
         * selected B and disabled B and C give A null, B selected and C disabled.
         */
        private List<ListItem> buildItems(List<String> itemNames, List<String[]> subheads, List<String> disabledItems, String selectedValue) {
            List<ListItem> items = new ArrayList<>();
            if (itemNames != null && itemNames.size() > 0) {
                for (int i = 0; i < itemNames.size(); i++) {
                    ListItem item = new ListItem();
                    item.title = itemNames.get(i);
                    // TextUtils.equals treats two nulls as equal, so a null name matches a null
                    // selected value.
                    if (TextUtils.equals(itemNames.get(i), selectedValue)) {
                        item.state = ListItem.ItemState.STATE_SELECTED;
                    } else {
                        if (disabledItems != null && disabledItems.size() > 0) {
                            if (disabledItems.contains(itemNames.get(i))) {
                                item.state = ListItem.ItemState.STATE_DISABLED;
                            }
                        } else {
                            item.state = ListItem.ItemState.STATE_UNSELECTED;
                        }
                    }
                    // Subheads are matched to names by index, and a shorter list leaves the later
                    // names without any. An array of length 1 sets only the subhead, length 2 sets
                    // the subhead and the detail, and any other length is ignored.
                    if (subheads != null && i < subheads.size()) {
                        String[] subhead = subheads.get(i);
                        if (subhead != null) {
                            if (subhead.length == 1) {
                                item.subhead = subhead[0];
                            } else if (subhead.length == 2) {
                                item.subhead = subhead[0];
                                item.detail = subhead[1];
                            }
                        }
                    }
                    items.add(item);
                }
            }
            return items;
        }
    }
}
