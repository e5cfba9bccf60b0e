/*
 * Lets only one bduss fetch run at a time by guarding FacebookBdussRequest with a loading flag. It
 * passes the result to the caller and prefixes failure messages with "BDUSS_". It also reports
 * whether a bduss is already stored in FacebookPrefs.
 */
package com.valravan.videorecording.screen.recorder.main.account.facebook;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.api.FacebookPrefs;

public class FacebookBdussLoader {
    private static FacebookBdussLoader instance;
    /**
     * True from the moment a fetch is queued until its success or failure callback runs.
     */
    private boolean loading = false;

    private FacebookBdussLoader() {
    }

    public static FacebookBdussLoader getInstance() {
        if (null == instance) {
            synchronized (FacebookLoginManager.class) {
                if (null == instance) {
                    instance = new FacebookBdussLoader();
                }
            }
        }
        return instance;
    }

    public void fetchBduss(final FacebookBdussRequest.BdussCallback callback) {
        // A call made while a fetch is running returns here, and its callback is never invoked.
        if (loading) {
            return;
        }
        loading = true;
        FacebookBdussRequest.addCallback(new FacebookBdussRequest.BdussCallback() {
            @Override
            public void onSuccess(String bduss) {
                if (callback != null) {
                    callback.onSuccess(bduss);
                }
                loading = false;
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    Exception exception;
                    if (e != null) {
                        // Example: a request failure with message "body is null" reaches the
                        // caller as "BDUSS_body is null", with the original exception kept as its
                        // cause.
                        exception = new Exception(prefixBduss(e.getMessage()), e);
                    } else {
                        // With no cause given, the caller still gets a non-null exception, but it
                        // has no message.
                        exception = new Exception();
                    }
                    callback.onFailure(exception);
                }

                loading = false;
            }

            private String prefixBduss(String msg) {
                return "BDUSS_" + msg;
            }
        });
    }

    /**
     * Only checks that a stored value exists; it does not check whether that value is still
     * accepted.
     */
    public boolean hasBduss() {
        return !TextUtils.isEmpty(FacebookPrefs.getBduss());
    }
}
