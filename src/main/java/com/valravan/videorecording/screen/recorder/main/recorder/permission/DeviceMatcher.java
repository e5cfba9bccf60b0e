/*
 * Both entry points run matchRules on a background thread, one with caller JSON and one with
 * data-pipe entry 15. matchRules reads brand, model and SDK level from Build, trimmed and
 * lowercased, then walks the rule array until a rule matches and writes true, or writes false when
 * the text is empty, the brand is blank, parsing fails or no rule matches. Each rule's shape picks
 * a mode for matchCondition: brand only, brand plus exact SDK, or per-model entries checked by
 * matchModelList.
 */
package com.valravan.videorecording.screen.recorder.main.recorder.permission;

import android.os.Build;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.datapipe.DataPipeManager;
import com.valravan.videorecording.screen.recorder.config.AppPrefs;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.thread.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches this device against a remote JSON rule list and stores the result through
 * AppPrefs.setNotiAccessDeviceMatched.
 */
public class DeviceMatcher{
    private static boolean matched;
    /**
     * Device fields refreshed by loadDeviceInfo before each match; text fields are trimmed and
     * lowercased.
     */
    private String brand;
    private String model;
    private int sdkVersion;

    /**
     * Model and SDK level are read only when a non-blank brand was found, so a blank brand leaves
     * them at their previous values.
     */
    private void loadDeviceInfo() {
        try {
            this.brand = Build.BRAND;
        } catch (IllegalArgumentException unused) {
        }
        if (this.brand != null && this.brand.trim().length() > 0) {
            this.brand = this.brand.trim().toLowerCase();
            try {
                this.model = Build.MODEL;
                this.sdkVersion = Build.VERSION.SDK_INT;
            } catch (IllegalArgumentException unused2) {
            }
            if (this.model != null) {
                this.model = this.model.trim().toLowerCase();
            }
        }
    }

    /**
     * The result goes only to AppPrefs; nothing is returned to the caller.
     */
    public void matchRemoteRules(final String rulesJson) {
        ThreadUtils.runOnBackground(new Runnable() {
            public void run() {
                matchRules(rulesJson);
            }
        });
    }

    public void fetchAndMatch() {
        ThreadUtils.runOnBackground(new Runnable() {
            public void run() {
                matchRules(DataPipeManager.getInstance().getPipeData(15));
            }
        });
    }

    private void matchRules(String rulesJson) {
        boolean isMatch;
        // Empty text skips straight to markMatched(false).
        if (!TextUtils.isEmpty(rulesJson)) {
            loadDeviceInfo();
            // A device with a blank brand never matches, since every mode compares brands.
            if (this.brand != null && this.brand.trim().length() > 0) {
                Logger.info("pngd", "mobile info:" + this.brand + " " + this.model + " " + this.sdkVersion);
                try {
                    // Expected form is an array of objects with brand, optional version_outer and
                    // optional model_list; a missing brand makes getString throw, which ends the
                    // whole walk as no match.
                    JSONArray rules = new JSONArray(rulesJson);
                    int length = rules.length();
                    Logger.info("pngd", "mobiles length:" + length);
                    if (length <= 0) {
                        Logger.info("pngd", "mobile array is empty.");
                    }
                    for (int i = 0; i < length; i++) {
                        JSONObject rule = rules.getJSONObject(i);
                        Logger.info("pngd", "mobile[" + i + "]=" + rule);
                        String ruleBrand = rule.getString("brand");
                        // optInt gives 0 when version_outer is absent, which selects the
                        // brand-only or model-list branches.
                        int ruleSdk = rule.optInt("version_outer");
                        Logger.info("pngd", "brand:" + ruleBrand + ", version:" + ruleSdk);
                        if (ruleBrand == null || ruleBrand.trim().length() <= 0) {
                            Logger.info("pngd", "brand is null !!!");
                        } else {
                            String lowerBrand = ruleBrand.trim().toLowerCase();
                            // For example {brand: x, version_outer: 29} matches only an x device
                            // on SDK 29 and ignores any model_list; without version_outer and
                            // model_list, any x device matches.
                            if (ruleSdk <= 0) {
                                JSONArray modelList = rule.optJSONArray("model_list");
                                Logger.info("pngd", "modelJsonArray=" + modelList);
                                if (modelList == null || modelList.length() <= 0) {
                                    isMatch = matchCondition(lowerBrand, null, ruleSdk, 0);
                                    Logger.info("pngd", "match brand:" + isMatch);
                                } else {
                                    // matchModelList stores true itself on success, so this path
                                    // just returns; on failure the next rule is tried without
                                    // writing false yet.
                                    isMatch = matchModelList(lowerBrand, modelList);
                                    if (isMatch) {
                                        return;
                                    }
                                    continue;
                                }
                            } else {
                                isMatch = matchCondition(lowerBrand, null, ruleSdk, 1);
                                Logger.info("pngd", "match brand_version:" + isMatch);
                            }
                            if (isMatch) {
                                markMatched(isMatch);
                                return;
                            }
                        }
                    }
                } catch (JSONException unused) {
                }
            }
        }
        // Reached on empty text, blank device brand, a JSON error, or after every rule failed.
        markMatched(false);
    }

