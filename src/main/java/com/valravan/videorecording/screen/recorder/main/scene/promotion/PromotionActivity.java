/*
 * Shows a promotion page named by the "promotion_name" intent extra. onCreate checks the network
 * and the extra, binds the views, and then requestPromotion fetches the page JSON through
 * PromotionLoader in the app's current language. The success callback keeps the data only if its
 * promotion_name matches and PromotionParser returns an info object; otherwise the page finishes,
 * as it also does on a load error. showPromotion fills a RecyclerView that shows a header card
 * followed by one video card per PromotionCard. The share and submit buttons act on the loaded
 * promotionInfo, and page shows and clicks are reported through PromotionReport with the name and
 * language.
 */
package com.valravan.videorecording.screen.recorder.main.scene.promotion;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.common.MediaNavigator;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.PromotionCard;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.model.PromotionInfo;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.parser.PromotionParser;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.views.PromotionMainCard;
import com.valravan.videorecording.screen.recorder.main.scene.promotion.views.PromotionVideoCard;
import com.valravan.videorecording.screen.recorder.ui.ToastUtil;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;
import com.valravan.videorecording.screenrecorder.base.activity.BaseActivity;
import com.valravan.videorecording.screenrecorder.module.share.ShareDialogHelper;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled from the intent in finishIfNameMissing. It is sent to the loader, compared with the
     * name in the response, and added to every report.
     */
    private String promotionName;
    /**
     * Stays null until an accepted response has been parsed. Its h5Url and submitEnable decide
     * which buttons showPromotion makes visible.
     */
    private PromotionInfo promotionInfo;
    /**
     * Read from a string resource in requestPromotion, so it follows the locale of the app's
     * resources. It is also passed to the reports and to the card binds.
     */
    private String language;

    private View loadingView;
    private RecyclerView recycleView;
    private PromotionAdapter adapter;
    private ImageView shareButton;
    private View submitLayout;
    private TextView submitButton;

    /**
     * Holds the cards in display order. Adapter position p shows items.get(p - 1), because
     * position 0 is the header.
     */
    private List<PromotionCard> items = new ArrayList<>();
    /**
     * Records, per card, whether its view has been bound before. showPromotion sets each card to
     * false and the first bind sets it to true, so card.bind gets true only when a card is bound
     * again.
     */
    private Map<PromotionCard, Boolean> itemChecked = new HashMap<>();
    private PromotionLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("PromotionActivity", "PromotionActivity onCreate");
        // Without a network connection the page cannot load, so it shows a toast and closes before
        // inflating any layout.
        if (NetworkUtils.isNetworkConnected(getApplicationContext()) == false) {
            ToastUtil.showToastRes(R.string.durec_network_error);
            finish();
            return;
        }

        if (finishIfNameMissing()) {
            finish();
            return;
        }

        setContentView(R.layout.durec_promotion_activity);
        loadingView = findViewById(R.id.durec_promotion_loading);
        recycleView = (RecyclerView) findViewById(R.id.durec_promotion_recycleview);
        recycleView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recycleView.setAnimation(null);

        shareButton = (ImageView) findViewById(R.id.durec_promotion_share_button);
        shareButton.setOnClickListener(this);

        submitLayout = findViewById(R.id.durec_promotion_submit_video_layout);
        submitButton = (TextView) findViewById(R.id.durec_promotion_submit_video_btn);
        submitButton.setOnClickListener(this);

        // This starts the promotion request; it must run after the views are
        // bound because its callback touches them.
        requestPromotion();
    }

    /**
     * Stores the extra in promotionName and returns true when it is null or empty; in that case
     * the caller must stop setting up the page.
     */
    private boolean finishIfNameMissing() {
        promotionName = getIntent().getStringExtra("promotion_name");
        if (TextUtils.isEmpty(promotionName)) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            String appName = getString(R.string.app_name);
            // The rules text may contain HTML, so it is flattened to plain text before the app
            // name and the h5 link are added to the share message.
            String shareText = getString(R.string.durec_promotion_share_text, parseHtml(promotionInfo.rulesText).toString(), appName, promotionInfo.h5Url);
            MediaNavigator.shareText(this, shareText, new ShareDialogHelper.ShareListener() {

                @Override
                public void onShared(String pkgName, String shareChannel, String shareDetail) {
                    // Runs only when the user picks a target, and reports the package that was
                    // chosen.
                    PromotionReport.reportShare(promotionName, language, pkgName);

                }

                @Override
                public void onCancel() {

                }
            });
            // Counted as soon as the share sheet opens, whether or not the user finishes sharing.
            PromotionReport.reportShareClick(promotionName, language);
        } else if (v == submitButton) {
            // titleInclusion is passed as the keyword that a submitted link has to contain.
            new SubmitVideoDialog().submit(this, promotionName, promotionInfo.id, promotionInfo.titleInclusion, language);
            PromotionReport.reportSubmitButtonClick(promotionName, language);
        }

    }

    /**
     * Falls back to the raw string if Html.fromHtml throws, so the share text is never lost.
     */
    private CharSequence parseHtml(String rawText) {
        try {
            return Html.fromHtml(rawText);
        } catch (Exception e) {
            return rawText;
        }
    }

    private void requestPromotion() {
        // A new loader is made for each request. The loading view stays visible until one of the
        // two callbacks hides it.
        loader = new PromotionLoader();
        loadingView.setVisibility(View.VISIBLE);

        Resources resources = DuRecorderApplication.getAppContext().getResources();
        language = resources.getString(R.string.durec_current_language);
        loader.loadPromotion(language, promotionName, new PromotionLoader.LoadCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                Logger.info("PromotionActivity", "Load data success");
                loadingView.setVisibility(View.GONE);

                boolean dataAccept = true;
                // Rejects a response for a different promotion. For example, a request for
                // "summer" that gets back promotion_name "winter" leaves dataAccept false, and the
                // page finishes. optString returns "" when the key is missing, which also fails
                // against a non-empty name.
                dataAccept = dataAccept && TextUtils.equals(data.optString("promotion_name"), promotionName);
                if (dataAccept) {
                    // Parsing runs only after the name matches. A null result also rejects the
                    // data.
                    promotionInfo = PromotionParser.parsePromotion(data);
                    dataAccept = dataAccept && (promotionInfo != null);
                }

                if (!dataAccept) {
                    finish();
                } else {
                    showPromotion();
                }
            }

            @Override
            public void onError() {
                Logger.info("PromotionActivity", "Load data onError");
                loadingView.setVisibility(View.GONE);
                // Any load failure shows the same poor-network toast and closes the page.
                ToastUtil.showToastRes(R.string.durec_network_status_poor);
                finish();
            }
        });
    }

    /**
     * Binds the loaded promotion to the UI. It creates the adapter on first
     * call and only refreshes it afterwards.
     */
    private void showPromotion() {
        Logger.info("PromotionActivity", "PromotionInfo:" + promotionInfo);
        if (promotionInfo == null) {
            finish();
            return;
        }

        if (adapter == null) {
            adapter = new PromotionAdapter();
            recycleView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The share button is shown only when there is a link to share.
        if (!TextUtils.isEmpty(promotionInfo.h5Url)) {
            shareButton.setVisibility(View.VISIBLE);
        }

        // When submitting is enabled, a fixed bottom bar appears, and the list gets a bottom
        // margin of the bar's height so the last card is not hidden under it. The cast requires
        // the RecyclerView's layout params to be FrameLayout.LayoutParams.
        if (promotionInfo.submitEnable) {
            submitLayout.setVisibility(View.VISIBLE);
            //add margin for recycle view.
            int height = getResources().getDimensionPixelSize(R.dimen.durec_promotion_page_submit_layout_height);
            ((FrameLayout.LayoutParams) recycleView.getLayoutParams()).bottomMargin = height;
        }

        PromotionReport.reportActivityPageShow(promotionName, language);

        // Replaces the card list and marks every card as not yet bound. If cards is null, the
        // earlier list is kept.
        if (promotionInfo.cards != null) {
            items.clear();
            items.addAll(promotionInfo.cards);
            for (PromotionCard card : items) {
                itemChecked.put(card, false);
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "promotion";
    }


    /**
     * Shows the header card at position 0 and the video cards after it, reading items,
     * itemChecked, promotionInfo and language from the activity.
     */
    class PromotionAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 is the header card and type 2 is a video card. Any other type gets a
            // zero-size placeholder view.
            if (viewType == 1) {
                PromotionMainCard card = new PromotionMainCard(parent.getContext());
                card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new InfoViewHolder(card);
            } else if (viewType == 2) {
                PromotionVideoCard card = new PromotionVideoCard(parent.getContext());
                card.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new VideoViewHolder(card);
            } else {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                return new EmptyViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Turns the adapter position into an index in items; for example, position 3 reads
            // items.get(2). The header's index of -1 is never used, because the header branch does
            // not read items.
            position = position - 1;
            if (holder instanceof InfoViewHolder) {
                PromotionMainCard card = ((InfoViewHolder) holder).getInfoView();
                card.bind(promotionInfo, language);

                // The rules section of the header is shown only when there is at least one card.
                if (items.size() > 0) {
                    card.setRulesVisible(true);
                } else {
                    card.setRulesVisible(false);
                }

            } else if (holder instanceof VideoViewHolder) {
                PromotionVideoCard card = ((VideoViewHolder) holder).getVideoView();
                PromotionCard videoItem = items.get(position);
                // A card that is missing from the map counts as not yet bound.
                boolean reported = itemChecked.get(videoItem) == null ? false : itemChecked.get(videoItem);
                card.bind(promotionName, videoItem, language, reported);
                // Marks the card as bound, so a later rebind, for example after scrolling back,
                // passes true.
                itemChecked.put(videoItem, true);
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the header, so the header still appears when there are no cards.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the header; every other position is a video card.
            if (position == 0) {
                return 1;
            }

            return 2;
        }

    }

    /**
     * Wraps the PromotionVideoCard created for view type 2. getVideoView casts itemView back to
     * that type.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {

        public VideoViewHolder(View itemView) {
            super(itemView);
        }

        public PromotionVideoCard getVideoView() {
            return (PromotionVideoCard) itemView;
        }
    }

    /**
     * Wraps the PromotionMainCard created for view type 1.
     */
    class InfoViewHolder extends RecyclerView.ViewHolder {

        public InfoViewHolder(View itemView) {
            super(itemView);
        }

        public PromotionMainCard getInfoView() {
            return (PromotionMainCard) itemView;
        }
    }

    /**
     * Holds the zero-size placeholder that onCreateViewHolder creates for other view types.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
