/*
 * Progress of a mediator's current ad request, set from provider callbacks.
 */
package com.valravan.videorecording.screen.recorder.main.ad;

public enum MediatorState {
    Idle,
    Requesting,
    Filled,
    Failed,
    Displayed,
    Impressed,
    Clicked
}