    /**
     * Tries each model entry in order and stops at the first hit. model.contains wins over
     * model.equals when both are set, and a positive version_inner adds an exact SDK check. An
     * entry with neither string falls back to a brand-only check, so such an entry matches any
     * device of that brand.
     */
    private boolean matchModelList(String ruleBrand, JSONArray modelList) {
        boolean isMatch;
        String modelEquals = null;
        if (modelList == null || modelList.length() <= 0) {
            return false;
        }
        String modelContains = modelEquals;
        int ruleSdk = 0;
        for (int i = 0; i < modelList.length(); i++) {
            try {
                JSONObject entry = modelList.getJSONObject(i);
                if (entry != null) {
                    // Absent keys read as blank strings and a 0 SDK level, which the checks below
                    // treat as unset.
                    modelEquals = entry.optString("model.equals");
                    modelContains = entry.optString("model.contains");
                    ruleSdk = entry.optInt("version_inner");
                }
            } catch (JSONException unused) {
            }
            Logger.info("pngd", "brand:" + ruleBrand + ", version:" + ruleSdk + ",[mc:" + modelContains + ",me:" + modelEquals + "]");
            if (!isBlank(modelContains)) {
                // Substring mode, e.g. model.contains note matches the device model sm-note10 once
                // the brand matches.
                modelContains = modelContains.trim().toLowerCase();
                if (ruleSdk > 0) {
                    isMatch = matchCondition(ruleBrand, modelContains, ruleSdk, 5);
                    Logger.info("pngd", "match model_ser_version:" + isMatch);
                } else {
                    isMatch = matchCondition(ruleBrand, modelContains, ruleSdk, 4);
                    Logger.info("pngd", "match model_ser:" + isMatch);
                }
            } else if (!isBlank(modelEquals)) {
                // Exact mode needs the lowercased model to equal the rule's model.
                modelEquals = modelEquals.trim().toLowerCase();
                if (ruleSdk > 0) {
                    isMatch = matchCondition(ruleBrand, modelEquals, ruleSdk, 3);
                    Logger.info("pngd", "match model_version:" + isMatch);
                } else {
                    isMatch = matchCondition(ruleBrand, modelEquals, ruleSdk, 2);
                    Logger.info("pngd", "match model:" + isMatch);
                }
            } else {
                Logger.info("pngd", "Model equals & contains is empty!!!");
                isMatch = matchCondition(ruleBrand, null, 0, 0);
                Logger.info("pngd", "match brand:" + isMatch);
            }
            if (isMatch) {
                markMatched(isMatch);
                return true;
            }
        }
        return false;
    }

    /**
     * Persists the outcome through AppPrefs; a later run overwrites the earlier value.
     */
    private void markMatched(boolean isMatch) {
        Logger.info("pngd", "set match:" + isMatch);
        AppPrefs.setNotiAccessDeviceMatched(isMatch);
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Modes: 0 brand, 1 brand and SDK, 2 brand and exact model, 3 brand, exact model and SDK, 4
     * brand and model substring, 5 brand, substring and SDK; any other mode is false. Only mode 2
     * stores the result itself.
     */
    private boolean matchCondition(String ruleBrand, String ruleModel, int ruleSdk, int mode) {
        if (mode == 0) {
            // ruleBrand.equals(this.brand) needs both sides already trimmed and lowercased, which
            // the callers and loadDeviceInfo do.
            if (ruleBrand.equals(this.brand)) {
                return true;
            }
            return false;
        } else if (mode == 1) {
            if (!ruleBrand.equals(this.brand) || ruleSdk != this.sdkVersion) {
                return false;
            }
            return true;
        } else if (mode == 2) {
            if (!ruleBrand.equals(this.brand) || !ruleModel.equals(this.model)) {
                return false;
            }
            markMatched(true);
            return true;
        } else if (mode == 3) {
            if (!ruleBrand.equals(this.brand) || !ruleModel.equals(this.model) || ruleSdk != this.sdkVersion) {
                return false;
            }
            return true;
        } else if (mode == 4) {
            if (ruleBrand.equals(this.brand) && this.model.contains(ruleModel)) {
                return true;
            }
            return false;
        } else if (mode != 5) {
            return false;
        } else {
            if (!ruleBrand.equals(this.brand) || !this.model.contains(ruleModel) || ruleSdk != this.sdkVersion) {
                return false;
            }
            return true;
        }
    }
}
