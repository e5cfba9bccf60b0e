package com.valravan.videorecording.screen.recorder.main.picture.picker.cache;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

public class FontIdentifierBuilder {

    /**
     * Builds two parallel "','"-separated lists: the hash codes of the lower-cased folder paths
     * and their names. For ["/s/DCIM","/s/Pics"] the second list is "DCIM','Pics".
     */
    public static Pair<String, String> buildIdentifiers(List<String> folders){
        String bucketIds = "";
        String bucketNames = "";
        for(int i = 0; i < folders.size(); i++){
            String folder = folders.get(i);
            if(!TextUtils.isEmpty(folder)){
                String fileName = new File(folder).getName();
                bucketIds += folder.toLowerCase().hashCode();
                bucketNames += fileName;
                // The separator is skipped only after the last index, so an empty last entry
                // leaves a trailing "','".
                if(i < folders.size() - 1){
                    bucketIds += "','";
                    bucketNames += "','";
                }
            }
        }
        return new Pair<>(bucketIds, bucketNames);
    }
}
