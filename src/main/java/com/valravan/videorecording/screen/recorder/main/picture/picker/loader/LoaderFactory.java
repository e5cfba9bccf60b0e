/*
 * Builds the media cursor loader for a numeric loader id. It picks the image, video or audio
 * loader, applies the folder or GIF options read from the Bundle, then calls configureQuery before
 * handing the loader back.
 */
package com.valravan.videorecording.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.os.Bundle;

public class LoaderFactory {

    // Ids: 0/1 images, 2/3 videos, 4/5 audio; odd ids restrict to the folders in "IMAGE_DIR"
    public static android.support.v4.content.CursorLoader createLoader(Context context, int id,
                                                              Bundle args) {
        MediaLoader loader = null;
        // Ids outside 0 to 5 match no case and leave loader null, which the check below turns into
        // an IllegalArgumentException. Ids 2 and 4 never read args, so only they accept a null
        // Bundle.
        switch (id) {
            case 0:
                loader = new ImageLoader(context);
                ((ImageLoader) loader).setIncludeGif(args.getBoolean("SHOW_GIF", false));
                break;
            case 1:
                loader = new ImageLoader(context);
                ((ImageLoader) loader).setIncludeGif(args.getBoolean("SHOW_GIF", false));
                ((ImageLoader) loader).setBucketFilter(args.getStringArrayList("IMAGE_DIR"));
                break;
            case 2:
                loader = new VideoLoader(context);
                break;
            case 3:
                loader = new VideoLoader(context);
                ((VideoLoader) loader).setFolderFilter(args.getStringArrayList("IMAGE_DIR"));
                break;
            case 4:
                loader = new AudioLoader(context);
                break;
            case 5:
                loader = new AudioLoader(context);
                ((AudioLoader) loader).setFolderPaths(args.getStringArrayList("IMAGE_DIR"));
                break;
        }

        if (loader == null) {
            throw new IllegalArgumentException("The id of Loader is invalid!");
        }

        // Runs after the setters on every path, so it sees the filters already set.
        loader.configureQuery();

        return loader;
    }

}
