/*
 * Turns the remote scene-guide JSON into SceneGuideInfo rows, saves the two remote switches to
 * prefs, replaces the stored table, and then starts polling. parseGuideConfig parses and stores on
 * a background thread and only afterwards posts SceneGuideChecker.startPolling to the UI thread,
 * so polling reads the new switches and rows.
 */
package com.valravan.videorecording.screen.recorder.main.scene.guide;

import android.content.Context;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneGuideParser {
    static void storeParsedGuides(List<SceneGuideInfo> list) {
        replaceStoredGuides(list);
    }

    public static void parseGuideConfig(final String data) {
        // Empty or null input changes nothing and starts no polling.
        if (TextUtils.isEmpty(data)) {
            Logger.info("SceneGuideParser", "数据通道获取数据为空");
            return;
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                List<SceneGuideInfo> guideList = parseJson(data);
                storeParsedGuides(guideList);

                // 启动场景化轮询检查
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = DuRecorderApplication.getAppContext();
                        SceneGuideChecker.startPolling(context);
                    }
                });
            }
        });
    }

    /**
     * Expects config with the booleans pkgEnable and clsEnable, and data mapping each type to pkg
     * and cls arrays; data {"game":{"pkg":["a"],"cls":["b","c"]}} gives three game rows, one with
     * a package name and two with class names.
     */
    private static List<SceneGuideInfo> parseJson(String data) {
        List<SceneGuideInfo> dataList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(data);
            //获取云端开关值
            JSONObject configObject = jsonObject.getJSONObject("config");
            boolean packageNameSwitch = configObject.getBoolean("pkgEnable");
            boolean classNameSwitch = configObject.getBoolean("clsEnable");
            //包名检查开关
            AppPrefs.setBackPressGuideShown(packageNameSwitch);
            //类名检查开关
            AppPrefs.setBackCloseGuideShown(classNameSwitch);

            JSONObject obj = jsonObject.getJSONObject("data");
            Iterator<String> iterator = obj.keys();
            //遍历解析出的data字段表，封装成SceneGuideInfo并添加到dataList表中
            while (iterator.hasNext()) {
                String type = iterator.next();
                JSONObject pkgTypeObject = obj.getJSONObject(type);
                JSONArray pkgJsonArray = pkgTypeObject.getJSONArray("pkg");
                int pkgLength = pkgJsonArray.length();
                for (int i = 0; i < pkgLength; i++) {
                    SceneGuideInfo info = new SceneGuideInfo();
                    info.setPkg((String) pkgJsonArray.get(i));
                    info.setType(type);
                    dataList.add(info);
                }
                JSONArray classNameJsonArray = pkgTypeObject.getJSONArray("cls");
                int classLength = classNameJsonArray.length();
                for (int i = 0; i < classLength; i++) {
                    SceneGuideInfo info = new SceneGuideInfo();
                    info.setClassName((String) classNameJsonArray.get(i));
                    info.setType(type);
                    dataList.add(info);
                }
            }
        } catch (JSONException e) {
            String errorString = "解析数据出错：e=" + e.getMessage();
            Logger.info("SceneGuideParser", errorString);
        }
        return dataList;
    }

    /**
     * Delete runs before insert in separate transactions, so an empty list leaves the table empty.
     */
    private static void replaceStoredGuides(List<SceneGuideInfo> list) {
        //清空之前的所有数据
        int deleteRow = SceneGuideDatabase.deleteAllGuides();
        //插入最新数据
        long saveRow = SceneGuideDatabase.insertGuides(list);
        // deleteRow is the number of rows deleted; saveRow is the id of the last inserted row, or
        // -1 if none.
        Logger.info("SceneGuideParser", "删除的数据最后一行id:" + deleteRow);
        Logger.info("SceneGuideParser", "保存的数据最后一行id:" + saveRow);
    }
}
