/*
 * Exposes the integer priority shared by media items and buckets.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.model;

public interface Prioritized {

    int getPriority();

}
