package com.admatrix;

/**
 * Stand-in for the ad SDK's ad network names. No ad network is reached here.
 */
public enum Channel {
    ADMOB, FAN
}
