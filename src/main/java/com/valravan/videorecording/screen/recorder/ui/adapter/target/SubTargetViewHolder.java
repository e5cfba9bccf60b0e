/*
 * Binds a SubTarget into a row with a name, a selector icon and an optional avatar, choosing what
 * to show from the target's id and its payload in data. bindData reduces the externally set local
 * target and the row's payload to id strings and marks the selector when they match, loading
 * avatars directly or first fetching their URL through FacebookApi. Because a row can be rebound
 * while a fetch is pending, the avatar view is tagged with the key of the target it shows, and
 * late results are applied only while that tag still matches. Clicks pass the bound payload to the
 * listener.
 */
package com.valravan.videorecording.screen.recorder.ui.adapter.target;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.model.FacebookNamedAudience;
import com.valravan.videorecording.screen.recorder.ui.adapter.ExpandableItemBinder;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.RecorderGlide;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

public class SubTargetViewHolder extends ExpandableItemBinder implements View.OnClickListener {
    private TextView nameView;
    private ImageView selectorIcon;
    private ImageView avatarIcon;
    private CardView avatarContainer;
    private LinearLayout container;
    private OnSubTargetClickListener listener;
    /**
     * Current choice set from outside: a String, a FacebookNamedAudience or a FacebookAccount,
     * with any other value counting as no choice; it is read only during bindData, so it must be
     * set before binding.
     */
    private Object localTarget;
    /**
     * Id of the last bound SubTarget, exposed through getType.
     */
    private int type;
    private SubTarget subTarget;

    @Override
    public void initView(View itemView) {
        nameView = itemView.findViewById(R.id.item_name);
        selectorIcon = itemView.findViewById(R.id.item_selector_icon);
        avatarIcon = itemView.findViewById(R.id.item_avatar_icon);
        avatarContainer = itemView.findViewById(R.id.item_avatar_icon_container);
        container = itemView.findViewById(R.id.item_container);
        container.setOnClickListener(this);
    }

    /**
     * Changes the selector without rebinding; the next bindData recomputes it from the local
     * target.
     */
    public void setSelectorSelected(boolean selected) {
        selectorIcon.setSelected(selected);
    }

