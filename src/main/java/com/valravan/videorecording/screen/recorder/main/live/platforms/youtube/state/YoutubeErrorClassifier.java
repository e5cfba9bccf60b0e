/*
 * Sorts errors from YouTube requests and turns them into strings. The private predicates check the
 * HTTP code and the first error reason, which YoutubeErrorWrapper takes from a
 * YouTubeJsonResponseException. getErrorKey and getErrorMessage build text only for that exception
 * type: for any other exception the key is null and the message is the exception's own message.
 * getErrorAction returns null for every input.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.state;

import android.content.Intent;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.youtube.exception.YouTubeJsonResponseException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubeErrorClassifier {
    /**
     * Holds a code and message; the constructor leaves intent null.
     */
    public static class ErrorAction {
        int code;
        String message;

        Intent intent;

        public ErrorAction(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public Intent getIntent() {
            return intent;
        }
    }

    /**
     * Needs both the 403 code and the quotaExceeded reason; a 403 with any other reason does not
     * match.
     */
    private static boolean isQuotaExceeded(YoutubeErrorWrapper ex) {
        return (403 == ex.getCode() &&
                "quotaExceeded".equals(ex.getReason()));
    }

    private static boolean isIgnorable(Exception ex) {
        return false;
    }

    /**
     * Matches on the reason alone, whatever the HTTP code; a null reason gives false.
     */
    public static boolean isSignupRequired(YoutubeErrorWrapper ex) {
        return TextUtils.equals(ex.getReason(), "liveStreamingNotEnabled")
                || TextUtils.equals(ex.getReason(), "youtubeSignupRequired");
    }

    /**
     * Relies on the exception message text, so a reworded message no longer matches.
     */
    private static boolean isEmptyNameError(Exception ex) {
        return ex instanceof IllegalArgumentException
                && ex.getMessage() != null
                && ex.getMessage().contains("the name must not be empty");
    }

    private static boolean isServerError(YoutubeErrorWrapper ex) {
        return (500 == ex.getCode());
    }

    /**
     * Needs an exact match after trimming, so " NetworkError\n" matches but "NetworkError:
     * timeout" does not.
     */
    private static boolean isNetworkError(IOException ex) {
        String msg = ex.getMessage();
        return msg != null && "NetworkError".equals(msg.trim());
    }

    private static boolean isInvalidTitle(YoutubeErrorWrapper ex) {
        return (400 == ex.getCode() &&
                "invalidTitle".equals(ex.getReason()));
    }

    private static boolean isInvalidDescription(YoutubeErrorWrapper ex) {
        return (400 == ex.getCode() &&
                "invalidDescription".equals(ex.getReason()));
    }

    private static boolean isInvalidScheduledEndTime(YoutubeErrorWrapper ex) {
        return (400 == ex.getCode() &&
                "invalidScheduledEndTime".equals(ex.getReason()));
    }

    /**
     * For example, code 403, reason quotaExceeded and message "Quota" give
     * "403_quotaExceeded_Quota"; missing details give "0_null_null".
     */
    public static String getErrorKey(Exception e) {
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
            int code = wrapper.getCode();
            String message = wrapper.getMessage();
            String reason = wrapper.getReason();
            return String.valueOf(code) + "_" + reason + "_" + message;
        }

        return null;
    }

    public static String getErrorMessage(Exception e) {
        if (e instanceof YouTubeJsonResponseException) {
            YoutubeErrorWrapper wrapper = new YoutubeErrorWrapper((YouTubeJsonResponseException) e);
            String message = wrapper.getMessage();
            String reason = wrapper.getReason();

            boolean needJoin = false;
            StringBuilder sb = new StringBuilder();
            // The separator is added only when both parts exist; for example, a reason with no
            // message gives just the reason.
            if (!TextUtils.isEmpty(reason) && !TextUtils.isEmpty(message)) {
                needJoin = true;
            }
            if (!TextUtils.isEmpty(reason)) {
                sb.append(reason);
            }
            if (needJoin) {
                sb.append(" : ");
            }
            if (!TextUtils.isEmpty(message)) {
                try {
                    // The first alternative, \s*, already matches every whitespace run, so all
                    // spaces are removed too: "Bad request" becomes "Badrequest".
                    Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                    Matcher m = p.matcher(message);
                    sb.append(m.replaceAll(""));
                } catch (Exception e1) {
                    sb.append(message);
                }
            }

            return sb.toString();
        }

        // This may be null when the exception has no message.
        return e.getMessage();
    }

    public static ErrorAction getErrorAction(Exception ex) {
        return null;
    }
}
