/*
 * Builds the rows of the settings screen and supplies the label, summary and apply helpers that
 * the screen's choice dialogs use. populateSettings calls four group builders in a fixed order,
 * puts a header row before each group that has rows, and then indexes every row by type. Every row
 * listener only forwards its row id to one SettingsActionListener supplied by the caller, which
 * does the real work. The get…Labels and apply… pairs read the same MediaRecordParams lists, so an
 * index picked from the labels maps back to the same entry while the list is unchanged.
 */
package com.valravan.videorecording.screen.recorder.main.settings;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.config.FeatureFlags;
import com.valravan.videorecording.screen.recorder.main.brush.BrushSettings;
import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.main.gif.GifFloatManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.camera.CameraManager;
import com.valravan.videorecording.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotPrefs;
import com.valravan.videorecording.screen.recorder.main.recorder.permission.SystemUiCrashChecker;
import com.valravan.videorecording.screen.recorder.main.settings.item.SettingItemBuilder;
import com.valravan.videorecording.screen.recorder.media.MediaRecordParams;
import com.valravan.videorecording.screen.recorder.ui.DuSwitchButton;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.PackageUtils;
import com.valravan.videorecording.screenrecorder.base.util.LanguageManager;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsItems {
    /**
     * Writes through MediaRecordParams.setShowTouches, the same flag isMicEnabled reads back, so
     * the two always form a matched pair.
     */
    public static void setMicEnabled(boolean enabled) {
        MediaRecordParams.setShowTouches(enabled);
    }

    /**
     * Reads the flag that setMicEnabled writes; the show-touches switch row takes its starting
     * state from here.
     */
    public static boolean isMicEnabled() {
        return MediaRecordParams.isShowTouches();
    }

    /**
     * Appends rows to out in screen order and indexes them by type in items. Every string and
     * check below goes through the application context taken here, not the context passed in. Rows
     * already in out stay in front and are indexed as well; because SparseArray.put replaces, a
     * repeated type keeps the row that comes last.
     */
    static void populateSettings(Context context, List<SettingItemBuilder> out,
            SparseArray<SettingItemBuilder> items, SettingsActionListener listener) {
        Context appContext = context.getApplicationContext();
        List<SettingItemBuilder> videoItems = buildVideoItems(appContext, listener);
        // A group's header is added only when that group built at least one row, so an empty group
        // leaves no title without rows beneath it.
        if (videoItems.size() > 0) {
            out.add(SettingItemBuilder.newItem(R.id.setting_item_videosettings)
                    .setText(appContext.getString(R.string.durec_video_settings)));
            out.addAll(videoItems);
        }
        List<SettingItemBuilder> controlItems = buildControlItems(appContext, listener);
        if (controlItems.size() > 0) {
            out.add(SettingItemBuilder.newItem(R.id.setting_item_controlsettings)
                    .setText(appContext.getString(R.string.durec_control_settings)));
            out.addAll(controlItems);
        }
        List<SettingItemBuilder> toolItems = buildRecordToolItems(appContext, listener);
        if (toolItems.size() > 0) {
            out.add(SettingItemBuilder.newItem(R.id.setting_item_recordtools)
                    .setText(appContext.getString(R.string.durec_record_tools)));
            out.addAll(toolItems);
        }
        List<SettingItemBuilder> otherItems = buildOtherItems(appContext, listener);
        if (otherItems.size() > 0) {
            out.add(SettingItemBuilder.newItem(R.id.setting_item_others)
                    .setText(appContext.getString(R.string.durec_common_others)));
            out.addAll(otherItems);
        }
        // Indexing runs after every group is added, so the header rows are indexed too, under ids
        // such as setting_item_videosettings.
        for (SettingItemBuilder builder : out) {
            items.put(builder.type, builder);
        }
    }

    /**
     * Builds the video group. Click rows forward their id to onItemClick, and the audio and
     * invert-color switches forward to onItemToggled. Hints and switch states are read once while
     * building, so a changed setting shows only after the row is updated or the list is rebuilt.
     */
    static List<SettingItemBuilder> buildVideoItems(Context context, final SettingsActionListener listener) {
        List<SettingItemBuilder> items = new ArrayList<>();
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_resolution).setIconRes(R.drawable.durec_settings_resolution_selector)
                .setText(context.getString(R.string.durec_setting_resolution)).setHint(getResolutionSummary())
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_resolution);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_bitrate).setIconRes(R.drawable.durec_settings_bitrate_selector)
                .setText(context.getString(R.string.durec_setting_bitrate)).setSubtitle(context.getString(R.string.durec_setting_item_bitrate_subtitle)).setHint(getBitrateSummary(context))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_bitrate);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_framerate).setIconRes(R.drawable.durec_settings_framerate_selector)
                .setText(context.getString(R.string.durec_setting_framerate)).setSubtitle(context.getString(R.string.durec_setting_item_framerate_subtitle)).setHint(getFramerateSummary(context))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_framerate);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_record_orientation).setIconRes(R.drawable.durec_settings_record_video_orientation_selector)
                .setText(context.getString(R.string.durec_video_orientation)).setHint(getOrientationSummary(context)).setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_record_orientation);
                    }
                }));
        // The switch starts from isCaptureEnabled, the audio-record flag. The subtitle string is
        // set whatever that state is.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_audioon).setIconRes(R.drawable.durec_settings_mic_selector).setHasSwitch(true).setSwitchOn(isCaptureEnabled())
                .setText(context.getString(R.string.durec_setting_record_audio)).setSubtitle(context.getString(R.string.durec_internal_audio_recording_not_allow)).setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_audioon, isChecked);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_videolocation).setIconRes(R.drawable.durec_settings_location_selector)
                .setText(context.getString(R.string.durec_setting_video_location)).setSubtitle(context.getString(R.string.settings_video_path)).setHint(context.getString(R.string.durec_video_resolution_standard))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_videolocation);
                    }
                }));
        // One check feeds two decisions: the invert-color row is built locked when it is false,
        // and the repair row below is added only when it is true.
        boolean systemUiRunning = SystemUiCrashChecker.isSystemUiRunning(context);
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_invertcolor).setIconRes(R.drawable.durec_settings_invert_color_selector).setHasSwitch(true).setSwitchOn(MediaRecordParams.isRecordBackgroundEnabled())
                .setText(context.getString(R.string.durec_settings_invert_color)).setSubtitle(context.getString(R.string.durec_settings_invert_color_subtitle)).setLocked(!systemUiRunning)
                .setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_invertcolor, isChecked);
                    }
                }));
        // The repair row opens the system UI's overlay permission screen, which the same check
        // finds; where there is none, the row could do nothing and stays out.
        if (systemUiRunning) {
            items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_sysuicrash).setIconRes(R.drawable.durec_settings_icon_selector)
                    .setText(context.getString(R.string.durec_setting_item_systemui_repair)).setClickListener(new SysUiCrashClickListener(listener)));
        }
        return items;
    }

    /**
     * Builds the control group. The hide-float, screenshot-no-notification and hide-home-button
     * switches start as the inverse of what AppPrefs reports, so isChecked arrives in the row's
     * own sense and a listener that stores it back must invert it.
     */
    static List<SettingItemBuilder> buildControlItems(Context context, final SettingsActionListener listener) {
        List<SettingItemBuilder> items = new ArrayList<>();
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_recordmode).setIconRes(R.drawable.durec_settings_record_mode_selector)
                .setText(context.getString(R.string.durec_setting_record_mode)).setHint(getRecordModeSummary(context))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_recordmode);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_hidefloatwhenrec).setIconRes(R.drawable.durec_settings_record_selector).setHasSwitch(true).setSwitchOn(!AppPrefs.isShowFloatWindowWhenRecording())
                .setText(context.getString(R.string.durec_setting_record_float_switch)).setSubtitle(context.getString(R.string.durec_setting_item_record_float_subtitle))
                .setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_hidefloatwhenrec, isChecked);
                    }
                }).setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }));
        // The hint comes from getRecordWatermarkSummary, which reads
        // AppPrefs.isShakeToStopEnabled, so it shows enabled or disabled for shake-to-stop.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_shakestop).setIconRes(R.drawable.durec_settings_shake_selector)
                .setText(context.getString(R.string.durec_setting_shake_to_stop)).setHint(getRecordWatermarkSummary(context))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_shakestop);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_onlyclosefloat).setIconRes(R.drawable.durec_settings_only_close_floating_window_selector).setHasSwitch(true).setSwitchOn(AppPrefs.isOnlyCloseFloatWindow())
                .setText(context.getString(R.string.durec_setting_item_no_close_app_title)).setSubtitle(context.getString(R.string.durec_setting_item_no_close_app_subtitle))
                .setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_onlyclosefloat, isChecked);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_screenshotnotnoti).setIconRes(R.drawable.durec_settings_screenshot_notify_selector).setHasSwitch(true).setSwitchOn(!AppPrefs.isScreenshotNotificationEnabled())
                .setText(context.getString(R.string.durec_disable_notification_after_screen_shot))
                .setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_screenshotnotnoti, isChecked);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_countdown).setIconRes(R.drawable.durec_settings_countdown_selector)
                .setText(context.getString(R.string.durec_setting_countdown)).setSubtitle(context.getString(R.string.durec_setting_item_countdown_subtitle)).setHint(getCountdownSummary(context))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_countdown);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_homerec).setIconRes(R.drawable.durec_settings_hide_homerec_selector).setHasSwitch(true).setSwitchOn(!AppPrefs.isHomeRecordButtonShown())
                .setText(context.getString(R.string.durec_setting_hide_homepage_recording_button))
                .setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_homerec, isChecked);
                    }
                }));
        // The switch mirrors MediaRecordParams.isPauseOnScreenOff directly, with no inversion,
        // unlike the AppPrefs-backed switches above.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_srceenoffcontinue).setIconRes(R.drawable.durec_settings_screenoff_continue_selector).setHasSwitch(true).setSwitchOn(MediaRecordParams.isPauseOnScreenOff())
                .setText(context.getString(R.string.durec_not_stop_record_when_screen_off)).setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_srceenoffcontinue, isChecked);
                    }
                }));

        // This row is built locked on every call, whatever the device state, and its switch starts
        // from MediaRecordParams.isCountdownEnabled.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_callerPauseRecording).setIconRes(R.drawable.durec_settings_caller_pause_selector).setHasSwitch(true).setSwitchOn(MediaRecordParams.isCountdownEnabled())
                .setText(context.getString(R.string.durec_pause_record_when_incoming_call)).setLocked(true).setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_callerPauseRecording, isChecked);
                    }
                }));

        return items;
    }

    /**
     * Builds the tool group. The screenshot, brush, camera and GIF switches also register a
     * ClickInterceptor that returns onItemToggleRequested, while show touches only reports through
     * onItemToggled. The named listener classes forward exactly as the anonymous ones do.
     */
    static List<SettingItemBuilder> buildRecordToolItems(Context context, final SettingsActionListener listener) {
        List<SettingItemBuilder> items = new ArrayList<>();
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_screenshot).setIconRes(R.drawable.durec_settings_screenshot_selector).setHasSwitch(true)
                .setSwitchOn(ScreenshotPrefs.isEnabled()).setText(context.getString(R.string.durec_common_screenshot))
                .setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_screenshot, isChecked);
                    }
                }).setSwitchChangeListener(new DuSwitchButton.ClickInterceptor() {
                    @Override
                    public boolean intercept(boolean isChecked) {
                        return listener.onItemToggleRequested(R.id.setting_item_screenshot, isChecked);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_brush).setIconRes(R.drawable.durec_settings_brush_selector).setHasSwitch(true)
                .setSwitchOn(BrushSettings.isEnabled()).setText(context.getString(R.string.durec_settings_brush)).setSubtitle(context.getString(R.string.durec_settings_brush_subtitle))
                .setSwitchListener(new DuSwitchButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                        listener.onItemToggled(R.id.setting_item_brush, isChecked);
                    }
                }).setSwitchChangeListener(new DuSwitchButton.ClickInterceptor() {
                    @Override
                    public boolean intercept(boolean isChecked) {
                        return listener.onItemToggleRequested(R.id.setting_item_brush, isChecked);
                    }
                }));
        // CameraManager is fetched with the application context passed down from populateSettings,
        // and the switch starts from whether the camera is shown.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_camera).setIconRes(R.drawable.durec_toolbox_camera_icon).setHasSwitch(true)
                .setSwitchOn(CameraManager.getInstance(context).isCameraShown()).setText(context.getString(R.string.durec_guide_camera))
                .setSwitchListener(new CameraToggleListener(listener)).setSwitchChangeListener(new CameraCheckInterceptor(listener)));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_gifrec).setIconRes(R.drawable.durec_settings_gifrecord_selector).setHasSwitch(true)
                .setSwitchOn(GifFloatManager.isGifEnabled()).setText(context.getString(R.string.durec_gif_recorder))
                .setSwitchListener(new GifToggleListener(listener)).setSwitchChangeListener(new GifCheckInterceptor(listener)));
        // isMicEnabled reads the show-touches flag in MediaRecordParams, so this switch starts
        // from that flag.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_showtouch).setIconRes(R.drawable.durec_settings_showtouch_selector).setHasSwitch(true)
                .setSwitchOn(isMicEnabled()).setText(context.getString(R.string.durec_setting_show_touches))
                .setSwitchListener(new ShowTouchToggleListener(listener)));
        // The hint comes from getLiveWatermarkSummary, which reads AppPrefs.isWatermarkEnabled.
        // The record and live watermark rows below carry no hint.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_watermark).setIconRes(R.drawable.durec_settings_watermark_selector)
                .setText(context.getString(R.string.durec_watermark)).setHint(getLiveWatermarkSummary(context))
                .setClickListener(new WatermarkClickListener(listener)));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_watermark_record).setIconRes(R.drawable.durec_settings_watermark_selector)
                .setText(context.getString(R.string.durec_personalized_record_watermark))
                .setClickListener(new WatermarkRecordClickListener(listener)));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_watermark_live).setIconRes(R.drawable.durec_settings_watermark_selector)
                .setText(context.getString(R.string.durec_personalized_live_watermark))
                .setClickListener(new WatermarkLiveClickListener(listener)));
        return items;
    }

    /**
     * Builds the "others" group. The debug entrance stands only in a debug build.
     */
    static List<SettingItemBuilder> buildOtherItems(Context context, final SettingsActionListener listener) {
        List<SettingItemBuilder> items = new ArrayList<>();
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_language).setIconRes(R.drawable.durec_setting_item_language_selector)
                .setText(context.getString(R.string.durec_languages)).setHint(LanguageManager.getCurrentLanguageName())
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_language);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_editshortcut).setIconRes(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.durec_setting_item_edit_shortcut)).setClickListener(new EditShortcutClickListener(listener)));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_feedshortcut).setIconRes(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.durec_setting_item_feed_shortcut)).setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_feedshortcut);
                    }
                }));
        // setSubtitle gets the rate-us subtitle only while AppPrefs.isRecordEnabled is true;
        // otherwise it gets null.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_rateus).setIconRes(R.drawable.durec_settings_rate_us_selector)
                .setText(context.getString(R.string.durec_setting_item_rate_us)).setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_rateus);
                    }
                }).setSubtitle(AppPrefs.isRecordEnabled() ? context.getString(R.string.durec_setting_item_rate_us_subtitle) : null));
        // The fragment puts the YouTube sign-out row right after this one, found by its id.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_share).setIconRes(R.drawable.durec_settings_share_app_selector)
                .setText(context.getString(R.string.durec_setting_item_share_app_subtitle, context.getString(R.string.app_name)))
                .setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(R.id.setting_item_share);
                    }
                }));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_youtubetunnel).setIconRes(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.durec_subscribe_durecorder_on_ytb)).setClickListener(new YoutubeClickListener(listener)));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_feedback).setIconRes(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.durec_feedback)).setClickListener(new FeedbackClickListener(listener)));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_faq).setIconRes(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.durec_FAQ)).setClickListener(new FaqClickListener(listener)));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_praisefacebook).setIconRes(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.durec_common_facebook)).setClickListener(new FacebookClickListener(listener)));
        // The lambda goes through onUserExperienceClick and forwards this row's id, just as the
        // anonymous listeners do.
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_user_experience).setIconRes(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.gdpr_user_plan_title)).setClickListener(v -> onUserExperienceClick(listener, v)));
        // The version row: the icon goes in value and the update mark in showUpdateMark, set
        // while a newer version is known.
        items.add(SettingItemBuilder.newContentItem(R.id.setting_item_update).setValue(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.durec_update)).setSubtitle(PackageUtils.getVersionName(context))
                .setShowUpdateMark(AppPrefs.isNewUser()).setClickListener(new UpdateClickListener(listener)));
        items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_about).setIconRes(R.drawable.durec_settings_icon_selector)
                .setText(context.getString(R.string.durec_menu_about)).setClickListener(new AboutClickListener(listener)));
        // FeatureFlags.DEBUG is a compile-time constant read here, so when present the debug row
        // is always last in the group.
        if (FeatureFlags.DEBUG) {
            items.add(SettingItemBuilder.newSwitchItem(R.id.setting_item_debug_entrance).setIconRes(R.drawable.durec_settings_icon_selector)
                    .setText(context.getString(R.string.durec_setting_item_debug)).setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemClick(R.id.setting_item_debug_entrance);
                        }
                    }));
        }
        return items;
    }

    /**
     * Labels each resolution by its second value plus "p"; for example, the pair (1280, 720)
     * becomes "720p". Label i belongs to list entry i, which is the index applyResolution takes.
     */
    static String[] getResolutionLabels() {
        List<Pair<Integer, Integer>> resolutions = MediaRecordParams.getResolutions();
        // toArray into an array of the list's size fills it in list order, which keeps labels
        // aligned with getResolutions.
        Pair<Integer, Integer>[] res = new Pair[resolutions.size()];
        resolutions.toArray(res);
        String[] labels = new String[res.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = res[i].second + "p";
        }
        return labels;
    }

    /**
     * Prefers the current resolution, falls back to the saved setting, and returns the empty
     * string when both are null. It shows the smaller side, so (1280, 720) and (720, 1280) both
     * read "720p".
     */
    static String getResolutionSummary() {
        Pair<Integer, Integer> resolution = MediaRecordParams.getResolution();
        if (resolution == null) {
            resolution = MediaRecordParams.getResolutionSetting();
        }
        if (resolution != null) {
            return Math.min(resolution.first, resolution.second) + "p";
        }
        return "";
    }

    /**
     * which is an index into the same getResolutions list that getResolutionLabels labelled. Out
     * of range, List.get throws IndexOutOfBoundsException. The chosen pair both becomes the
     * resolution and selects the profile.
     */
    static void applyResolution(int which) {
        List<Pair<Integer, Integer>> resolutions = MediaRecordParams.getResolutions();
        MediaRecordParams.setResolution(resolutions.get(which));
        MediaRecordParams.selectProfileIndex(resolutions.get(which));
    }

    /**
     * Each label comes from formatBitrate, so a 0 entry reads as the auto-recommend string. Label
     * i maps to applyBitrate(i).
     */
    static String[] getBitrateLabels(Context context) {
        List<Integer> bitrates = MediaRecordParams.getBitrates();
        String[] labels = new String[bitrates.size()];
        for (int i = 0; i < labels.length; i++) {
            int bit = bitrates.get(i);
            labels[i] = formatBitrate(context, bit);
        }
        return labels;
    }

    /**
     * Reads getBitrates again, so the list must be the one the labels came from and which must be
     * within its bounds.
     */
    static void applyBitrate(int which) {
        MediaRecordParams.setBitrate(MediaRecordParams.getBitrates().get(which));
    }

    static String getBitrateSummary(Context context) {
        int bit = MediaRecordParams.getBitrate();
        return formatBitrate(context, bit);
    }

    /**
     * 0 stands for automatic and shows the recommend string. Whole megabits print as an integer,
     * so 8000000 gives "8 Mbps". Anything else uses float division, so 2500000 gives "2.5 Mbps".
     */
    static String formatBitrate(Context context, int bit) {
        if (bit == 0) {
            return context.getString(R.string.durec_auto_recommend);
        } else {
            if (bit % 1000000 == 0) {
                return bit / 1000000 + " Mbps";
            } else {
                return bit / 1000000F + " Mbps";
            }
        }
    }

    /**
     * One label per getFrameRates entry, in list order, so label i maps to applyFramerate(i).
     */
    static String[] getFramerateLabels(Context context) {
        List<Integer> fps = MediaRecordParams.getFrameRates();
        String[] labels = new String[fps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = formatFramerate(context, fps.get(i));
        }
        return labels;
    }

    static String getFramerateSummary(Context context) {
        int fps = MediaRecordParams.getFrameRate();
        return formatFramerate(context, fps);
    }

    /**
     * which must index the same getFrameRates list the labels were built from, or List.get throws.
     */
    static void applyFramerate(int which) {
        MediaRecordParams.setFrameRate(MediaRecordParams.getFrameRates().get(which));
    }

    /**
     * 0 shows the auto-recommend string; any other value is the number plus " FPS", so 30 gives
     * "30 FPS".
     */
    static String formatFramerate(Context context, int fps) {
        if (fps == 0) {
            return context.getString(R.string.durec_auto_recommend);
        } else {
            return fps + " FPS";
        }
    }

    /**
     * Takes the first column of each LanguageManager.LANGUAGES row, in order, so label i matches
     * row i.
     */
    static String[] getLanguageLabels() {
        String[] labels = new String[LanguageManager.LANGUAGES.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = LanguageManager.LANGUAGES[i][0];
        }
        return labels;
    }

    /**
     * Turns a chosen countdown string into seconds. It returns 0 for null, for any text that
     * contains the first option, or for text that is not a whole number once every "s" is removed;
     * "10s" gives 10. Each result is logged.
     */
    static int parseCountdown(Context context, String countdown) {
        int result = 0;
        // The first entry of the countdown options stands for no countdown.
        if (countdown != null && !countdown.contains(context.getResources().getStringArray(
                com.screenshot.REC.screen.recorder.free.durecorder.R.array.durec_countdown_options)[0])) {
            try {
                // replace removes every "s" in the string, not only a trailing one, and any other
                // leftover character makes parseInt fail, which yields 0.
                result = Integer.parseInt(countdown.replace("s", ""));
            } catch (NumberFormatException e) {
                result = 0;
            }
        }
        Logger.info("settingdh", " countdown:" + result);
        return result;
    }

    /**
     * Shows the stored seconds through formatCountdown, so 0 reads as the first countdown option.
     */
    static String getCountdownSummary(Context context) {
        int seconds = MediaRecordParams.getCountdownSeconds();
        return formatCountdown(context, seconds);
    }

    /**
     * Parsing and storing happen together, so an unparsable choice stores 0, which later shows as
     * the first option.
     */
    static void applyCountdown(Context context, String countdown) {
        int seconds = parseCountdown(context, countdown);
        MediaRecordParams.setCountdownSeconds(seconds);
    }

    /**
     * Undoes parseCountdown: 5 gives "5s", which parses back to 5, and 0 gives the first option,
     * which parses back to 0.
     */
    static String formatCountdown(Context context, int seconds) {
        if (seconds == 0) {
            return context.getResources().getStringArray(com.screenshot.REC.screen.recorder.free.durecorder.R.array.durec_countdown_options)[0];
        } else {
            return seconds + "s";
        }
    }

    /**
     * Writes the audio-record flag in MediaRecordParams; isCaptureEnabled reads it back for the
     * audio switch's starting state.
     */
    static void setCaptureEnabled(boolean capture) {
        MediaRecordParams.setAudioRecordEnabled(capture);
    }

    static boolean isCaptureEnabled() {
        return MediaRecordParams.isAudioRecordEnabled();
    }

    /**
     * Reads AppPrefs.isWatermarkEnabled and returns the shared enabled or disabled string; this is
     * the watermark row's hint.
     */
    static String getLiveWatermarkSummary(Context context) {
        if (AppPrefs.isWatermarkEnabled()) {
            return context.getString(R.string.durec_watermark_enabled);
        } else {
            return context.getString(R.string.durec_watermark_disabled);
        }
    }

    /**
     * Reads AppPrefs.isShakeToStopEnabled, and the shake-to-stop row uses the result as its hint.
     */
    static String getRecordWatermarkSummary(Context context) {
        if (AppPrefs.isShakeToStopEnabled()) {
            return context.getString(R.string.durec_watermark_enabled);
        } else {
            return context.getString(R.string.durec_watermark_disabled);
        }
    }

    /**
     * Reads pipe data from DataPipeManager and returns its "channel" field. It falls back to the
     * built-in default when the data is null or empty, or when it is not valid JSON or lacks that
     * key, since getString then throws JSONException.
     */
    public static String getChannelUrl() {
        DataPipeManager im = DataPipeManager.getInstance();
        String json = im.getPipeData(9);
        String channel = "https://www.youtube.com/channel/example";
        if (TextUtils.isEmpty(json)) {
            return channel;
        }
        try {
            JSONObject object = new JSONObject(json);
            return object.getString("channel");
        } catch (JSONException e) {
            return channel;
        }
    }

    /**
     * Loads both mode strings and returns one, chosen only by the encoder level.
     */
    static String getRecordModeSummary(Context context) {
        String standard = context.getString(R.string.durec_setting_record_mode_standard);
        String saving = context.getString(R.string.durec_setting_record_mode_basic);
        int level = MediaRecordParams.getEncoderLevel();
        String summary;
        // Level 2 is the basic mode, every other level shows as standard.
        if (level == 2) {
            summary = saving;
        } else {
            summary = standard;
        }
        return summary;
    }

    /**
     * Mode 102 shows landscape and 103 portrait; any other mode shows the auto string.
     */
    static String getOrientationSummary(Context context) {
        int mode = MediaRecordParams.getOrientationMode();
        if (102 == mode) {
            return context.getString(R.string.landscape);
        } else if (103 == mode) {
            return context.getString(R.string.portrait);
        }
        return context.getString(R.string.durec_auto);
    }

    /**
     * The user-experience row's lambda calls this, forwarding that row's id to onItemClick.
     */
    static final void onUserExperienceClick(SettingsActionListener listener, View v) {
        listener.onItemClick(R.id.setting_item_user_experience);
    }

    /**
     * The single sink for every row. onItemClick serves plain rows, onItemToggled serves switch
     * changes, and onItemToggleRequested answers the switch interceptors.
     */
    public interface SettingsActionListener {
        void onItemClick(int itemId);

        /**
         * post is the state the switch is asked to take. Every interceptor in this package returns
         * this boolean to DuSwitchButton unchanged.
         */
        boolean onItemToggleRequested(int itemId, boolean post);

        void onItemToggled(int itemId, boolean on);
    }
}
