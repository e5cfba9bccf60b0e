/*
 * Empty package-private class with no members or behaviour.
 */
package com.valravan.videorecording.screen.recorder.main.account.facebook;

final class FacebookBdussRequestAccessor {
}
