/*
 * Builds the wifi-transfer web page: serve loads an HTML template, swaps its @-placeholders for
 * asset URLs, localized labels and two generated file lists, and returns the text as a
 * fixed-length HTML response. Each list comes from scanning three storage directories, merging the
 * matches into one list sorted newest first, and rendering every file through a per-item template.
 * Item links join baseUrl, a per-directory URL prefix and the file name. baseUrl and assetUrl are
 * set once in the constructor from the given ip and port and are read on every page build.
 */
package com.valravan.videorecording.screen.recorder.main.wifitrans.server;

import android.content.res.Resources;
import android.text.format.Formatter;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebPageHandler implements RequestPlugin {

    /**
     * The single constructor always overwrites this, so the initial value never reaches a page.
     */
    private String baseUrl = "http://172.0.0.1:80";
    /**
     * Ends in a slash, so asset names are appended directly: assetUrl + "style.css" gives baseUrl
     * + "/webservice_asset/style.css".
     */
    private String assetUrl;
    /**
     * One comparator instance is shared by the video and image lists.
     */
    private Comparator<File> fileOrder = new LastModifiedComparator();
    /**
     * Keeps entries that exist, are not directories and whose name ends in ".mp4"; the suffix
     * check is case-sensitive, so "clip.MP4" is left out.
     */
    private FilenameFilter videoFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            File file = new File(dir, name);
            return file.exists() & !file.isDirectory() & name.endsWith(".mp4");
        }
    };
    /**
     * Same existence and directory checks as videoFilter, accepting ".png", ".jpg", ".jpeg" and
     * ".gif" suffixes, again case-sensitively.
     */
    private FilenameFilter imageFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            File file = new File(dir, name);
            return file.exists() & !file.isDirectory() &
                    (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif"));
        }
    };

    public WebPageHandler(String ip, int port) {
        // Every video, image and asset URL on the page is derived from this value.
        baseUrl = "http://" + ip + ":" + port;
        assetUrl = baseUrl + "/webservice_asset/";
    }

    /**
     * Ignores the uri, headers and parameters: each request routed here rebuilds the whole page
     * from disk, so files added since the last load appear on reload.
     */
    @Override
    public fi.iki.elonen.NanoHTTPD.Response serve(Map<String, String> headers, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
        return newHtmlResponse(fi.iki.elonen.NanoHTTPD.Response.Status.OK, "text/html", buildMainPage());
    }

    /**
     * Wraps the text in a fixed-length response and adds an Accept-Ranges: bytes header.
     */
    public static fi.iki.elonen.NanoHTTPD.Response newHtmlResponse(fi.iki.elonen.NanoHTTPD.Response.IStatus status, String mime, String message) {
        fi.iki.elonen.NanoHTTPD.Response ret = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mime, message);
        ret.addHeader("Accept-Ranges", "bytes");
        return ret;
    }

    /**
     * Each replace swaps every literal occurrence of its placeholder, and later calls also scan
     * text inserted by earlier ones, including the file names placed by the two item lists.
     */
    private String buildMainPage() {
        String mainPage = new AssetLoader().load("mainpage.html");
        mainPage = mainPage.replace("@style", assetUrl + "style.css");
        mainPage = mainPage.replace("@jquery", assetUrl + "jquery-3.1.1.js");
        mainPage = mainPage.replace("@script", assetUrl + "script.js");
        mainPage = mainPage.replace("@label", assetUrl + "durec_wifi_label.png");
        mainPage = mainPage.replace("@video_navi_normal", assetUrl + "durec_wifi_video_normal.png");
        mainPage = mainPage.replace("@video_navi_selected", assetUrl + "durec_wifi_video_selected.png");
        mainPage = mainPage.replace("@image_navi_normal", assetUrl + "durec_wifi_image_normal.png");
        mainPage = mainPage.replace("@image_navi_selected", assetUrl + "durec_wifi_image_selected.png");
        mainPage = mainPage.replace("@video_selected", assetUrl + "durec_wifi_video_selected.png");
        mainPage = mainPage.replace("@image_normal", assetUrl + "durec_wifi_image_normal.png");
        mainPage = mainPage.replace("@selectall_bg", assetUrl + "durec_wifi_button1.png");
        mainPage = mainPage.replace("@download_bg", assetUrl + "durec_wifi_button2.png");
        // The item lists are built fresh on this call, each scanning its directories and reading
        // file sizes and times.
        mainPage = mainPage.replace("@videos", buildVideoItems());
        mainPage = mainPage.replace("@images", buildImageItems());
        // Labels come from the application's string resources, so the page text follows the device
        // language.
        Resources resources = DuRecorderApplication.getAppContext().getResources();
        mainPage = mainPage.replace("@multilan_video",
                resources.getString(R.string.durec_wifi_transfer_video));
        mainPage = mainPage.replace("@multilan_image",
                resources.getString(R.string.durec_wifi_transfer_image));
        mainPage = mainPage.replace("@multilan_filename",
                resources.getString(R.string.durec_wifi_transfer_file_name));
        mainPage = mainPage.replace("@multilan_size",
                resources.getString(R.string.durec_common_size));
        mainPage = mainPage.replace("@multilan_selectall",
                resources.getString(R.string.durec_wifi_transfer_select_all));
        mainPage = mainPage.replace("@multilan_unselectall",
                resources.getString(R.string.durec_wifi_transfer_unselect_all));
        mainPage = mainPage.replace("@multilan_download",
                resources.getString(R.string.durec_common_download));
        return mainPage;
    }

    /**
     * Gathers .mp4 files from the root, recorder and repaired directories, maps each file to the
     * URL prefix of its directory, sorts them all newest first and concatenates one rendered
     * template per file.
     */
    private String buildVideoItems() {
        String itemTemp = new AssetLoader().load("video_item.html");
        StringBuilder items = new StringBuilder();
        List<String> videoDirs = new ArrayList<String>();
        Map<String, String> videoUrlPaths = new HashMap<String, String>();
        String rootDir = AppStoragePaths.RecorderRootPaths.getRootDir();
        // Root-directory files get an empty prefix, so their URL path is just "/" plus the file
        // name.
        videoUrlPaths.put(rootDir, "");
        videoDirs.add(rootDir);
        String recoderDir = AppStoragePaths.RecorderRootPaths.getRecorderDir();
        // If two getters return the same path string, the later put replaces the earlier prefix
        // for that directory.
        videoUrlPaths.put(recoderDir, "/ScreenRecoder");
        videoDirs.add(recoderDir);
        String repairedDir = AppStoragePaths.RecorderRootPaths.getRepairedDir();
        videoUrlPaths.put(repairedDir, "/Repaired");
        videoDirs.add(repairedDir);
        List<File> totalVideos = new ArrayList<File>();
        Map<File, String> urlPaths = new HashMap<File, String>();
        for (String dir : videoDirs) {
            // A getter may yield null; that directory is simply skipped.
            if (dir == null) {
                continue;
            }
            String urlPath = videoUrlPaths.get(dir);
            File videoDir = new File(dir);
            // Missing directories and paths that are plain files contribute nothing.
            if (videoDir.exists()) {
                if (!videoDir.isFile()) {
                    for (File video : videoDir.listFiles(videoFilter)) {
                        // Keyed by File so the prefix can still be found after sorting mixes files
                        // from different directories.
                        urlPaths.put(video, urlPath);
                        totalVideos.add(video);
                    }
                }
            }
        }
        // Sorting the merged list orders videos across all three directories by modification time,
        // not by folder.
        Collections.sort(totalVideos, fileOrder);
        for (File video : totalVideos) {
            // Example: "a.mp4" in the recorder directory gives "/ScreenRecoder" + "/" + "a.mp4",
            // that is "/ScreenRecoder/a.mp4", to which buildVideoItem prepends baseUrl.
            items.append(buildVideoItem(itemTemp, video, urlPaths.get(video) + File.separator + video.getName()));
        }
        return items.toString();
    }

    /**
     * Fills the URL, name and size placeholders; the size is the file length formatted by
     * Android's Formatter for the app context.
     */
    private String buildVideoItem(String template, File video, String url_path) {
        String videoUrl = baseUrl + url_path;
        String videoName = video.getName();
        String videoSize = Formatter.formatFileSize(DuRecorderApplication.getAppContext(), video.length());
        return template.replace("@video_url", videoUrl).replace("@video-name", videoName).replace("@video-size", videoSize);
    }

    /**
     * Same scan, merge, sort and render path as buildVideoItems, over the screenshot, recorder and
     * GIF directories from ScreenRecorderPaths, with imageFilter deciding which files count.
     */
    private String buildImageItems() {
        String itemTemp = new AssetLoader().load("image_item.html");
        StringBuilder items = new StringBuilder();
        List<String> imageDirs = new ArrayList<String>();
        Map<String, String> imageUrlPaths = new HashMap<String, String>();
        String screenShotDir = AppStoragePaths.ScreenRecorderPaths.getScreenShotDir();
        imageDirs.add(screenShotDir);
        // Screenshots are served under the "/ScreenShot" URL prefix; the other two directories map
        // to "/ScreenRecoder" and "/GIF".
        imageUrlPaths.put(screenShotDir, "/ScreenShot");
        String recoderDir = AppStoragePaths.ScreenRecorderPaths.getRecorderDir();
        imageDirs.add(recoderDir);
        imageUrlPaths.put(recoderDir, "/ScreenRecoder");
        String gifDir = AppStoragePaths.ScreenRecorderPaths.getGifDir();
        imageDirs.add(gifDir);
        imageUrlPaths.put(gifDir, "/GIF");
        List<File> totalImages = new ArrayList<File>();
        Map<File, String> urlPaths = new HashMap<File, String>();
        for (String dir : imageDirs) {
            if (dir == null) {
                continue;
            }
            String urlPath = imageUrlPaths.get(dir);
            File imageDir = new File(dir);
            if (imageDir.exists()) {
                if (!imageDir.isFile()) {
                    for (File image : imageDir.listFiles(imageFilter)) {
                        totalImages.add(image);
                        urlPaths.put(image, urlPath);
                    }
                }
            }
        }
        // One time-ordered list covers screenshots, recorder images and GIFs together.
        Collections.sort(totalImages, fileOrder);
        for (File image : totalImages) {
            // Example: "shot.png" in the screenshot directory becomes "/ScreenShot/shot.png", then
            // baseUrl + "/ScreenShot/shot.png" in buildImageItem.
            items.append(buildImageItem(itemTemp, image, urlPaths.get(image) + File.separator + image.getName()));
        }
        return items.toString();
    }

    private String buildImageItem(String template, File image, String url_path) {
        String imageURL = baseUrl + url_path;
        String imageSize = Formatter.formatFileSize(DuRecorderApplication.getAppContext(), image.length());
        return template.replace("@image_url", imageURL).replace("@image-name", image.getName()).replace("@image-size", imageSize);
    }

    // Newest files first.
    private class LastModifiedComparator implements Comparator {
        /**
         * The raw Comparator hands over plain Objects; the casts assume only File elements, which
         * both lists hold.
         */
        @Override
        public int compare(Object o1, Object o2) {
            return compareByDate((File) o1, (File) o2);
        }

        /**
         * Returns 1 when o1 is older, so older files sort after newer ones; equal times give 0,
         * and because Collections.sort is stable such files keep their scan order.
         */
        public int compareByDate(File o1, File o2) {
            if (o1.lastModified() < o2.lastModified())
                return 1;
            if (o1.lastModified() > o2.lastModified())
                return -1;
            return 0;
        }
    }
}
