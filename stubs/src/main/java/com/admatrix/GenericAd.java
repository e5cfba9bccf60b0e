package com.admatrix;

/**
 * Stand-in for the ad SDK's base ad. No ad is ever filled here.
 */
public class GenericAd {
}
