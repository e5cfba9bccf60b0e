/*
 * Reports consent screen events as JSON under the key "gdpr_csrc". A show event records the page
 * type, and a click event also records which view was clicked. Every failure, whether building the
 * JSON or sending it, is swallowed so reporting never interrupts the consent screens.
 */
package com.valvatec.checker.report;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentReporter {
    //主页、子页面
    public static void reportShow(Context context, String pgt) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("pgt", pgt);
            // "sh" marks a show event; clicks use "cl" under the same key, so the two are told
            // apart only by act.
            jso.put("act", "sh");
            sendEvent(context, "gdpr_csrc", jso);
        } catch (JSONException e) {
        }
    }

    //点击主页、子页面
    public static void reportClick(Context context, String pgt, String vt) {
        try {
            JSONObject jso = new JSONObject();
            jso.put("pgt", pgt);
            jso.put("vt", vt);
            jso.put("act", "cl");
            sendEvent(context, "gdpr_csrc", jso);
        } catch (JSONException e) {
        }
    }

    private static void sendEvent(Context context, String key, JSONObject jso) {
        try {
            // Any exception from this call is dropped, leaving the caller unaffected.
            com.daldato.dxservice.core.b_2.a(context.getApplicationContext()).a(key, 0, 1, 4, jso);
        } catch (Exception e) {
        }

    }
}
