/*
 * Turns an error HTTP response body into a YouTubeJsonError and wraps it as a checked exception.
 * parseError reads the body text, parses it as JSON and deserializes its "error" member with Gson.
 * Any failure falls back to a YouTubeJsonError holding the HTTP code and a fixed message. The
 * constructor uses the details' toString as the exception message and keeps the details for
 * getErrorDetails.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valravan.videorecording.screen.recorder.FeatureFlags;

import okhttp3.ResponseBody;

public class YouTubeJsonResponseException extends Exception {

    private YouTubeJsonError mErrorDetails;
    private static final String ERROR = "error";

    private static final String ERROR_UNPARSE = "UnParseError";
    private static final String ERROR_NULL = "NullError";

    public static YouTubeJsonError parseError(int code, ResponseBody body) {
        try {
            // body.string() consumes the OkHttp body, so the caller cannot read it again after
            // this call.
            String responseString = body.string();
            JsonElement responseElement = new JsonParser().parse(responseString);
            JsonObject jsonObject = responseElement.getAsJsonObject();
            Gson gson = new Gson();
            // If the object has no "error" member, get returns null and Gson returns null for a
            // null element, so the result can be null. On success, the code comes from the JSON
            // and not from the code argument.
            return gson.fromJson(jsonObject.get(ERROR), YouTubeJsonError.class);
        } catch (NullPointerException e) {
            if (FeatureFlags.DEBUG)
                e.printStackTrace();
            return newJsonError(code, ERROR_NULL);
        } catch (Exception e) {
            if (FeatureFlags.DEBUG)
                e.printStackTrace();
            return newJsonError(code, ERROR_UNPARSE);
        }
    }

    private static YouTubeJsonError newJsonError(int code, String message) {
        YouTubeJsonError error = new YouTubeJsonError();
        error.setCode(code);
        error.setMessage(message);
        return error;
    }

    /**
     * errorDetails must be non-null, since its toString becomes the exception message.
     */
    public YouTubeJsonResponseException(YouTubeJsonError errorDetails) {
        super(errorDetails.toString());
        mErrorDetails = errorDetails;
    }

    public YouTubeJsonError getErrorDetails() {
        return mErrorDetails;
    }
}
