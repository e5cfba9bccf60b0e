/*
 * Adds a list of URL strings, null unless set, to the base code and message.
 */
package com.valravan.videorecording.screenrecorder.online.net.api.response.forward;

import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import java.util.ArrayList;

public class UrlListResponse extends ApiResponse {

    public ArrayList<String> urls;
}
