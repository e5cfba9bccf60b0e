package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class BucketFilterBuilder {

    /**
     * Builds two parallel "','"-separated lists: the hash codes of the lower-cased font strings
     * and their file names. For ["A/x.ttf","b/y.ttf"] the second list is "x.ttf','y.ttf".
     */
    public static Pair<String, String> buildIdentifiers(List<String> fonts){
        String fontUrlIdentifier = "";
        String fontNameIdentifier = "";
        for(int i = 0; i < fonts.size(); i++){
            String font = fonts.get(i);
            if(!TextUtils.isEmpty(font)){
                String fileName = new File(font).getName();
                fontUrlIdentifier += font.toLowerCase().hashCode();
                fontNameIdentifier += fileName;
                // The separator is skipped only after the last index, so an empty last entry
                // leaves a trailing "','".
                if(i < fonts.size() - 1){
                    fontUrlIdentifier += "','";
                    fontNameIdentifier += "','";
                }
            }
        }
        return new Pair<>(fontUrlIdentifier, fontNameIdentifier);
    }
}