    @Override
    public void bindData(Object data, int position) {
        super.bindData(data, position);
        // Nothing below runs for a null item, so the views keep what the previous binding set.
        if (data == null) {
            return;
        }
        onInitialized();
        setExpanded(getGroup().isExpanded());
        subTarget = (SubTarget) data;
        nameView.setText(subTarget.displayName);

        type = subTarget.id;
        // Type 5 is the "add group" entry, which has no selector
        if (type == 5) {
            selectorIcon.setVisibility(View.INVISIBLE);
        } else {
            selectorIcon.setVisibility(View.VISIBLE);
        }
        // Reduces the local target to a comparable id; for example a FacebookAccount with id "42"
        // becomes "42", while null or any other type stays empty.
        String targetLocalStr = "";
        if (localTarget instanceof String) {
            targetLocalStr = (String) localTarget;
        } else if (localTarget instanceof FacebookNamedAudience) {
            targetLocalStr = ((FacebookNamedAudience) localTarget).id;
        } else if (localTarget instanceof FacebookAccount) {
            targetLocalStr = ((FacebookAccount) localTarget).id;
        }
        Logger.info("stitem", "targetLocalStr = " + targetLocalStr);
        // Without a payload the row shows only its name, with no avatar and an unselected
        // selector.
        if (subTarget.data == null) {
            avatarContainer.setVisibility(View.GONE);
            selectorIcon.setSelected(false);
            return;
        }
        // Key of this row's payload, compared with the local id below; it stays empty for ids
        // other than 1, 2 and 4.
        String varStr = "";
        if (subTarget.id == 1) {
            varStr = (String) subTarget.data;
            avatarContainer.setVisibility(View.GONE);

            // Overwrites the tag so that a fetch started for an earlier target bound to this view
            // no longer matches.
            avatarIcon.setTag(R.id.fb_live_target_item_avatar, "privacy_no_avatar");
        } else if (subTarget.id == 2) {
            FacebookNamedAudience namedAudience = (FacebookNamedAudience) subTarget.data;
            varStr = namedAudience.id;
            avatarContainer.setVisibility(View.VISIBLE);
            avatarIcon.setTag(R.id.fb_live_target_item_avatar, namedAudience.id);
            // An empty avatar URL triggers a fetch by id; the result's URL is written back into
            // the payload so the next bind of this target loads it directly.
            if (TextUtils.isEmpty(namedAudience.avatarUrl)) {
                FacebookApi.fetchNamedAudience(namedAudience.id, new FacebookApi.NamedAudienceCallback() {
                    @Override
                    public void onSuccess(FacebookNamedAudience newNamedAudience) {
                        // Only apply if the view still shows the same target
                        if (avatarIcon != null && avatarIcon.getTag(R.id.fb_live_target_item_avatar).equals(newNamedAudience.id)) {
                            if (subTarget != null && subTarget.data != null) {
                                ((FacebookNamedAudience)subTarget.data).avatarUrl = newNamedAudience.avatarUrl;
                            }
                            RecorderGlide.with(avatarIcon.getContext())
                                    .load(newNamedAudience.avatarUrl)
                                    .placeholder(R.drawable.durec_live_default_icon_small)
                                    .error(R.drawable.durec_live_default_icon_small)
                                    .into(avatarIcon);
                        }
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            } else {
                loadAvatar(namedAudience.avatarUrl);
            }
        } else if (subTarget.id == 4) {
            FacebookAccount account = (FacebookAccount) subTarget.data;
            varStr = account.id;
            avatarContainer.setVisibility(View.VISIBLE);
            avatarIcon.setTag(R.id.fb_live_target_item_avatar, account.id);
            // Same flow as the named audience branch, using the account's id and fetchAccount.
            if (TextUtils.isEmpty(account.avatarUrl)) {
                FacebookApi.fetchAccount(account.id, new FacebookApi.AccountCallback() {
                    @Override
                    public void onSuccess(FacebookAccount newAccount) {
                        // Only apply if the view still shows the same target
                        if (avatarIcon != null && avatarIcon.getTag(R.id.fb_live_target_item_avatar).equals(newAccount.id)) {
                            if (subTarget != null && subTarget.data != null) {
                                ((FacebookAccount)subTarget.data).avatarUrl = newAccount.avatarUrl;
                            }
                            RecorderGlide.with(avatarIcon.getContext())
                                    .load(newAccount.avatarUrl)
                                    .placeholder(R.drawable.durec_live_default_icon_small)
                                    .error(R.drawable.durec_live_default_icon_small)
                                    .into(avatarIcon);
                        }
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
            } else {
                loadAvatar(account.avatarUrl);
            }
        } else if (subTarget.id == 5) {
            // The payload is used as a drawable resource id and drawn on white; returning here
            // skips the selection logic, so the selector stays hidden with whatever selected state
            // it had.
            avatarContainer.setVisibility(View.VISIBLE);
            avatarIcon.setTag(R.id.fb_live_target_item_avatar, "add_group_sub_target");
            if (avatarIcon != null) {
                avatarIcon.setBackgroundColor(Color.WHITE);
                avatarIcon.setImageResource((int) subTarget.data);
            }
            return;
        }
        Logger.info("stitem", "varStr = " + varStr);
        // With no local choice only the id 1 row whose payload is "EVERYONE" is marked; otherwise
        // a row is marked when its key equals the local id, e.g. local account "42" marks the id 4
        // row whose account id is "42".
        if (TextUtils.isEmpty(targetLocalStr)) {
            if (subTarget.id == 1 && ((String)subTarget.data).equals("EVERYONE")) {
                selectorIcon.setSelected(true);
            } else {
                selectorIcon.setSelected(false);
            }
        } else if (targetLocalStr.equals(varStr)) {
            selectorIcon.setSelected(true);
        } else {
            selectorIcon.setSelected(false);
        }
    }

    /**
     * Shows the default small icon while loading and when loading fails.
     */
    private void loadAvatar(String avatarUrl) {
        if (avatarIcon != null) {
            RecorderGlide.with(avatarIcon.getContext())
                    .load(avatarUrl)
                    .placeholder(R.drawable.durec_live_default_icon_small)
                    .error(R.drawable.durec_live_default_icon_small)
                    .into(avatarIcon);
        }
    }

    @Override
    public void onClick(View v) {
        // Requires a prior bindData with a non-null item, since it reads the bound subTarget's
        // data and displayName.
        if (listener != null) {
            listener.onSubTargetClick(v, subTarget.data, subTarget.displayName, getPosition(), this);
        }
    }

    public void setLocalTarget(Object localTarget) {
        this.localTarget = localTarget;
    }

    public int getType() {
        return type;
    }

    public void setListener(OnSubTargetClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutRes() {
        return com.screenshot.REC.screen.recorder.free.durecorder.R.layout.durec_live_target_sub_item_layout;
    }

    /**
     * Sub rows have no arrow or expanded look, so these overrides do nothing and bindData's calls
     * to setExpanded and onInitialized have no effect.
     */
    @Override
    public void setExpanded(boolean isExpanded) {

    }

    @Override
    public void toggle() {

    }

    @Override
    public void onInitialized() {

    }

    public interface OnSubTargetClickListener {
        void onSubTargetClick(View subTargetView, Object subTargetData, String subTargetDisplayName, int position, SubTargetViewHolder holder);
    }
}
