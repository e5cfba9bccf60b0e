/*
 * Builds the feed only from upload.do calls: the first upload under a promotion id files its label
 * with that request's name, and each upload adds a video at the front, so listVideos pages run
 * newest first.
 */
package com.valravan.videorecording.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the backend's video feed (api.recorder.example/portal): the YouTube videos that
 * users submit to a promotion (upload.do) are the feed's videos, newest first, and each promotion
 * with videos is one of its labels. A video is titled with its promotion's name, since a
 * submission carries no title, and its image is the video's YouTube thumbnail.
 */
public class VideoFeedService {

    static final String FEED = BackendService.PORTAL + "/portal";

    private final Map<Integer, JSONObject> labels = new LinkedHashMap<>();
    private final List<JSONObject> videos = new ArrayList<>();

    public VideoFeedService(StubServer server) {
        server.route("GET", FEED + "/upload.do", this::upload)
                .route("GET", FEED + "/listAllLabels.do", r -> new JSONArray(labels.values()))
                .route("GET", FEED + "/listVideos.do", this::listVideos);
    }

    private Object upload(StubServer.Request r) throws JSONException {
        int labelId = Integer.parseInt(r.param("id"));
        String date = YouTubeAccount.now();
        if (!labels.containsKey(labelId)) {
            labels.put(labelId, new JSONObject().put("id", labelId).put("name", r.param("name"))
                    .put("seq", labels.size() + 1).put("status", 1)
                    .put("createDate", date).put("updateDate", date));
        }
        String url = r.param("url");
        Matcher id = Pattern.compile("(?:[?&]v=|youtu\\.be/)([\\w-]+)").matcher(url);
        String videoId = id.find() ? id.group(1) : "";
        videos.add(0, new JSONObject().put("id", videos.size() + 1).put("labelId", labelId)
                .put("labelName", r.param("name")).put("author", "").put("name", r.param("name"))
                .put("videoUrl", url).put("imgUrl", "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg")
                .put("status", 1).put("description", "").put("skipSecond", 0)
                .put("sourceCreateDate", date).put("createDate", date).put("updateDate", date));
        return StubServer.ok();
    }

    /** A page of the label's videos; label 0 is every video. */
    private Object listVideos(StubServer.Request r) throws JSONException {
        int labelId = Integer.parseInt(r.param("labelId"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject video : videos) {
            if (labelId == 0 || video.getInt("labelId") == labelId) {
                found.add(video);
            }
        }
        int size = Integer.parseInt(r.param("pageSize"));
        int from = Math.min(Math.max(Integer.parseInt(r.param("pageNumber")) - 1, 0) * size, found.size());
        return new JSONObject().put("success", true).put("totalRows", found.size())
                .put("rows", new JSONArray(found.subList(from, Math.min(from + size, found.size()))));
    }
}
