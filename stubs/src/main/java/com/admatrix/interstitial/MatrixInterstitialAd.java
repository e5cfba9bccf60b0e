package com.admatrix.interstitial;

/**
 * Stand-in for the ad SDK's interstitial ad that tries several networks. No ad is ever filled
 * here.
 */
public class MatrixInterstitialAd extends GenericInterstitialAd {
}
