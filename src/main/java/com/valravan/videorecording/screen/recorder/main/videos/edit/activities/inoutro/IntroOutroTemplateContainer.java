/*
 * Stacks an intro panel and an outro panel over a video player and shows them as if they were part
 * of one timeline. bindPlayerAndInfo sets up the panels and creates a HandlerProgressTimer section
 * for each template that is present. It passes these sections to the player. A Handler loop then
 * runs every 50 ms. Each tick adds the section positions to the player's progress and fades the
 * panels in or out by that total. A panel deletion is forwarded to TemplateDeleteCallback, and
 * template edits and removals are reported under an "intro_"/"outro_" prefix. setDisplayMode must
 * be called before bindPlayerAndInfo, because the mode is passed to the panels only while binding.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valravan.videorecording.screen.recorder.main.videos.edit.TrimDetailsReporter;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.Template;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo.IntroAndOutroInfo;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.VideoRenderPlayer;
import com.valravan.videorecording.screen.recorder.main.videos.edit.player.timer.HandlerProgressTimer;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.List;

public class IntroOutroTemplateContainer extends FrameLayout {
    private IntroOutroPanel introView;
    private IntroOutroPanel outroView;
    private TemplateDeleteCallback deleteCallback;
    private VideoRenderPlayer player;
    private IntroAndOutroInfo introOutroInfo;
    /**
     * Timed sections for the intro and outro. Null means the template is absent or disabled, and
     * that part adds nothing to the timeline.
     */
    private HandlerProgressTimer introSection;
    private HandlerProgressTimer outroSection;
    private Handler handler;
    /**
     * Passed to each panel only inside bindPlayerAndInfo; changing it later does not affect panels
     * that are already bound.
     */
    private DisplayMode displayMode = DisplayMode.READ_ONLY;

    public IntroOutroTemplateContainer(Context context) {
        this(context, null);
    }

    public void setOnTemplateDeleteCallback(TemplateDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Both panels fill the container and start hidden; updateTemplateViews decides later which
        // one is visible.
        introView = new IntroOutroPanel(getContext());
        introView.setVisibility(GONE);
        addView(introView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        outroView = new IntroOutroPanel(getContext());
        outroView.setVisibility(GONE);
        addView(outroView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public enum DisplayMode {
        EDITABLE,
        READ_ONLY
    }

    public void bindPlayerAndInfo(VideoRenderPlayer player, IntroAndOutroInfo introAndOutroInfo) {
        this.player = player;
        this.introOutroInfo = introAndOutroInfo;

        // With no info, both panels are reset, both sections are cleared, and the player is given
        // null sections.
        if (introAndOutroInfo == null) {
            Logger.info("TemplateContainer", "introAndOutroInfo is null");
            introView.reset();
            outroView.reset();

            enableSection(true, false);
            enableSection(false, false);

            return;
        }

        if (introAndOutroInfo.introInfo != null) {
            introView.setDisplayMode(displayMode);
            introView.setIntroOutroInfo(introAndOutroInfo.introInfo);
            introView.setOnTemplateViewListener(new IntroOutroPanel.TemplateEventListener() {
                @Override
                public void onPanelDeleted(IntroOutroPanel panel) {
                    if (deleteCallback != null) {
                        deleteCallback.onIntroTemplateDelete();
                    }
                }

                @Override
                public void onTemplateRemoved(int newTemplate) {
                    reportTemplateClick(newTemplate, true);
                }

                @Override
                public void onTemplateFocused(int templateId) {
                    reportTemplateSelect(templateId, true);
                }
            });
            // Called after the panel is set up, so the intro section and the progress loop start
            // with a bound panel.
            enableSection(true, true);
        } else {
            introView.setVisibility(GONE);
            enableSection(true, false);
        }

        if (introAndOutroInfo.outroInfo != null) {
            outroView.setDisplayMode(displayMode);
            outroView.setIntroOutroInfo(introAndOutroInfo.outroInfo);
            outroView.setOnTemplateViewListener(new IntroOutroPanel.TemplateEventListener() {
                @Override
                public void onPanelDeleted(IntroOutroPanel panel) {
                    if (deleteCallback != null) {
                        deleteCallback.onOutroTemplateDelete();
                    }
                }

                @Override
                public void onTemplateRemoved(int newTemplate) {
                    reportTemplateClick(newTemplate, false);
                }

                @Override
                public void onTemplateFocused(int templateId) {
                    reportTemplateSelect(templateId, false);
                }
            });

            enableSection(false, true);
        } else {
            outroView.setVisibility(GONE);
            enableSection(false, false);
        }
    }

    /**
     * Builds the report key from the side and the id, for example "outro_7".
     */
    private void reportTemplateClick(int templateId, boolean isIntro) {
        String extra = isIntro ? "intro" : "outro";
        TrimDetailsReporter.reportIntroOutroDelete(extra + "_" + templateId);
    }

    private void reportTemplateSelect(int templateId, boolean isIntro) {
        String extra = isIntro ? "intro" : "outro";
        TrimDetailsReporter.reportIntroOutroEdit(extra + "_" + templateId);
    }

    public void setIntroTemplateInfoList(List<Template> templateInfoList) {
        introView.setTemplateInfoList(templateInfoList);
    }

    public void setOutroTemplateInfoList(List<Template> templateInfoList) {
        outroView.setTemplateInfoList(templateInfoList);
    }

    public IntroOutroPanel getIntroView() {
        return introView;
    }

    public IntroOutroPanel getOutroView() {
        return outroView;
    }

    public Bitmap getIntroBitmap() {
        if (introOutroInfo == null || introOutroInfo.introInfo == null) {
            return null;
        }
        // Renders the panel at the container's current size, so the result is empty-sized before
        // layout.
        return introView.renderBitmap(getWidth(), getHeight());
    }

    public Bitmap getOutroBitmap() {
        if (introOutroInfo == null || introOutroInfo.outroInfo == null) {
            return null;
        }
        return outroView.renderBitmap(getWidth(), getHeight());
    }

    /**
     * Creates, keeps or clears one side's section and passes it to the player. If no player is
     * bound it returns without changing any section.
     */
    private void enableSection(boolean isIntro, boolean enable) {
        Logger.info("TemplateContainer", "enableSection:" + isIntro + "/" + enable);

        if (player == null) {
            Logger.info("TemplateContainer", "mPlayer:" + player);
            return;
        }

        if (isIntro) {
            if ((introOutroInfo == null || introOutroInfo.introInfo == null)) {
                introSection = null;
            } else {
                if (enable) {
                    // An existing timer is reused when a side is enabled again, so its position
                    // survives a rebind.
                    if (introSection == null) {
                        introSection = new HandlerProgressTimer((int) introOutroInfo.introInfo.duration);
                    }
                } else {
                    introSection = null;
                }
            }

            player.setIntroSection(introSection);
        } else {
            if ((introOutroInfo == null || introOutroInfo.outroInfo == null)) {
                outroSection = null;
            } else {
                if (enable) {
                    if (outroSection == null) {
                        outroSection = new HandlerProgressTimer((int) (introOutroInfo.outroInfo.duration));
                    }
                } else {
                    outroSection = null;
                }
            }

            player.setOutroSection(outroSection);
        }

        // The loop is restarted after every section change, so it stops or starts to match the
        // sections that remain.
        startProgressTimer();
    }

    /**
     * Resets both sections and the player to 0, so the next sync shows the intro from its start.
     */
    public void seekToStart() {
        if (outroSection != null) {
            outroSection.setPosition(0);
        }

        if (introSection != null) {
            introSection.setPosition(0);
        }

        if (player != null) {
            player.seekToProgress(0);
            player.refreshPlayback();
        }
    }

    /**
     * Each section is set to its full duration and the player to its max progress, so the total
     * equals the max: the intro panel is hidden and the outro is fully shown.
     */
    public void seekToEnd() {
        if (outroSection != null) {
            // Outro position is set to its duration.
            outroSection.setPosition(outroSection.getDuration());
        }

        if (introSection != null) {
            introSection.setPosition(introSection.getDuration());
        }

        if (player != null) {
            player.seekToProgress(player.getMaxProgress());
            player.refreshPlayback();
        }
    }

    public void startProgressTimer() {
        if (handler == null) {
            // A default Handler binds to the calling thread's Looper, so this must run on a Looper
            // thread. Each message schedules the next one 50 ms later before syncing, which keeps
            // the loop running.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    handler.removeMessages(1735);
                    handler.sendEmptyMessageDelayed(1735, 50);
                    syncProgress();
                }
            };
        }

        // With no sections there is nothing to animate; a single sync still runs so both panels
        // become hidden.
        boolean stopped = (introSection == null && outroSection == null);

        handler.removeMessages(1735);
        if (!stopped) {
            handler.sendEmptyMessage(1735);
        } else {
            syncProgress();
        }
    }

    public void stopProgressTimer() {
        if (handler != null) {
            handler.removeMessages(1735);
        }
        // Dropping the handler means the next startProgressTimer creates a new one.
        handler = null;
    }

    private void syncProgress() {
        if (player == null) {
            return;
        }

        // Total timeline position is intro + outro + player progress; player progress counts only
        // when the player reports a positive duration. For example, a finished 3000 ms intro plus
        // 2000 ms of video gives 5000.
        int position = (introSection == null ? 0 : introSection.getPosition())
                + (outroSection == null ? 0 : outroSection.getPosition())
                + (player.getDuration() <= 0 ? 0 : player.getProgress());

        // The total timeline length is built the same way from durations, and outro fade-in is
        // measured back from this maximum.
        int maxProgress = (introSection == null ? 0 : introSection.getDuration())
                + (outroSection == null ? 0 : outroSection.getDuration())
                + (player.getDuration() <= 0 ? 0 : player.getMaxProgress());

        updateTemplateViews(position, maxProgress);
    }

    private void updateTemplateViews(int progress, int max) {
        if (introSection != null) {
            int ctDiff = 1;
            int showDuration = 1000;

            // Intro is fully opaque until its last second, then fades out. For example, with a
            // 3000 ms intro and a total of 2500, diff is 500 and alpha is 0.5.
            if (progress < introSection.getDuration() - showDuration) {
                introView.setVisibility(View.VISIBLE);
                introView.setAlpha(ctDiff);
            } else if (progress < introSection.getDuration()) {
                introView.setVisibility(View.VISIBLE);
                int diff = introSection.getDuration() - progress;
                float alpha = diff * 1f / showDuration * ctDiff;
                introView.setAlpha(alpha);
            } else {
                introView.setVisibility(GONE);
            }

            introView.setPlayState(introSection.isPlaying());
        } else {
            introView.setVisibility(GONE);
        }

        if (outroSection != null) {
            int ctDiff = 1;
            int showDuration = 1000;
            // Outro is hidden until its section begins, fades in over one second, then stays
            // opaque. For example, with max 10000 and a 2000 ms outro, a total of 8500 gives diff
            // 500 and alpha 0.5.
            if (progress < max - outroSection.getDuration()) {
                outroView.setVisibility(GONE);
            } else if (progress < max - outroSection.getDuration() + showDuration) {
                outroView.setVisibility(View.VISIBLE);
                int diff = max - outroSection.getDuration() + showDuration - progress;
                float alpha = (1 - diff * 1f / showDuration) * ctDiff;
                outroView.setAlpha(alpha);
            } else {
                outroView.setAlpha(ctDiff);
                outroView.setVisibility(View.VISIBLE);
            }

            outroView.setPlayState(outroSection.isPlaying());
        } else {
            outroView.setVisibility(GONE);
        }
    }

    /**
     * True when bound info has at least one of intro or outro, whatever the sections' enabled
     * state.
     */
    public boolean hasTemplates() {
        return introOutroInfo != null && (introOutroInfo.introInfo != null
                || introOutroInfo.outroInfo != null);
    }

    /**
     * Receives panel deletions, one method per side.
     */
    public interface TemplateDeleteCallback {
        void onIntroTemplateDelete();

        void onOutroTemplateDelete();
    }
}
