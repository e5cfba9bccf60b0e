/*
 * Handle type for requests made through FacebookApi: the controller stores these and passes them
 * back to cancelRequest. onDone has an empty body here.
 */
package com.valravan.videorecording.screen.recorder.main.live.platforms.facebook.request;

public class ShareCallback {

    public void onDone() {

    }

}
