package com.valravan.videorecording.screen.recorder.main.picture.picker.fragment;

import android.os.Bundle;

/**
 * A factory produce fragments.
 * 生成各个不同的fragment的工厂方法,根据data type,产生出一个video或者一个image fragment
 */
public class MediaFragmentFactory {

    public static MediaPickerFragment newFragment(Bundle arguments) {
        // A missing DATA_TYPE defaults to 2, so a bundle without a type gets the image picker.
        int type = arguments.getInt("DATA_TYPE", 2);
        if (type == 0) {
            return VideoPickerFragment.newInstance(arguments);
        } else {
            // every other data type gets the image picker
            return ImagePickerFragment.newInstance(arguments);
        }
    }

    /**
     * Uses the same split as newFragment: only type 0 maps to video.
     */
    public static String getFragmentTag(int dataType) {
        if (dataType == 0) {
            return "video_fragment";
        } else {
            return "image_fragment";
        }
    }

}
