package com.valravan.videorecording.screenrecorder.request.base;

import com.valravan.videorecording.screen.recorder.main.live.tools.BdussManager;
import com.valravan.videorecording.screen.recorder.main.live.tools.LiveToolsPrefs;
import com.valravan.videorecording.screen.recorder.main.live.tools.LoginHelper;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screenrecorder.online.net.api.response.base.ApiResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base request: refreshes the bduss login when the server reports it as bad and retries once.
 */
public abstract class BaseRequest<T extends ApiResponse> {
    private final Listener<T> listener;
    private boolean running = false;

    public BaseRequest(Listener<T> listener) {
        this.listener = listener;
    }

    /**
     * Starts the request and notifies onStart first. When canRequestDirectly is false it
     * refreshes the login before the call is sent. Otherwise it calls at once, and one bad-bduss
     * reply may still trigger a single refresh and retry.
     */
    public void start() {
        running = true;
        if (listener != null)
            listener.onStart();

        if (!canRequestDirectly()) {
            refreshLoginAndRequest();
        } else {
            Call<T> call = createCall();
            call.enqueue(new ResponseCallback(false));
        }
    }

    /**
     * Always refreshes the login before sending, so the call sent afterwards carries a fresh
     * login.
     */
    public void refreshLoginAndRequest() {
        running = true;
        refreshBduss();
    }

    /**
     * Sends the call with retried set to true, so another bad-bduss reply ends as a failure
     * instead of refreshing again.
     */
    public void requestWithoutRefresh() {
        running = true;
        Call<T> call = createCall();
        call.enqueue(new ResponseCallback(true));
    }

    protected boolean canRequestDirectly() {
        return BdussManager.hasUsableBduss();
    }

    /**
     * Clears the stored ssudb before refreshing the login. On success the call is resent once
     * through requestWithoutRefresh, and on failure the listener gets the message.
     */
    protected void refreshBduss() {
        LiveToolsPrefs.setSsudb("");
        LoginHelper.refreshLogin(new BdussManager.Callback() {
            @Override
            public void onSuccess() {
                requestWithoutRefresh();
            }

            @Override
            public void onFailure(String message) {
                notifyFailure("request bduss failed:" + message);
            }
        });
    }

    public boolean isRunning() {
        return running;
    }

    protected abstract Call<T> createCall();

    /**
     * Handles one response. The retried flag caps bduss refreshes at one per start, which keeps a
     * server that keeps reporting bad bduss from looping.
     */
    private class ResponseCallback implements Callback<T> {
        boolean retried = false;

        ResponseCallback(boolean retried) {
            this.retried = retried;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            T body = response.body();
            // A null body ends the request here without notifyFailure, so running stays true and
            // nothing is logged.
            if (body == null) {
                if (listener != null)
                    listener.onFailure("body is null");
                return;
            }

            // Checked before isSuccess, so a bad-bduss reply on the first try never reaches the
            // listener; it is resent after a refresh.
            if (body.isBadBduss() && !retried) {
                refreshBduss();
                return;
            }

            if (body.isSuccess()) {
                notifySuccess(body);
            } else {
                notifyFailure("code is not 200:");
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            notifyFailure(t.getMessage());
        }
    }

    private void notifySuccess(T body) {
        if (listener != null) {
            listener.onSuccess(body);
        }
        running = false;
    }

    /**
     * Logs the error, reports it and marks the request as no longer running. Subclasses call it
     * from their own login callbacks.
     */
    protected void notifyFailure(String error) {
        Logger.error("GeneralRequest", error);

        if (listener != null) {
            listener.onFailure(error);
        }
        running = false;
    }

    public static abstract class Listener<N extends ApiResponse> {
        protected void onStart() {}

        public abstract void onSuccess(N response);

        public abstract void onFailure(String message);
    }
}
