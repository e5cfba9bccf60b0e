/*
 * Builds the tag list for a live video: the app name in English, preceded by the zh-CN app name
 * when the current UI language matches either name checked here. The selected channel's nickname
 * follows, unless its avatar marks it as an others target.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.settings;

import android.content.Context;
import android.content.res.Configuration;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.live.YoutubeTargetFilter;
import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state.LiveSettings;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.base.util.LanguageManager;
import com.valravan.videorecording.screenrecorder.member.MemberResponse;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoTags {
    /**
     * setLocale changes the configuration passed in, which is why buildTags hands over a copy
     * rather than the app's live configuration.
     */
    private static String getEnglishName(Context context, Configuration configuration) {
        configuration.setLocale(new Locale("en"));
        return context.createConfigurationContext(configuration).getText(R.string.app_name).toString();
    }

    private static String getChineseName(Context context, Configuration configuration) {
        configuration.setLocale(new Locale("zh", "cn"));
        return context.createConfigurationContext(configuration).getText(R.string.app_name).toString();
    }

    public static List<String> buildTags(Context context) {
        List<String> tags = new ArrayList<>();
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // English is resolved first because the Chinese lookup later overwrites the locale on the
        // same copy.
        String en = getEnglishName(context, configuration);
        String currentLanguage = LanguageManager.getCurrentLanguageName();
        if ("\u7b80\u4f53\u4e2d\u6587".equals(currentLanguage) || "\u7e41\u9ad4\u4e2d\u6587".equals(currentLanguage)) {
            String zh = getChineseName(context, configuration);
            Logger.info("tu", "tags in video,zh:" + zh);
            tags.add(zh);
            tags.add(en);
        } else {
            tags.add(en);
        }
        // The list ends up with one to three entries: zh and en, or en alone, plus the nickname
        // when a channel passes the filter.
        MemberResponse.MemberInfo gameCategory = LiveSettings.getInstance().getLanguageChannel();
        if (gameCategory != null && !YoutubeTargetFilter.isOthersTarget(gameCategory.avatarUrl)) {
            tags.add(gameCategory.nickname);
            Logger.info("tu", "tags in video,gameCategory:" + gameCategory.nickname);
        }
        Logger.info("tu", "tags in video,en:" + en);
        return tags;
    }
}
