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
 * AppPrefs.setImmediateRnpDone.
 */
public class DeviceMatcher{
    private static boolean matched;
    private String brand;
    private String model;
    private int sdkVersion;

    private void loadDeviceInfo() {
        try {
            this.brand = Build.BRAND;
        } catch (IllegalArgumentException unused) {
        }
        // Model and SDK are only loaded when the brand is non-blank; brand and model are stored
        // lowercased so that matches ignore case.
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

    public void matchRemoteRules(final String str) {
        ThreadUtils.runOnBackground(new Runnable() {
            public void run() {
                matchRules(str);
            }
        });
    }

    public void fetchAndMatch() {
        ThreadUtils.runOnBackground(new Runnable() {
            public void run() {
                // The rule list is read from the data pipe under key 15.
                matchRules(DataPipeManager.getInstance().getPipeKey(15));
            }
        });
    }

    private void matchRules(String str) {
        boolean z;
        if (!TextUtils.isEmpty(str)) {
            loadDeviceInfo();
            if (this.brand != null && this.brand.trim().length() > 0) {
                Logger.info("pngd", "mobile info:" + this.brand + " " + this.model + " " + this.sdkVersion);
                try {
                    // Each rule needs "brand". A positive "version_outer" compares brand and SDK.
                    // Otherwise a non-empty "model_list" is tried, or failing that the brand
                    // alone. The first match wins.
                    JSONArray jSONArray = new JSONArray(str);
                    int length = jSONArray.length();
                    Logger.info("pngd", "mobiles length:" + length);
                    if (length <= 0) {
                        Logger.info("pngd", "mobile array is empty.");
                    }
                    for (int i2 = 0; i2 < length; i2++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i2);
                        Logger.info("pngd", "mobile[" + i2 + "]=" + jSONObject);
                        String string = jSONObject.getString("brand");
                        int optInt2 = jSONObject.optInt("version_outer");
                        Logger.info("pngd", "brand:" + string + ", version:" + optInt2);
                        if (string == null || string.trim().length() <= 0) {
                            Logger.info("pngd", "brand is null !!!");
                        } else {
                            String lowerCase = string.trim().toLowerCase();
                            if (optInt2 <= 0) {
                                JSONArray optJSONArray2 = jSONObject.optJSONArray("model_list");
                                Logger.info("pngd", "modelJsonArray=" + optJSONArray2);
                                if (optJSONArray2 == null || optJSONArray2.length() <= 0) {
                                    z = matchCondition(lowerCase, null, optInt2, 0);
                                    Logger.info("pngd", "match brand:" + z);
                                } else {
                                    z = matchModelList(lowerCase, optJSONArray2);
                                    // matchModelList has already stored the result on a match;
                                    // when nothing matches, the next rule is tried.
                                    if (z) {
                                        return;
                                    }
                                    continue;
                                }
                            } else {
                                z = matchCondition(lowerCase, null, optInt2, 1);
                                Logger.info("pngd", "match brand_version:" + z);
                            }
                            if (z) {
                                markMatched(z);
                                return;
                            }
                        }
                    }
                } catch (JSONException unused) {
                }
            }
        }
        // Reached when nothing matched, the input was empty or the brand was blank; the stored
        // flag is set to false.
        markMatched(false);
    }

    private boolean matchModelList(String str, JSONArray jSONArray) {
        boolean z;
        String str3 = null;
        if (jSONArray == null || jSONArray.length() <= 0) {
            return false;
        }
        String str4 = str3;
        int i3 = 0;
        for (int i4 = 0; i4 < jSONArray.length(); i4++) {
            try {
                JSONObject jSONObject = jSONArray.getJSONObject(i4);
                if (jSONObject != null) {
                    // "model.contains" takes precedence over "model.equals", and a positive
                    // "version_inner" also requires the SDK to match. An entry with neither model
                    // key matches on brand alone. Values left over from a previous entry carry on
                    // if getJSONObject throws.
                    str3 = jSONObject.optString("model.equals");
                    str4 = jSONObject.optString("model.contains");
                    i3 = jSONObject.optInt("version_inner");
                }
            } catch (JSONException unused) {
            }
            Logger.info("pngd", "brand:" + str + ", version:" + i3 + ",[mc:" + str4 + ",me:" + str3 + "]");
            if (!isBlank(str4)) {
                str4 = str4.trim().toLowerCase();
                if (i3 > 0) {
                    z = matchCondition(str, str4, i3, 5);
                    Logger.info("pngd", "match model_ser_version:" + z);
                } else {
                    z = matchCondition(str, str4, i3, 4);
                    Logger.info("pngd", "match model_ser:" + z);
                }
            } else if (!isBlank(str3)) {
                str3 = str3.trim().toLowerCase();
                if (i3 > 0) {
                    z = matchCondition(str, str3, i3, 3);
                    Logger.info("pngd", "match model_version:" + z);
                } else {
                    z = matchCondition(str, str3, i3, 2);
                    Logger.info("pngd", "match model:" + z);
                }
            } else {
                Logger.info("pngd", "Model equals & contains is empty!!!");
                z = matchCondition(str, null, 0, 0);
                Logger.info("pngd", "match brand:" + z);
            }
            if (z) {
                markMatched(z);
                return true;
            }
        }
        return false;
    }

    private void markMatched(boolean z) {
        Logger.info("pngd", "set match:" + z);
        AppPrefs.setImmediateRnpDone(z);
    }

    private boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Modes: 0 checks brand; 1 checks brand and SDK; 2 checks brand and exact model; 3 checks
     * brand, model and SDK; 4 checks brand and that the model contains the string; 5 adds the SDK
     * check to 4. Any other mode returns false.
     */
    private boolean matchCondition(String str, String str2, int i2, int i3) {
        if (i3 == 0) {
            if (str.equals(this.brand)) {
                return true;
            }
            return false;
        } else if (i3 == 1) {
            if (!str.equals(this.brand) || i2 != this.sdkVersion) {
                return false;
            }
            return true;
        } else if (i3 == 2) {
            if (!str.equals(this.brand) || !str2.equals(this.model)) {
                return false;
            }
            markMatched(true);
            return true;
        } else if (i3 == 3) {
            if (!str.equals(this.brand) || !str2.equals(this.model) || i2 != this.sdkVersion) {
                return false;
            }
            return true;
        } else if (i3 == 4) {
            if (str.equals(this.brand) && this.model.contains(str2)) {
                return true;
            }
            return false;
        } else if (i3 != 5) {
            return false;
        } else {
            if (!str.equals(this.brand) || !this.model.contains(str2) || i2 != this.sdkVersion) {
                return false;
            }
            return true;
        }
    }
}
