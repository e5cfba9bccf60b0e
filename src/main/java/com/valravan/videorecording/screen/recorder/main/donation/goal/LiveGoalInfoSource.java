/*
 * Listens to the chat service for "donation" messages, parses their JSON content into LiveGoalInfo
 * and fans each valid result out to registered listeners. The single instance is created when the
 * class initializes, and its constructor hooks into ChatServiceManager once, so events start
 * flowing as soon as the class is first used. Listeners live in a static concurrent set shared by
 * every caller, and dispatch calls them synchronously on whatever thread delivered the chat
 * message.
 */
package com.valravan.videorecording.screen.recorder.main.donation.goal;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.tools.chat.ChatMessage;
import com.valravan.videorecording.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.valravan.videorecording.screen.recorder.utils.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveGoalInfoSource {
    public static volatile LiveGoalInfoSource INSTANCE = new LiveGoalInfoSource();
    /**
     * Because this is backed by ConcurrentHashMap, adding the same listener twice keeps one entry,
     * and adding or removing during dispatch does not throw ConcurrentModificationException.
     */
    private static final Set<LiveGoalInfoListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<LiveGoalInfoListener, Boolean>());

    public static LiveGoalInfoSource getInstance() {
        return INSTANCE;
    }

    private LiveGoalInfoSource() {
        ChatServiceManager.MessageListener messageListener = new ChatServiceManager.MessageListener() {
            @Override
            public void onMessageArrive(ChatMessage message) {
                // Messages of any other type are ignored silently, while parse failures and
                // invalid results are logged with the raw content.
                if (message != null && TextUtils.equals(message.getType(), "donation")) {
                    LiveGoalInfo info = parseGoalInfo(message);
                    if (info != null && info.isValid()) {
                        Logger.info("LiveGoalInfoSource", "donation type:" + info.getType());
                        dispatch(info);
                    } else {
                        Logger.fail(message.getContent());
                    }
                }

            }
        };
        ChatServiceManager.getInstance().addListener(messageListener);
    }

    public void dispatch(LiveGoalInfo goalInfo) {
        for (LiveGoalInfoListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            Logger.info("LiveGoalInfoSource", goalInfo.toString() + "will dispatch to listener" + listener.toString());
            listener.onGoalInfo(goalInfo);
        }
    }

    /**
     * Empty content yields null. All three keys, name, amount and type, are required: a missing or
     * non-numeric value raises JSONException, which is logged and also yields null. For example,
     * {"name":"x","amount":5,"type":0} parses into a valid donation.
     */
    private LiveGoalInfo parseGoalInfo(ChatMessage message) {
        String content = message.getContent();
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            LiveGoalInfo liveGoalInfo = new LiveGoalInfo();
            String goalName = jsonObject.getString("name");
            liveGoalInfo.setName(goalName);
            float amount = (float) jsonObject.getDouble("amount");
            liveGoalInfo.setAmount(amount);
            int type = jsonObject.getInt("type");
            liveGoalInfo.setType(type);

            return liveGoalInfo;

        } catch (JSONException e) {
            Logger.fail(content, e);
        }
        return null;
    }

    public void addListener(LiveGoalInfoListener listener) {
        // listener.toString() runs before insertion, so a null listener throws
        // NullPointerException here.
        Logger.info("LiveGoalInfoSource", "will add listener" + listener.toString());
        listeners.add(listener);
    }

    public void removeListener(LiveGoalInfoListener listener) {
        Logger.info("LiveGoalInfoSource", "will remove listener" + listener.toString());

        listeners.remove(listener);
    }

}
