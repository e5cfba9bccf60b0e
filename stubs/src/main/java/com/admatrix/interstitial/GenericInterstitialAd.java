package com.admatrix.interstitial;

import com.admatrix.GenericAd;

/**
 * Stand-in for the ad SDK's interstitial ad. No ad is ever filled here.
 */
public class GenericInterstitialAd extends GenericAd {
}
