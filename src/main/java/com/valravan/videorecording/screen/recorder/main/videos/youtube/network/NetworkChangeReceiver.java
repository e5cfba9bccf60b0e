/*
 * Turns connectivity broadcasts into three callbacks for a subclass: wifi connected, mobile
 * connected and network lost. While inactive it stores only the latest state instead of calling
 * back, and setActive(true) replays that one state and clears it. register and unregister are
 * called with the same context around the period when callbacks are wanted.
 */
package com.valravan.videorecording.screen.recorder.main.videos.youtube.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.NetworkUtils;

abstract public class NetworkChangeReceiver
{
    private boolean active = true;
    /**
     * Latest state seen while inactive: 1, 4, or -1 for lost, or null when nothing has changed. A
     * later change overwrites an earlier one.
     */
    private Integer pendingNetwork;
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.info("CustomYouTubePlayer", "action:" + intent.getAction());
            handleNetworkChange(context);
        }
    };

    public void handleNetworkChange(Context context) {
        // A connection that is neither kind 1 nor kind 4 triggers no callback and leaves any
        // pending state as it was.
        if (NetworkUtils.isNetworkConnected(context)) {
            Logger.info("CustomYouTubePlayer", "Current net is available");
            Logger.info("CustomYouTubePlayer", "current net :" + NetworkUtils.getNetworkKind(context));
            // 1 = wifi, 4 = mobile
            if (NetworkUtils.getNetworkKind(context) == 1) {
                Logger.info("CustomYouTubePlayer", "Wifi net");

                if (active) {
                    onWifiConnected();
                } else {
                    pendingNetwork = 1;
                }
            } else if (NetworkUtils.getNetworkKind(context) == 4) {
                Logger.info("CustomYouTubePlayer", "Mobile net");

                if (active) {
                    onMobileConnected();
                } else {
                    pendingNetwork = 4;
                }
            }
        } else {
            Logger.info("CustomYouTubePlayer", "Current net is invalid!");

            if (active) {
                onNetworkLost();
            } else {
                pendingNetwork = -1;
            }
        }
    }

    public void setActive(boolean active)
    {
        // Only a change from inactive to active replays the pending state. For example, going
        // inactive, then seeing wifi, then a loss, then becoming active calls onNetworkLost once.
        // Setting the same value again only assigns it.
        if (!this.active && active)
        {
            if (pendingNetwork == null)
            {
                Logger.info("CustomYouTubePlayer", "No network changed before");
            }
            else if (pendingNetwork == 1)
            {
                onWifiConnected();
            }
            else if (pendingNetwork == 4)
            {
                onMobileConnected();
            }
            else if (pendingNetwork == -1)
            {
                onNetworkLost();
            }
            pendingNetwork = null;
        }
        this.active = active;
    }

    public void register(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void unregister(Context context)
    {
        // Throws IllegalArgumentException if the receiver is not registered on this context.
        context.unregisterReceiver(receiver);
    }

    abstract protected void onMobileConnected();
    abstract protected void onWifiConnected();
    abstract protected void onNetworkLost();
}
